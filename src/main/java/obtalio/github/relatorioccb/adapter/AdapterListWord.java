/*
 * Binds Word models to rows showing a formatted passage reference, the message, the sent date and
 * the position, plus a button that asks WordService to confirm opening the Bible at that passage.
 * Book names come from a list indexed by each word's book ordination, so that list must cover
 * every ordination in use.
 */
package obtalio.github.relatorioccb.adapter;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.model.Word;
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

public class AdapterListWord extends BaseAdapter {
	private List<Word> itens;
	private LayoutInflater mInflater;
	private List<String> books;
	private WordService wordService;
	private Context mContext;
	private SessionApplication sessionApp;

	public AdapterListWord(Context context, List<Word> itens, List<String> books, SessionApplication sessionApp, Activity activity) {
		mContext = context;
		this.sessionApp = sessionApp;
		this.itens = itens;
		mInflater = LayoutInflater.from(context);
		this.books = books;
		// A WordService is built for this adapter, and the rows' button handlers share it.
		wordService = new WordService(activity, new Util(activity));
	}

	public void setItens(List<Word> itens) {
		// Replaces the list reference without notifying the view; the caller must call
		// notifyDataSetChanged.
		this.itens = itens;
	}

	@Override
	public int getCount() {
		return itens.size();
	}

	@Override
	public Word getItem(int position) {
		return itens.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View view2;

		view2 = mInflater.inflate(R.layout.fragment_word, null);

		TextView textViewTitle = view2.findViewById(R.id.text_view_title);
		TextView textViewContent = view2.findViewById(R.id.text_view_content);
		TextView textViewDate = view2.findViewById(R.id.text_view_date);
		TextView textViewPosition = view2.findViewById(R.id.position);
		MaterialButton btnOpenBible = view2.findViewById(R.id.btn_open_bible_ccb);


		final Word currentWord = itens.get(position);
		// Same format as the JSON-based adapter. Equal from and to verses read "Verso N em
		// diante"; otherwise they read "Verso A até o Verso B".
		final String title = books.get(currentWord.getBookOrdination())+", Capítulo "+currentWord.getChapter()+", Verso "+currentWord.getVersicleFrom()+(currentWord.getVersicleFrom()==currentWord.getVersicleTo()?" em diante":" até o Verso "+currentWord.getVersicleTo());

		textViewTitle.setText(title);
		textViewContent.setText(currentWord.getMessage());
		textViewDate.setText(currentWord.getSentDate());
		// The position text lets code that handles clicks recover the row index from the view.
		textViewPosition.setText(String.valueOf(position));

		btnOpenBible.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the final copies captured for this row, so every button opens its own
				// passage.
				wordService.confirmOpenBible(title, currentWord.getBookOrdination(), currentWord.getChapter(), currentWord.getVersicleFrom());
			}
		});

		return view2;
	}

}
