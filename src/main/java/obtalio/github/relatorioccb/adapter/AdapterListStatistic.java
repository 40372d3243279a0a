/*
 * Lists State entries as a count beside a name, each rendered as big HTML text. The backing list
 * can be replaced or appended to after construction.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.model.State;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterListStatistic extends BaseAdapter {
	private ArrayList<State> itens;
	private LayoutInflater mInflater;

	/**
	 * The flag argument is accepted but not stored.
	 */
	public AdapterListStatistic(Context context, ArrayList<State> itens, int flag) {
		this.itens = itens;
		mInflater = LayoutInflater.from(context);
	}

	public void updateItens(ArrayList<State> itens) {
		// Only swaps the reference; the caller must call notifyDataSetChanged for the list to
		// redraw.
		this.itens = itens;
	}

	public void addItem(State item) {
		itens.add(item);
		// Appends to whatever list is current, which may be one passed in through updateItens.
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public State getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View view2;

		view2 = mInflater.inflate(R.layout.fragment_statistics, null);

		TextView textViewAbbreviation = view2.findViewById(R.id.text_view_abbreviation);
		TextView textViewBook = view2.findViewById(R.id.text_view_book);

		State item = itens.get(position);

		// The count goes into the abbreviation view and the name into the book view.
		textViewAbbreviation.setText(Html.fromHtml("<big>" + item.getCount() + "</big>"));
		textViewBook.setText(Html.fromHtml("<big>" + item.getName() + "</big>"));

		return view2;
	}

}
