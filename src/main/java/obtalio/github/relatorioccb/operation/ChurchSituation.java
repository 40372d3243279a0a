/*
 * Translates church situation labels to ids 1 to 4 and back, and lists the labels in id order, so
 * a list position plus one is the id.
 */
package obtalio.github.relatorioccb.operation;

import java.util.ArrayList;
import java.util.List;

public enum ChurchSituation {

    NORMAL(1),
    REFORM(2),
    MOVING(3),
    CLOSED(4);

    private int value;

    ChurchSituation(int value) {
        this.value = value;
    }

    /**
     * Unlisted or differently cased labels give 5, for which situationName returns an empty
     * string.
     */
    public static Integer situationId(String name) {
        return name.equals("Normal") ? 1 : name.equals("Reforma") ? 2 : name.equals("Mudança") ? 3 :
                name.equals("Fechada") ? 4 : 5;
    }

    public static List<String> listSituations() {
        List<String> list = new ArrayList<>();
        list.add("Normal");
        list.add("Reforma");
        list.add("Mudança");
        list.add("Fechada");
        return list;
    }

    /**
     * Returns an empty string for any value other than 1 to 4.
     */
    public static String situationName(int value) {
        switch (value) {
            case 1:
                return "Normal";
            case 2:
                return "Reforma";
            case 3:
                return "Mudança";
            case 4:
                return "Fechada";
        }

        return "";
    }
}
