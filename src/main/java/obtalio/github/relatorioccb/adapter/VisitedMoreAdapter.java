/*
 * Builds the same row layout as the last-churches list from church JSON records. In place of a
 * date, the row shows the record's "count" value followed by a fixed label. It shows the first
 * image through Glide when the record has one. Paging works in the same way: building the row
 * whose id matches lastElement calls loadNextPage on the hosting VisitedMoreActivity. After the
 * caller appends records to the shared list, updateLastElement has to be called so the trigger
 * follows the new tail.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.VisitedMoreActivity;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VisitedMoreAdapter extends BaseAdapter {

    private boolean showAds = false;
    private List<JSONObject> list;
    private LayoutInflater inflater;
    private Context mContext;
    /**
     * Null when the list was empty at construction. In that case getInt on it throws a
     * NullPointerException inside the try, so rows still render but no page is requested.
     */
    public JSONObject lastElement;
    private SessionApplication sessionApp;
    private Activity classActivity;
    private Util util;

    /**
     * mContext is later cast to VisitedMoreActivity when the last row is built. Any other context
     * throws a ClassCastException there, which the catch block swallows.
     */
    public VisitedMoreAdapter(Context c, List<JSONObject> mList, Activity mClassActivity, SessionApplication mSessionApp, boolean showAds) {
        super();
        this.inflater = LayoutInflater.from(c);
        this.list = mList;
        this.mContext = c;

        if(this.list.size() > 0){
            this.lastElement = this.list.get(this.list.size() - 1);
        }
        this.classActivity = mClassActivity;
        this.sessionApp = mSessionApp;
    }

    /**
     * The list must not be empty, because get(-1) throws IndexOutOfBoundsException.
     */
    public void updateLastElement(){
        this.lastElement = this.list.get(this.list.size() - 1);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewgroup) {
        // Inflates a new row on every call without reusing convertView.
        View v = inflater.inflate(R.layout.fragment_adapter_last_churches, null);

        TextView church_id = v.findViewById(R.id.text_view_church_id);
        TextView title = v.findViewById(R.id.text_view_title);
        TextView city = v.findViewById(R.id.text_view_city);
        TextView dates = v.findViewById(R.id.text_view_dates);

        // Any missing key throws a JSONException that is caught below, and the row is returned
        // partly filled.
        try{
            JSONObject item = this.list.get(position);
            int mChurchID = item.getInt("id");
            String mChurchTitle = item.getString("neighbor");
            String mChurchAddress = item.getString("address") + ", " + item.getString("number");
            JSONObject mCity = item.getJSONObject("city");
            JSONObject mState = mCity.getJSONObject("state");
            String mChurchCity = mCity.getString("name");
            String mChurchState = mState.getString("name");
            JSONArray mChurchImages = item.getJSONArray("church_images");

            title.setText(mChurchTitle);
            city.setText(mChurchAddress + " (" + mChurchCity + " - " + mChurchState + ")");
            // For example, a count of 5 shows "5 marcaram como visitada".
            dates.setText(item.getInt("count") + " marcaram como visitada");
            church_id.setText(String.valueOf(mChurchID));

            if(mChurchImages.length() > 0){
                ImageView church_image = v.findViewById(R.id.image_view_church_image);
                church_image.setVisibility(View.VISIBLE);

                // The first image's sequence_id and the church id form the file name, for example
                // 3 and 42 give "3_42.jpg" under the API base URL plus "images/".
                String mName = ((JSONObject) mChurchImages.get(0)).getInt("sequence_id") + "_" + mChurchID + ".jpg";
                String mUrl = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "images/" + mName;

                // Limits the size to 200 px, decodes with RGB_565, caches the resized result on
                // disk and turns off the fade animation.
                Glide.with(mContext)
                    .load(mUrl)
                    .override(200)
                    .format(DecodeFormat.PREFER_RGB_565)
                    .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                    .dontAnimate()
                    .into(church_image);
            }

            // Last item shown: ask the activity for the next page
            if(mChurchID == this.lastElement.getInt("id")) {
                ((VisitedMoreActivity) mContext).loadNextPage();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return v;
    }

}
