/*
 * Holds one book's name, position and chapters. The chapter list starts empty, setChapters
 * replaces it by reference, and getChapters hands out that same list.
 */
package obtalio.github.relatorioccb.model;

import java.util.ArrayList;
import java.util.List;

// livro da Bíblia (assets/book_numbers.json); ordination começa em 0
public class Book {

    private String name;
    private int ordination;
    private List<Chapter> chapters = new ArrayList<>();

    public Book(String name, int ordination) {
        this.name = name;
        this.ordination = ordination;
    }

    public String getName() {
        return name;
    }

    public int getOrdination() {
        return ordination;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    /**
     * Counts the chapters instead of reading a stored number, so a book with 50 chapters loaded
     * returns 50, and 0 until setChapters is called.
     */
    public int getLastChapter() {
        return chapters.size();
    }
}
