/*
 * Shows search-result strings, wrapping the first occurrence of the search text in red bold HTML.
 * Both sides are compared after accent folding, so the match ignores case and accents.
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

import java.text.Normalizer;
import java.util.ArrayList;

public class AdapterListAdvancedSearchResult extends BaseAdapter {
	private ArrayList<String> itens;
	private LayoutInflater mInflater;
	private String searchText;
	
	public AdapterListAdvancedSearchResult(Context context, ArrayList<String> itens, String searchText) {
		this.itens = itens;
		this.searchText = searchText;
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

		view2 = mInflater.inflate(R.layout.fragment_visiteds,null);  
		
		TextView texto = view2.findViewById(R.id.text_view_visited);

		String item = itens.get(position);
		// NFD splits accented letters into a base letter plus combining marks, and the regex then
		// drops every non-ASCII char. For example, "São" becomes "sao", so it matches "sao".
		String searchText_ = Normalizer.normalize(this.searchText.toLowerCase(), Normalizer.Form.NFD).toLowerCase().replaceAll("[^\\p{ASCII}]", "");
		String item_ = Normalizer.normalize(item.toLowerCase(), Normalizer.Form.NFD).toLowerCase().replaceAll("[^\\p{ASCII}]", "");
		
		if(item_.contains(searchText_)){
			// Highlight the match: the opening tag is 21 characters long
			int insertIndex = item_.indexOf(searchText_) - 1;
			item = insertString(item, "<font color='red'><b>", insertIndex);
			// The match is found at index insertIndex+1 of the original text. Because the opening
			// tag adds 21 characters, its last character now sits at
			// insertIndex+searchText.length()+21. Example: in "Sao Paulo" with search "paulo",
			// insertIndex is 3 and the closing tag goes after index 29, which is the final 'o'.
			item = insertString(item, "</b></font>", insertIndex+searchText.length() + 21);
			texto.setText(Html.fromHtml("<big>"+item+"</big>"));
		}else
			texto.setText(Html.fromHtml("<big>"+item+"</big>"));
		
		return view2;  
	}

	// Inserts insertText right after the character at insertIndex; a negative index prepends it
	private String insertString(String mainText, String insertText, int insertIndex){
		// If insertIndex is at or beyond the text length, nothing is inserted.
		String text = insertIndex < 0 ? insertText : new String();
		for(int i=0;i<mainText.length();i++){
			text+=mainText.charAt(i);
			if(i==insertIndex) text+=insertText;
		}
		return text;
	}
	
}
