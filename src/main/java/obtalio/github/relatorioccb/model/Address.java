/*
 * Holds the location parts of a church result. Each of the three constructors fills a different
 * subset of the fields, and any field it leaves out stays null for text or 0 for ids. The result
 * screen uses the constructor that takes neighborhood, city id and city name.
 */
package obtalio.github.relatorioccb.model;

// país, estado, cidade e bairro de uma igreja, como as consultas de endereço os devolvem
public class Address {

    private String country;
    private String stateName;
    private int stateId;
    private String cityName;
    private int cityId;
    private String neighbor;

    public Address(String country, String stateName, String cityName, int stateId) {
        this.country = country;
        this.stateName = stateName;
        this.cityName = cityName;
        this.stateId = stateId;
    }

    public Address(String neighbor, int cityId, String cityName) {
        this.neighbor = neighbor;
        this.cityId = cityId;
        this.cityName = cityName;
    }

    public Address(int stateId, String stateName, String cityName) {
        this.stateId = stateId;
        this.stateName = stateName;
        this.cityName = cityName;
    }

    public String getNeighbor() {
        return neighbor;
    }

    public int getCityId() {
        return cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public String getStateName() {
        return stateName;
    }

    /**
     * Returns stateId, which is 0 for an object built with the neighbor constructor.
     */
    public int getStatedId() {
        return stateId;
    }
}
