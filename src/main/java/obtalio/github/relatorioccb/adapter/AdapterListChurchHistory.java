/*
 * Binds HistoryChurch entries to rows showing the neighbourhood, a location line, the date seen
 * and the row's position. The location line falls back to the country when the entry has no state.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.model.HistoryChurch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AdapterListChurchHistory extends BaseAdapter {
    private ArrayList<HistoryChurch> itens;
    private LayoutInflater mInflater;

    public AdapterListChurchHistory(Context context, ArrayList<HistoryChurch> itens) {
        this.itens = itens;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return itens.size();
    }

    @Override
    public HistoryChurch getItem(int position) {
        return itens.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View view2;

        // A new row is inflated per call, so no stale text survives from a recycled view.
        view2 = mInflater.inflate(R.layout.fragment_history_church, null);

        TextView textViewTitle = view2.findViewById(R.id.text_view_title);
        TextView textViewContent = view2.findViewById(R.id.text_view_content);
        TextView textViewDate = view2.findViewById(R.id.text_view_date);
        TextView textViewPosition = view2.findViewById(R.id.text_view_position);

        HistoryChurch church = itens.get(position);

        textViewTitle.setText(church.getNeighbor());
        // A null or empty state counts as missing; in that case only the country is shown, and the
        // city is left out.
        if (church.getState() == null || church.getState().isEmpty())
            textViewContent.setText(church.getCountry());
        else
            textViewContent.setText(church.getState() + " - " + church.getCity());
        textViewDate.setText("Visto em "+church.getDate());
        // The position is written into a view, where other code can read the clicked row's index
        // back.
        textViewPosition.setText(String.valueOf(position));

        return view2;
    }
}
