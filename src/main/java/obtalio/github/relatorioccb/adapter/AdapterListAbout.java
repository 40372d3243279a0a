/*
 * Builds the rows of a fixed menu from parallel arrays of labels and icon resources, so both
 * arrays must have at least as many entries as names has. A row is inflated fresh for each
 * position, and the icons at positions 5 to 8 get a color tint.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterListAbout extends BaseAdapter {
	private LayoutInflater mInflater;
	private String[] names;
	private int[] icons;
	private Context mainContext;
	private SessionApplication session;
 
	public AdapterListAbout(Context context, String[] names, int[] icons, SessionApplication session) {
		this.session = session;
		mInflater = LayoutInflater.from(context);
		this.names = names;
		this.icons = icons;
		this.mainContext = context;
	}
 
	@Override
	public View getView(int position, View view, ViewGroup parent) {
 
		// Inflated anew each time, so the tint set below never leaks onto a recycled row.
		view = mInflater.inflate(R.layout.list_row_about, null);
 
		ImageView picture = view.findViewById(R.id.imgIcon);
		TextView name = view.findViewById(R.id.txtTitle);
 
		name.setText(names[position]);
		picture.setImageResource(icons[position]);

		// Only positions 5, 6, 7 and 8 get a tint: orange, red, dark blue and dark green
		// respectively. Other icons keep their own colors.
		if(position==8) picture.setColorFilter(mainContext.getResources().getColor(R.color.darkgreen));
		else if(position==5) picture.setColorFilter(mainContext.getResources().getColor(R.color.orange));
		else if(position==6) picture.setColorFilter(mainContext.getResources().getColor(R.color.red));
		else if(position==7) picture.setColorFilter(mainContext.getResources().getColor(R.color.darkblue));

		return view;
	}
 
	@Override
	public int getCount() {
		return names.length;
	}
 
	@Override
	public String getItem(int position) {
		return names[position];
	}
 
	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift if the arrays change.
		return position;
	}
}
