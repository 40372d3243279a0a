/*
 * Records a church the user looked at. The Congregacao constructor copies the neighborhood and the
 * four external ids, and stamps the current time as text. Country, state and city are not taken
 * from Congregacao, so they stay null until their setters run. The no-argument constructor leaves
 * every field null or 0.
 */
package obtalio.github.relatorioccb.model;

import obtalio.github.relatorioccb.operation.Congregacao;

import java.text.SimpleDateFormat;
import java.util.Date;

// igreja vista, guardada no Paper ("history_churches")
public class HistoryChurch {

    private String country;
    private String state;
    private String city;
    private String neighbor;
    private String date;
    private int id_ccbapps;
    private int id_canticos;
    private int id_ccbhinos;
    private String id_ondecongregar;

    public HistoryChurch() {
    }

    public HistoryChurch(Congregacao congregacao) {
        this.neighbor = congregacao.getBairro();
        this.id_ccbapps = congregacao.getId_ccbapps();
        this.id_canticos = congregacao.getId_canticos();
        this.id_ccbhinos = congregacao.getId_ccbhinos();
        this.id_ondecongregar = congregacao.getId_ondecongregar();
        // The format is day/month/year with 24-hour time in the device's default zone. Because the
        // day comes first, these strings do not sort chronologically when compared as text across
        // months or years.
        this.date = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date());
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getNeighbor() {
        return neighbor;
    }

    public String getDate() {
        return date;
    }

    public int getId_ccbapps() {
        return id_ccbapps;
    }

    public int getId_canticos() {
        return id_canticos;
    }

    public int getId_ccbhinos() {
        return id_ccbhinos;
    }

    public String getId_ondecongregar() {
        return id_ondecongregar;
    }
}
