/*
 * Displays a growable list of strings, each rendered as HTML inside a big tag, with one fresh row
 * per position.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterListChurches extends BaseAdapter {
	/**
	 * This initial list is replaced by the constructor argument, so addItem appends to the
	 * caller's list.
	 */
	private ArrayList<String> itens = new ArrayList<String>();
	private LayoutInflater mInflater;

	public AdapterListChurches(Context context, ArrayList<String> itens) {
		this.itens = itens;
		mInflater = LayoutInflater.from(context);
	}

	public void addItem(final String item) {
		itens.add(item);
		// Refreshes the attached list right away so the new row appears.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public String getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View view2;

		view2 = mInflater.inflate(R.layout.fragment_visiteds, null);

		TextView texto = view2.findViewById(R.id.text_view_visited);

		String item = itens.get(position);

		// The item is parsed as HTML, so markup inside the string takes effect.
		texto.setText(Html.fromHtml("<big>" + item + "</big>"));

		return view2;
	}

}
