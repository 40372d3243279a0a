/*
 * Answers city, state and country lookups against the cidades, estados, paises and congregacoes
 * tables of the database that SessionApplication provides. Results are strings or string lists
 * rather than model objects. Several id lookups return an empty string when no row matches, while
 * a few read the first row unchecked and throw instead. Each query positions its cursor on the
 * first row and closes it before returning.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.SessionApplication;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CidadeOperations {

    private SessionApplication sessionApp;

    public CidadeOperations(SessionApplication app) {
        this.sessionApp = app;
    }

    /**
     * Returns a state's city names in alphabetical order, skipping empty names; idEstado goes into
     * the SQL text as written, so it must hold a numeric id.
     */
    public List<String> getAllCidades(String idEstado) {
        String query = "SELECT * FROM cidades WHERE _estado_id = " + idEstado + " and _nome <> ''  order by _nome";
        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, null);
        List<String> lista = retornaListaNomes(c);
        c.close();
        return lista;
    }

    /**
     * Collects the third column of every row, so callers must select from cidades in a layout
     * where that column is the name; it also closes the cursor itself.
     */
    private List<String> retornaListaNomes(Cursor c) {

        List<String> lista = new ArrayList<>();
        c.moveToPosition(0);

        while (!c.isAfterLast()) {

            String nome = c.getString(2);
            lista.add(nome);
            c.moveToNext();

        }
        c.close();

        return lista;
    }

    /**
     * Matches the name case-insensitively by lowering both sides and, when estadoId is non-empty,
     * also by state; returns the first row's id as text, so "abc" matches a stored "ABC".
     */
    public String getCidadePorNome(String nomeCidade, String estadoId) {
        String query = "SELECT * FROM cidades WHERE lower(_nome) = ? ";
        String[] args = new String[]{nomeCidade.toLowerCase()};

        if (estadoId != null && !estadoId.isEmpty()) {
            query += " and _estado_id = ?";
            // The argument array is rebuilt so its two values line up, in order, with the two
            // placeholders.
            args = new String[]{nomeCidade.toLowerCase(), estadoId};
        }

        System.out.println(query);

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, args);
        c.moveToPosition(0);

        // sem a cidade, getInt lança a exceção que quem chama trata
        try {
            return String.valueOf(c.getInt(0));
        } finally {
            c.close();
        }
    }

    /**
     * Any failure, including an id with no row, is swallowed and yields an empty string.
     */
    public String getCidadeNomePorId(String idCidade) {
        String nome = "";
        try {
            SQLiteDatabase db = sessionApp.getDatabase();
            Cursor c = db.rawQuery("SELECT _nome FROM cidades WHERE _id = " + idCidade, null);
            c.moveToPosition(0);

            nome = c.getString(0);

            c.close();
        } catch (Exception e) {
        }
        return nome;
    }

    /**
     * Exact, case-sensitive name match; returns the first row's id, or an empty string when none
     * matches.
     */
    public String getCidadeIdPorNome(String nome) {
        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery("SELECT _id FROM cidades WHERE _nome = ?", new String[]{nome});
        c.moveToPosition(0);

        // Checking the count first keeps getString from throwing on an empty cursor.
        String id = c.getCount() == 0 ? "" : c.getString(0);
        c.close();

        return id;
    }

    /**
     * Same as getCidadeIdPorNome but limited to one state, so a city name shared by two states
     * resolves to the one asked for.
     */
    public String getCidadeIdPorNomeEEstadoId(String nome, String idEstado) {
        String query = "SELECT _id FROM cidades WHERE _nome = ? and _estado_id = " + idEstado;

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, new String[]{nome});
        c.moveToPosition(0);

        String id = c.getCount() == 0 ? "" : c.getString(0);
        c.close();

        return id;
    }

    /**
     * Lists each distinct name of a city that has at least one congregation, in no guaranteed
     * order because the query has no ORDER BY.
     */
    public List<String> getAllCities() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = sessionApp.getDatabase();

        String query = "SELECT distinct(cidades._nome) FROM congregacoes join cidades on congregacoes._cidade_id = cidades._id ";
        Cursor c = db.rawQuery(query, null);
        c.moveToPosition(0);

        while (!c.isAfterLast()) {
            String nome = c.getString(0);
            list.add(nome);
            c.moveToNext();
        }
        c.close();

        return list;
    }

    /**
     * Returns the state name and then the country name; with no row, getString throws, and the
     * finally block still closes the cursor before the exception reaches the caller.
     */
    public List<String> getStateCountryByCityId(String idCidade) {

        String query = "SELECT estados._nome, paises._nome FROM cidades " +
                " join paises on estados._pais_id = paises._id " +
                " join estados on cidades._estado_id = estados._id" +
                " WHERE cidades._id = " + idCidade;

        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, null);
        c.moveToPosition(0);

        List<String> list = new ArrayList<>();
        try {
            String estado = c.getString(0);
            String pais = c.getString(1);
            list.add(estado);
            list.add(pais);
        } finally {
            c.close();
        }

        return list;
    }

    /**
     * Relies on the second column of cidades being the state id; returns an empty string when the
     * city id has no row.
     */
    public String getEstadoIdPorIdCidade(String id) {
        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery("SELECT * FROM cidades WHERE _id = " + id, null);
        c.moveToPosition(0);

        String idEstado = c.getCount() == 0 ? "" : c.getString(1);
        c.close();

        return idEstado;
    }

    /**
     * Empty string when the state id has no row or no matching country.
     */
    public String getCountryByStateId(String idState) {
        SQLiteDatabase db = sessionApp.getDatabase();
        String query = "SELECT paises._nome FROM estados join paises on estados._pais_id = paises._id WHERE estados._id = " + idState;
        Cursor c = db.rawQuery(query, null);
        c.moveToPosition(0);

        String name = c.getCount() == 0 ? "" : c.getString(0);
        c.close();

        return name;
    }

    /**
     * Empty string when no state has that id.
     */
    public String getStateNameByStateId(String idState) {
        SQLiteDatabase db = sessionApp.getDatabase();
        String query = "SELECT estados._nome FROM estados WHERE estados._id = " + idState;

        Cursor c = db.rawQuery(query, null);
        c.moveToPosition(0);

        String name = c.getCount() == 0 ? "" : c.getString(0);
        c.close();

        return name;
    }

    /**
     * Returns the city id and then the name, both from the first congregation in that country and
     * _bairro, or an empty list when none matches; later matches are ignored.
     */
    public List<String> getCidadePorBairroEPais(String pais, String bairro) {
        String query = "SELECT cidades._id, cidades._nome FROM congregacoes " +
                " join cidades on congregacoes._cidade_id = cidades._id" +
                " join estados on cidades._estado_id = estados._id" +
                " join paises on estados._pais_id = paises._id where paises._nome = ? and congregacoes._bairro = ?";
        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, new String[]{pais, bairro});
        c.moveToPosition(0);

        List<String> list = new ArrayList<>();
        if (c.getCount() > 0) {
            int id = c.getInt(0);
            String city = c.getString(1);

            list.add(String.valueOf(id));
            list.add(city);
        }

        c.close();
        return list;
    }

    /**
     * Goes through congregacoes, so the city must have at least one congregation. The first row
     * gives country, state and city in that order, and an empty result makes getString throw.
     */
    public List<String> getCountryStateCityByCityId(int idCidade) {
        String query = "SELECT paises._nome, estados._nome, cidades._nome FROM congregacoes " +
                " join cidades on congregacoes._cidade_id = cidades._id" +
                " join estados on cidades._estado_id = estados._id" +
                " join paises on estados._pais_id = paises._id where cidades._id = " + idCidade;
        SQLiteDatabase db = sessionApp.getDatabase();
        Cursor c = db.rawQuery(query, null);
        c.moveToPosition(0);

        List<String> list = new ArrayList<>();
        String pais = c.getString(0);
        String estado = c.getString(1);
        String city = c.getString(2);

        list.add(pais);
        list.add(estado);
        list.add(city);

        c.close();
        return list;
    }
}
