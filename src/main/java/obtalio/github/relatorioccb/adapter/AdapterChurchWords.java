/*
 * Turns a paged list of JSON word records for ChurchWordsActivity into rows. Each row shows the
 * passage, the send date with its weekday and the sender's first name, plus a button that asks
 * WordService to open that passage in the Bible. Book names from BookOperation are indexed by each
 * record's book_ordination. Drawing the row of the remembered last element asks the activity for
 * the next page. After records are appended, updateLastElement must be called so the trigger moves
 * to the new end.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.ChurchWordsActivity;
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
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

import org.json.JSONObject;

public class AdapterChurchWords extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private List<JSONObject> list;
    private Util util;
    /**
     * The record whose rendering triggers the next page load. It stays null if the list starts
     * empty, which disables the trigger until updateLastElement runs.
     */
    public JSONObject lastElement;
    private List<String> books;
    private WordService wordService;

    public AdapterChurchWords(Context c, List<JSONObject> l, Activity classActivity) {
        inflater = LayoutInflater.from(c);
        list = l;
        mContext = c;
        if (list.size() > 0) {
            lastElement = list.get(list.size()-1);
        }

        books = new BookOperation(classActivity).selectNames();
        util = new Util(classActivity);
        wordService = new WordService(classActivity, util);
    }

    public void updateLastElement() {
        // Requires a non-empty list; an empty one gives index -1 and throws.
        lastElement = list.get(list.size()-1);
    }

    public int getCount() {
        return list.size();
    }

    public Object getItem(int i) {
        return list.get(i);
    }

    public long getItemId(int i) {
        // Every row reports id 0, so rows are told apart only by position.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        //Infla o layout de cada item da lista...
        View vi = inflater.inflate(R.layout.fragment_adapter_church_words, null);
        TextView textViewTitle = vi.findViewById(R.id.text_view_word);
        TextView textViewDates = vi.findViewById(R.id.text_view_dates);
        MaterialButton btnOpenVerse = vi.findViewById(R.id.btn_open_bible_ccb);
        try {
            JSONObject data = list.get(position);
            int id = data.getInt("id");
            final int bookOrdination = data.getInt("book_ordination");
            final int chapter = data.getInt("chapter");
            final int versicleFrom = data.getInt("versicle_from");
            final int versicleTo = data.getInt("versicle_to");
            // book_ordination is a zero-based index into the book names, so 0 yields the first
            // name.
            final String bookName = books.get(bookOrdination);
            // Example: book 0, chapter 3, verses 5 to 5 gives "<name>, Capítulo 3, Verso 5 em
            // diante". Verses 5 to 9 end with " até o Verso 9" instead.
            final String word = bookName + ", " +
                    "Capítulo " + chapter + ", Verso " + versicleFrom + (versicleFrom == versicleTo ? " em diante" : " até o Verso " + versicleTo);
            final String strDate = data.getString("sent_date");
            final String textDate = strDate + " - " + util.getWeekDayByDate(strDate);
            JSONObject church = data.getJSONObject("church");
            JSONObject city = church.getJSONObject("city");
            JSONObject user = data.getJSONObject("user");
            // Only the first space-separated word of the sender's name is shown.
            String sentBy = user.getString("name").split(" ")[0];

            textViewTitle.setText(word);
            textViewDates.setText(textDate + "\nEnviado por '"+sentBy+"'");

            // The check compares ids, so the next-page call fires every time that row is redrawn,
            // not only the first time.
            if( (lastElement != null) && (id == lastElement.getInt("id"))) {
                ((ChurchWordsActivity) mContext).loadWordsNextPage();
            }

            btnOpenVerse.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wordService.confirmOpenBible(word, bookOrdination, chapter, versicleFrom);
                }
            });

        } catch (Exception e) {
            // A missing or mistyped field stops filling the row, which is still returned with
            // whatever was already set.
            e.printStackTrace();
        }

        return vi;
    }
}
