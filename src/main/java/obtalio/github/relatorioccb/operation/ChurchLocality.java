package obtalio.github.relatorioccb.operation;

import java.util.ArrayList;
import java.util.List;

/**
 * Maps church locality labels to numeric ids 1 to 8 and back, and lists the labels in id order.
 */
public enum ChurchLocality {

    STANDARD(1),
    SETTLEMENT(2),
    COMUNITY(3),
    FARM(4),
    INDIGENOUS(5),
    ALLOTMENT(6),
    QUILOMBOLA(7),
    GRANGE(8);

    private int value;

    ChurchLocality(int value) {
    }

    /**
     * The comparison is exact and case-sensitive, and any unlisted label, Padrão included, yields
     * 1; for example, Comunidade gives 3 while comunidade gives 1.
     */
    public static Integer localityId(String name) {
        return name.equals("Assentamento") ? 2 :
                name.equals("Comunidade") ? 3 : name.equals("Fazenda") ? 4 :
                        name.equals("Indígena") ? 5 : name.equals("Loteamento") ? 6 :
                                name.equals("Quilombola") ? 7 : name.equals("Sítio") ? 8 : 1;
    }

    /**
     * The order matches the ids, so a position plus one gives the id: index 3 is Fazenda, id 4.
     */
    public static List<String> listLocalities() {
        List<String> list = new ArrayList<>();
        list.add("Padrão");
        list.add("Assentamento");
        list.add("Comunidade");
        list.add("Fazenda");
        list.add("Indígena");
        list.add("Loteamento");
        list.add("Quilombola");
        list.add("Sítio");
        return list;
    }

    /**
     * Inverse of localityId; any value outside 2 to 8 returns Padrão.
     */
    public static String localityName(int value) {
        return (value == 2) ? "Assentamento" : (value == 3) ? "Comunidade" : (value == 4) ? "Fazenda" :
                (value == 5) ? "Indígena" : (value == 6) ? "Loteamento" : (value == 7) ? "Quilombola" :
                        (value == 8) ? "Sítio" : "Padrão";
    }
}
