/*
 * Starts with empty id lists and an empty date text, and 0 for random until setRandom is called.
 * Setters store the lists they are given and getters return those same lists, without copying.
 */
package obtalio.github.relatorioccb.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// dados da última consulta aos apps da API, guardados no Paper ("api_apps")
public class ApiApps {

    private List<Integer> messagesIds = new ArrayList<>();
    private List<Integer> availableAppsIds = new ArrayList<>();
    private int random;
    private String dateLastCheck = "";

    public ApiApps() {
    }

    public List<Integer> getMessagesIds() {
        return messagesIds;
    }

    public void setMessagesIds(List<Integer> messagesIds) {
        this.messagesIds = messagesIds;
    }

    public List<Integer> getAvailableAppsIds() {
        return availableAppsIds;
    }

    public void setAvailableAppsIds(List<Integer> availableAppsIds) {
        this.availableAppsIds = availableAppsIds;
    }

    public int getRandom() {
        return random;
    }

    public void setRandom(int random) {
        this.random = random;
    }

    public String getDateLastCheck() {
        return dateLastCheck;
    }

    /**
     * Stores the current date as text in day-month-year order, with a two-digit day and month
     * joined by hyphens and formatted in the default time zone.
     */
    public void updateDateLastCheck() {
        this.dateLastCheck = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }
}
