/*
 * Renders a list of JSON records, each a Bible passage noted at a church, into rows showing the
 * church's neighbourhood and city, the passage, the sent date with its weekday, the first name of
 * the person who noted it, and an optional church photo. The constructor loads the book names
 * through BookOperation, and each record's book_ordination is used as an index into that list.
 * lastElement holds the last loaded record; when its row is drawn, the hosting context is cast to
 * EstadoController and asked for the next page. After a page is appended, updateLastElement must
 * be called so the trigger moves to the new end.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.EstadoController;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.operation.BookOperation;
import obtalio.github.relatorioccb.service.WordService;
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
import com.google.android.material.button.MaterialButton;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdapterLastWords extends BaseAdapter{
	
	private LayoutInflater inflater;
	private List<JSONObject> list;
	private Context mContext;
	private Util util;
	private WordService wordService;
	/**
	 * Stays null if the list is empty at construction, and is only refreshed by updateLastElement.
	 */
	public JSONObject lastElement;
	private List<String> books;
	
	public AdapterLastWords(Context mContext, List<JSONObject> list, Activity activity) {
		super();
		this.inflater = LayoutInflater.from(mContext);
		this.list = list;
		this.mContext = mContext;
		// Guards against an empty list, since get(size-1) would throw on zero items.
		if(this.list.size()>0) 
			lastElement = this.list.get(this.list.size()-1);
		books = new BookOperation(activity).selectNames();
		util = new Util(activity);
		wordService = new WordService(activity, util);
	}

	public void updateLastElement(){
		// Precondition: the list must be non-empty, or get(-1) throws IndexOutOfBoundsException.
		lastElement = list.get(list.size()-1);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the adapter exposes no stable ids.
		return 0;
	}
	
	@Override  
    public View getView(final int position, View view, ViewGroup parent) {  
      	View view2;  
      	// A new row is inflated on every call and the recycled view is ignored, so no state
      	// carries over between rows.
      	view2 = inflater.inflate(R.layout.fragment_adapter_last_words,null);  
      	  
      	final TextView textViewName = view2.findViewById(R.id.text_view_title);
      	final TextView textViewWord = view2.findViewById(R.id.text_view_word);
      	final TextView textViewChurchId = view2.findViewById(R.id.text_view_church_id);
		final TextView textViewDate = view2.findViewById(R.id.text_view_dates);
      	final MaterialButton btnOpenBible = view2.findViewById(R.id.btn_open_bible_ccb);
      	try {
      		JSONObject object = list.get(position);
      		int id = object.getInt("id");
      		int churchId = object.getInt("church_id");
      		int bookOrdination = object.getInt("book_ordination");
      		int chapter = object.getInt("chapter");
      		int versicleFrom = object.getInt("versicle_from");
      		int versicleTo = object.getInt("versicle_to");
      		// Example: chapter 3, verses 5 to 9 gives "<book>, Capítulo 3, Verso 5 até o Verso 9".
      		// When versicle_from equals versicle_to, for instance both 5, the text ends "Verso 5
      		// em diante".
      		final String word = books.get(bookOrdination)+", Capítulo "+chapter+", Verso "+versicleFrom+(versicleFrom==versicleTo?" em diante":" até o Verso "+versicleTo);
      		String sent_date = object.getString("sent_date");
			sent_date = sent_date+" - "+util.getWeekDayByDate(sent_date);
			JSONObject church = object.getJSONObject("church");
			JSONObject city = church.getJSONObject("city");
			JSONObject user = object.getJSONObject("user");
			String churchCity = city.getString("name");
			String churchNeighbor = church.getString("neighbor");
			JSONArray images = church.getJSONArray("church_images");
			// Only the text before the first space is kept, so "Ana Maria" shows as "Ana".
			String userFirstName = user.getString("name").split(" ")[0];
			textViewName.setText(churchNeighbor+" - "+churchCity);
      		textViewWord.setText(word);
      		textViewDate.setText(sent_date+"\n"+"Anotado por '"+userFirstName+"'");
			textViewChurchId.setText(String.valueOf(churchId));
			setupImage(images, view2, churchId);
      		btnOpenBible.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click handler uses the values captured for this row, not whatever row
					// the list shows when it is clicked.
					wordService.confirmOpenBible(word, bookOrdination, chapter, versicleFrom);
				}
			});
      		// Reaching the last loaded item triggers loading of the next page
      		if(id==lastElement.getInt("id")){
				((EstadoController)mContext).loadWordsNextPage();
      		}
      	} catch (Exception e) {
      		// A missing or mistyped JSON key stops binding at that step. Fields already set stay
      		// as they are, and the partly filled row is still returned.
      		e.printStackTrace();
		}
      	return view2;  
    }

	private void setupImage(JSONArray images, View view2, int churchId) {
		try{
			// Only the first entry of church_images is used. The image view is made visible only
			// when at least one entry exists.
			if(images.length()>0){
				ImageView imageView = view2.findViewById(R.id.image_view_church_image);
				imageView.setVisibility(View.VISIBLE);
				JSONObject image = (JSONObject) images.get(0);
				int sequenceId = image.getInt("sequence_id");
				// Example: sequence_id 3 and church 12 give "3_12.jpg".
				String imageName = sequenceId+"_"+churchId+".jpg";
				boolean hasLocalImage = image.getBoolean("has_local_image");
				String imageUrl = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "relatorioccb/"+imageName;
				// When has_local_image is true, the URL switches to the church_images/load
				// endpoint, which takes the name without the ".jpg" suffix.
				if(hasLocalImage)imageUrl = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "church_images/load?name="+sequenceId+"_"+churchId+"&YOUR_API_KEY";
				// Glide scales the image to 200 px, decodes it as RGB_565 to halve memory per
				// pixel, caches the transformed result on disk, and skips the fade-in.
				Glide.with(mContext)
						.load(imageUrl)
						.override(200)
						.format(DecodeFormat.PREFER_RGB_565)
						.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
						.dontAnimate()
						.into(imageView);
			}
		}catch (Exception e){}
	}
}
