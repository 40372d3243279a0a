/*
 * The two constructors fill different fields. The map form keeps a neighborhood and parses
 * coordinates from strings; the search form keeps a city id, name, radius and numeric coordinates.
 * Fields the chosen constructor skips stay null or 0. central and withCultToday can be set
 * afterwards and start false.
 */
package obtalio.github.relatorioccb.operation;

// coordenada de uma busca por proximidade (cidade escolhida no raio) ou de uma igreja no mapa
public class GpsObject {

    private String cityId;
    private String cityName;
    private String neighbor;
    private double mapRouteLat;
    private double mapRouteLong;
    private int radius;
    private boolean central;
    private boolean withCultToday;

    public GpsObject(String neighbor, String latitude, String longitude) {
        this.neighbor = neighbor;
        // Double.parseDouble throws NumberFormatException on text such as "" or a comma decimal
        // like "-23,5", and NullPointerException on null.
        this.mapRouteLat = Double.parseDouble(latitude);
        this.mapRouteLong = Double.parseDouble(longitude);
    }

    /**
     * Takes longitude before latitude, the reverse of the string constructor's order. Swapped
     * arguments are not detected and move the point.
     */
    public GpsObject(String cityId, String cityName, double longitude, double latitude, int radius) {
        this.cityId = cityId;
        this.cityName = cityName;
        this.mapRouteLong = longitude;
        this.mapRouteLat = latitude;
        this.radius = radius;
    }

    public String getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getNeighbor() {
        return neighbor;
    }

    public double getMapRouteLat() {
        return mapRouteLat;
    }

    public double getMapRouteLong() {
        return mapRouteLong;
    }

    public int getRadius() {
        return radius;
    }

    public boolean isCentral() {
        return central;
    }

    public void setCentral(boolean central) {
        this.central = central;
    }

    public boolean isWithCultToday() {
        return withCultToday;
    }

    public void setWithCultToday(boolean withCultToday) {
        this.withCultToday = withCultToday;
    }
}
