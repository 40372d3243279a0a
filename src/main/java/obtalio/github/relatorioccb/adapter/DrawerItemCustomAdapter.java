/*
 * Array-backed adapter that draws drawer rows with an icon and a name from ObjectDrawerItem
 * entries, using a caller-supplied layout.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.utils.ObjectDrawerItem;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerItemCustomAdapter extends ArrayAdapter<ObjectDrawerItem> {

	Context mContext;
	int layoutResourceId;
	ObjectDrawerItem data[] = null;

	public DrawerItemCustomAdapter(Context mContext, int layoutResourceId, ObjectDrawerItem[] data) {

		super(mContext, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.mContext = mContext;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem;

		// The context must be an Activity, or this cast throws ClassCastException.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		// Passing the parent with attach set to false gives the row the parent's layout params
		// without adding it twice.
		listItem = inflater.inflate(layoutResourceId, parent, false);

		ImageView imageViewIcon = listItem.findViewById(R.id.imageViewIcon);
		TextView textViewName = listItem.findViewById(R.id.textViewName);

		ObjectDrawerItem folder = data[position];

		// The item's icon is set as an image resource id, and its name as the label text.
		imageViewIcon.setImageResource(folder.icon);
		textViewName.setText(folder.name);
		
		return listItem;
	}
}
