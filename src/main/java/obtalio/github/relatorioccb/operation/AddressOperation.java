/*
 * Reads Address values from the database that SessionApplication supplies, joining the cidades,
 * estados, paises and congregacoes tables. Each method runs one query, positions the cursor on its
 * first row and closes it before returning. Single-row lookups read only the first row. List
 * lookups return one Address per matching row in the query's order, or an empty list when nothing
 * matches.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.model.Address;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class AddressOperation {

    private SessionApplication sessionApp;

    public AddressOperation(SessionApplication sessionApplication) {
        this.sessionApp = sessionApplication;
    }

    /**
     * Expects the city id to exist: the first row is read without a count check, and the fourth
     * column passes the state id on to Address.
     */
    public Address getStateCityChurchNames(int idCidade) {
        String query = "SELECT paises._nome, estados._nome, cidades._nome, estados._id FROM cidades " +
                "join paises on estados._pais_id = paises._id " +
                "join estados on cidades._estado_id = estados._id where cidades._id = " + idCidade;

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor cur = db.rawQuery(query, null);
        cur.moveToFirst();
        Address a = new Address(cur.getString(0), cur.getString(1), cur.getString(2), cur.getInt(3));
        cur.close();
        return a;
    }

    public Address getByIdCcbApps(String idCcbApps) {
        String query = "SELECT  congregacoes._bairro, cidades._id , cidades._nome " +
                "FROM congregacoes join cidades on congregacoes._cidade_id = cidades._id where congregacoes._id_ccbapps = ?";

        SQLiteDatabase db = sessionApp.getDatabase();

        Cursor c = db.rawQuery(query, new String[]{idCcbApps});

        Address a = null;

        // An unknown code leaves the cursor empty, so reading column 0 throws and the catch keeps
        // the result null; callers must handle null.
        try {
            c.moveToPosition(0);
            a = new Address(c.getString(0), c.getInt(1), c.getString(2));
        } catch (Exception e) {
        }

        c.close();
        return a;
    }

    public List<Address> searchByNeighborSimple(String bairro) {
        String query = "SELECT cidades._id , cidades._nome " +
                "FROM congregacoes " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "where congregacoes._bairro = ? order by cidades._nome";

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, new String[]{bairro});
        c.moveToPosition(0);

        List<Address> list = new ArrayList<>();
        // Each matching congregation adds one entry, so a city with two congregations in the same
        // _bairro appears twice.
        while (!c.isAfterLast()) {
            list.add(new Address(bairro, c.getInt(0), c.getString(1)));
            c.moveToNext();
        }
        c.close();

        return list;
    }

    /**
     * The query lowers only the stored name, so nomeCidade must already be lowercase to match; the
     * given text is reused as the city name in every result.
     */
    public List<Address> getStateCityByCityName(String nomeCidade) {
        String query = "SELECT estados._id, estados._nome FROM cidades  " +
                "join estados on cidades._estado_id = estados._id " +
                "where lower(cidades._nome) = ? order by estados._nome";

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, new String[]{nomeCidade});
        c.moveToPosition(0);

        List<Address> list = new ArrayList<>();
        // On an empty cursor, moveToPosition(0) fails and isAfterLast is already true, so the loop
        // adds nothing.
        while (!c.isAfterLast()) {
            list.add(new Address(c.getInt(0), c.getString(1), nomeCidade));
            c.moveToNext();
        }
        c.close();

        return list;
    }
}
