/*
 * Queries the estados table through the session's shared database. One method maps a state name to
 * its id as text; the other lists a country's state names in alphabetical order. Each method
 * closes its cursor before returning.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.SessionApplication;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class EstadoOperations {

    private SessionApplication sessionApp;

    public EstadoOperations(SessionApplication app) {
        this.sessionApp = app;
    }

    public String getEstadoPorNome(String stateName) {
        Cursor c = sessionApp.getDatabase().rawQuery("SELECT _id FROM estados WHERE _nome = ?", new String[]{stateName});
        c.moveToPosition(0);

        // An unknown name gives an empty string, not null.
        String id = c.getCount() == 0 ? "" : c.getString(0);
        c.close();

        return id;
    }

    public List<String> getEstadosPorPais(int paisId) {
        Cursor c = sessionApp.getDatabase().rawQuery("SELECT _nome FROM estados WHERE _pais_id = " + paisId + " order by _nome", null);
        c.moveToPosition(0);

        List<String> lista = new ArrayList<>();

        // With no matching rows the cursor is already past the end, so the loop never runs and an
        // empty list is returned.
        while (!c.isAfterLast()) {
            lista.add(c.getString(0));
            c.moveToNext();
        }
        c.close();

        return lista;
    }
}
