/*
 * Mutable holder pairing a chapter number with its last versicle number; BookOperation fills these
 * from the total_versicles values in the parsed book JSON and looks them up by number.
 */
package obtalio.github.relatorioccb.model;

public class Chapter {

    private int number;
    private int lastVersicle;

    public Chapter(int number, int lastVersicle) {
        this.number = number;
        this.lastVersicle = lastVersicle;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getLastVersicle() {
        return lastVersicle;
    }

    public void setLastVersicle(int lastVersicle) {
        this.lastVersicle = lastVersicle;
    }
}
