/*
 * Feeds a list of strings to a Spinner. The closed view inflates spinner_text_color and the open
 * list rows inflate spinner_dropdown, with a new layout on every call and convertView ignored.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class SpinnerCustomAdapter extends BaseAdapter implements SpinnerAdapter{
	Context context;
	List<String> items;
	public SpinnerCustomAdapter(Context mContext, List<String> items){
		this.items = items;
		context = mContext;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Each item's position in the list is used as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the TextView found inside the inflated layout, not the layout root that
		// getDropDownView returns.
		final View rowView = View.inflate(context, R.layout.spinner_text_color, null);
		TextView txtView = rowView.findViewById(R.id.spinner_text);
		txtView.setText(items.get(position));
		return txtView;
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		final View rowView = View.inflate(context, R.layout.spinner_dropdown, null);
		TextView txtView = rowView.findViewById(R.id.brand_dropdown);
		txtView.setText(items.get(position));
		return rowView;
	}

}
