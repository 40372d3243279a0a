/*
 * Turns paged JSON records of church photos into rows showing the neighborhood, city and state,
 * the update date, the sender's first name, the church id and a thumbnail loaded by Glide. The
 * same adapter serves two hosts. When the activity's local class name contains "Estado", it may
 * load the image through the church_images endpoint and asks EstadoController for the next page;
 * otherwise LastImagesActivity gets that call. Drawing the row whose id matches lastElement
 * requests more records, and updateLastElement moves that marker after new ones arrive.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.EstadoController;
import obtalio.github.relatorioccb.LastImagesActivity;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.List;

import org.json.JSONObject;

public class AdapterLastImages extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private List<JSONObject> list;
    public JSONObject lastElement;
    private Activity classActivity;
    private SessionApplication sessionApp;
    private boolean fromStateController;
    private Util util;
    private boolean showAds;

    public AdapterLastImages(Context c, List<JSONObject> l, Activity classActivity, SessionApplication sessionApp, boolean showAds) {
        inflater = LayoutInflater.from(c);
        list = l;
        mContext = c;
        if (list.size() > 0) {
            lastElement = list.get(list.size()-1);
        }

        this.classActivity = classActivity;
        this.sessionApp = sessionApp;

        util = new Util(classActivity);
        // Decided once per adapter; both the image source and which activity receives the
        // next-page call depend on it.
        fromStateController = classActivity.getLocalClassName().contains("Estado");
    }

    public void updateLastElement() {
        // Must only be called on a non-empty list, or the index becomes -1 and the call throws.
        lastElement = list.get(list.size()-1);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        //Infla o layout de cada item da lista...
        View vi = inflater.inflate(R.layout.fragment_adapter_last_images, null);
        TextView textViewTitle = vi.findViewById(R.id.text_view_title);
        TextView textViewDates = vi.findViewById(R.id.text_view_dates);
        TextView textViewChurchId = vi.findViewById(R.id.text_view_church_id);
        TextView textViewCity = vi.findViewById(R.id.text_view_city);
        ImageView imageViewPhoto = vi.findViewById(R.id.image_view_church_image);
        try {
            JSONObject data = list.get(position);
            JSONObject church = data.getJSONObject("church");
            String neighbor = church.getString("neighbor");
            JSONObject city = church.getJSONObject("city");
            JSONObject state = city.getJSONObject("state");
            JSONObject user = data.getJSONObject("user");
            String strCity = city.getString("name");
            String strState = state.getString("name");
            int sequenceId = data.getInt("sequence_id");
            int churchId = data.getInt("church_id");
            boolean hasLocalImage = data.getBoolean("has_local_image");
            String strUpdatedDate = util.convertDateSimple(data.getString("updated_at"));
            // Only the first space-separated word of the sender's name is kept.
            String sentBy = user.getString("name").split(" ")[0];

            textViewTitle.setText(neighbor);
            textViewCity.setText("("+strCity+" - "+strState+")");
            textViewDates.setText(strUpdatedDate + "\nEnviado por '"+sentBy+"'");
            textViewChurchId.setText(String.valueOf(churchId));

            //Define a imagem padrão para ser exibida...
            String imagePath = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "relatorioccb/" + sequenceId + "_" + churchId + ".jpg";
            //Se houver imagem publicada localmente, usa-la...
            if(hasLocalImage && fromStateController) {
                // Used only on the Estado screen, and only when the record says a local image
                // exists. The same sequence_church name is then passed to church_images/load.
                // Example: sequence 12 and church 345 give name=12_345 instead of
                // relatorioccb/12_345.jpg.
                imagePath = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "church_images/load?name="+sequenceId + "_" + churchId +
                        "&ACCESS_TOKEN_PLACEHOLDER";
            }
            // Glide decodes at 200 px using RGB_565 (2 bytes per pixel instead of 4), caches the
            // resized result on disk and skips the fade, keeping the list light while scrolling.
            Glide.with(mContext)
                    .load(imagePath)
                    //Redimensiona a imagem para exibição na lista...
                    .override(200)
                    //Formato mais leve e cache da imagem final...
                    .format(DecodeFormat.PREFER_RGB_565).diskCacheStrategy(DiskCacheStrategy.RESOURCE).dontAnimate()
                    .into(imageViewPhoto);

            // On a match the host chosen by fromStateController is cast and asked for its next
            // page, so the context passed in must be that activity. The call repeats whenever that
            // row is redrawn.
            if( data.getInt("id") == lastElement.getInt("id")) {
                if(fromStateController) {
                    ((EstadoController) mContext).loadNextPage();
                } else {
                    ((LastImagesActivity) mContext).loadNextPage();
                }
            }

        } catch (Exception e) {
            // Any missing field or failed cast stops the row midway; the partly filled view is
            // still returned.
            e.printStackTrace();
        }

        return vi;
    }
}
