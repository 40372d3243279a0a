/*
 * Mutable record filled one field at a time through setters. Only churchId and neighbor can be
 * read back here; id, country, state, city and visitDate have setters but no getters.
 */
package obtalio.github.relatorioccb.model;

// igreja visitada (local ou vinda da nuvem), para a lista de igrejas de uma palavra
public class VisitedChurch {

    private int id;
    private int churchId;
    private String country;
    private String state;
    private String city;
    private String neighbor;
    private String visitDate;

    public VisitedChurch() {
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getChurchId() {
        return churchId;
    }

    public void setChurchId(int churchId) {
        this.churchId = churchId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getNeighbor() {
        return neighbor;
    }

    public void setNeighbor(String neighbor) {
        this.neighbor = neighbor;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }
}
