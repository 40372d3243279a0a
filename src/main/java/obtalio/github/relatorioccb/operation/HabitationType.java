/*
 * Converts habitation types between names and ids in both directions. The list gives the names in
 * id order, so list position plus 1 equals the id.
 */
package obtalio.github.relatorioccb.operation;

import java.util.ArrayList;
import java.util.List;

// tipo de imóvel da igreja (_propriedades), ids a partir de 1; o último é o padrão
public class HabitationType {

    /**
     * Matching is exact and case-sensitive, so any other text, such as "própria", gives 5. A null
     * name throws NullPointerException.
     */
    public static Integer habitationTypeId(String name) {
        return name.equals("Própria") ? 1 : name.equals("Alugada") ? 2 : name.equals("Cedida") ? 3 :
                name.equals("Comodato") ? 4 : 5;
    }

    public static List<String> listTypes() {
        List<String> list = new ArrayList<>();
        list.add("Própria");
        list.add("Alugada");
        list.add("Cedida");
        list.add("Comodato");
        list.add("Não informado");
        return list;
    }

    /**
     * Any value outside 1 to 4, including 0, falls through to "Não informado".
     */
    public static String habitationTypeName(int value) {
        switch (value) {
            case 1:
                return "Própria";
            case 2:
                return "Alugada";
            case 3:
                return "Cedida";
            case 4:
                return "Comodato";
        }

        return "Não informado";
    }
}
