/*
 * Parses pipe-delimited visit strings into card rows with a title, content and a "Visitado em"
 * date. Two record layouts are recognised, chosen by how many fields the split yields.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterListVisited extends BaseAdapter {
	private ArrayList<String> itens;
	private LayoutInflater mInflater;

	public AdapterListVisited(Context context, ArrayList<String> itens) {
		this.itens = itens;
		mInflater = LayoutInflater.from(context);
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

		view2 = mInflater.inflate(R.layout.fragment_card, null);

		TextView textViewTitle = view2.findViewById(R.id.text_view_title);
		TextView textViewContent = view2.findViewById(R.id.text_view_content);
		TextView textViewDate = view2.findViewById(R.id.text_view_date);
		TextView textViewCityId = view2.findViewById(R.id.text_view_city_id);

		String item = itens.get(position);

		// The pipe is escaped because split takes a regex, in which a bare | would split between
		// every character.
		String[] split = item.split("\\|");
		String title, content, date;

		// With five or more fields, the layout is state|city|title|cityId|date. For example,
		// "SP|Campinas|Centro|42|<date>" gives the content "SP - Campinas" and the title "Centro".
		// Otherwise the layout is content|title|date, and fewer than three fields throws
		// ArrayIndexOutOfBoundsException.
		if(split.length>4){
			content = split[0].trim()+" - "+split[1].trim();
			title = split[2].trim();
			// The city id is stored untrimmed in a view, where click handling elsewhere can read
			// it.
			textViewCityId.setText(split[3]);
			date = split[4].trim();
		}else{
			title = split[1].trim();
			content = split[0].trim();
			date = split[2].trim();
		}

		textViewTitle.setText(title);
		textViewContent.setText(content);
		textViewDate.setText("Visitado em "+date);

		return view2;
	}

}
