package obtalio.github.relatorioccb.operation;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class PaisOperations {

    public PaisOperations() {
    }

    // "Brasil" fica de fora: a tela o põe sempre em primeiro
    public List<String> getAllPaises(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT _nome FROM paises WHERE _nome <> 'Brasil' order by _nome", null);
        // On an empty result, moveToPosition(0) fails and leaves the cursor after the last row.
        // The loop is then skipped and the list comes back empty.
        c.moveToPosition(0);

        List<String> lista = new ArrayList<>();

        while (!c.isAfterLast()) {
            lista.add(c.getString(0));
            c.moveToNext();
        }
        c.close();

        return lista;
    }

    // id do país, para buscar seus estados
    public int getIdDoPais(SQLiteDatabase db, String countryName) {
        Cursor c = db.rawQuery("SELECT _id FROM paises WHERE _nome = ?", new String[]{countryName});
        c.moveToPosition(0);

        // A name with no row gives 0.
        int id = c.getCount() == 0 ? 0 : c.getInt(0);
        c.close();

        return id;
    }
}
