/*
 * Holds the book catalogue in memory, parsed once from the JSON text that Util loads, and answers
 * lookups over it. The constructor fills the list right away. Name and ordination searches scan it
 * linearly and return the first match or null, and chapter lookups read each Chapter's last
 * versicle.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.model.Book;
import obtalio.github.relatorioccb.model.Chapter;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookOperation {

    private List<Book> books;
    private Activity activity;
    private Util util;

    public BookOperation(Activity act) {
        books = new ArrayList<>();
        this.activity = act;
        util = new Util(activity);
        setupBooks();
    }

    /**
     * Parses only while the list is empty, so calling it again after a successful load does
     * nothing.
     */
    public void setupBooks() {
        if (books.isEmpty()) {
            setupJson();
        }
    }

    public List<String> selectNames() {
        List<String> nomesLivros = new ArrayList<>();
        for (Book book : books) {
            nomesLivros.add(book.getName());
        }

        return nomesLivros;
    }

    public Book getBookByName(String name) {
        for (Book book : books) {
            if (book.getName().equals(name)) return book;
        }
        return null;
    }

    public Book getBookByOrdination(int ordination) {
        for (Book book : books) {
            if (book.getOrdination() == ordination) return book;
        }
        return null;
    }

    /**
     * Falls back to 1 when the book has no chapter with that number; for example, asking for
     * chapter 200 of a book that lists 150 chapters yields 1.
     */
    public int getLastVersicleFromChapter(Book livro, int cap) {
        for (Chapter chapter : livro.getChapters()) {
            if (chapter.getNumber() == cap) return chapter.getLastVersicle();
        }
        return 1;
    }

    /**
     * Builds the whole list in a local variable and assigns it only after every entry has parsed,
     * so one malformed entry leaves books unchanged, still empty on first load. Expected shape: an
     * array of objects with book, ordination and a chapters array of number and total_versicles.
     */
    public void setupJson() {
        try {
            List<Book> listLivros = new ArrayList<>();

            JSONArray livros = new JSONArray(util.loadJSONFromAsset());

            for (int i = 0; i < livros.length(); i++) {

                JSONObject livro = livros.getJSONObject(i);

                JSONArray capitulos = livro.getJSONArray("chapters");
                String nomeLivro = livro.getString("book");
                int ordination = livro.getInt("ordination");

                List<Chapter> listCaps = new ArrayList<>();

                for (int j = 0; j < capitulos.length(); j++) {

                    JSONObject capitulo = capitulos.getJSONObject(j);

                    int numero = capitulo.getInt("number");
                    int versiculos = capitulo.getInt("total_versicles");

                    Chapter novoCap = new Chapter(numero, versiculos);
                    listCaps.add(novoCap);
                }
                Book novoLivro = new Book(nomeLivro, ordination);
                novoLivro.setChapters(listCaps);
                listLivros.add(novoLivro);
            }

            books = listLivros;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
