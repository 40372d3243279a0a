/*
 * Reads and updates the local SQLite table congregacoes through the session's database, joining
 * cidades, estados and paises when names or per-place counts are needed. Each query is either
 * built here as an SQL string or obtained from GenericOperations, then run with rawQuery. The
 * cursor is walked from position 0 until isAfterLast, its rows are turned into maps, lists or
 * Congregacao objects, and it is closed. Visit tracking writes 't' or 'f' into _visitada and a
 * slash-separated date into _visit_date. The filtered listing reads the session's skip flag and
 * also resets it, so the order of calls to it matters.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.model.State;
import obtalio.github.relatorioccb.model.VisitedChurch;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CongregacaoOperations {

    /**
     * Source of the database and of the filter flags (skip, only-central, day and shift criteria)
     * that defaultQuery reads; it is supplied by the caller and kept for the object's lifetime.
     */
    private SessionApplication sessionApp;
    /**
     * Builds the proximity, local, nearest and city-plus-neighborhood queries and the day and
     * shift filter fragments used below.
     */
    private GenericOperations genericOperations = new GenericOperations();

    public CongregacaoOperations(SessionApplication sessionApplication) {
        this.sessionApp = sessionApplication;
    }

    /**
     * Maps the string in column 0 of the proximity query to the int in column 1, turned into a
     * string. When a column-0 value repeats, the later row overwrites the earlier entry.
     */
    public Map<String, String> getProximityCities(Double latitude, Double longitude, int radius, List<String> citiesId) {
        String query = genericOperations.buildQueryCitiesProximities(radius, latitude, longitude, citiesId, sessionApp);

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        // On an empty result the move fails and isAfterLast is already true, so the loop never
        // runs and an empty map comes back; the other loops here rely on the same behaviour.
        cursor.moveToPosition(0);

        Map<String, String> cities = new HashMap<>();

        while (!cursor.isAfterLast()) {
            cities.put(cursor.getString(0), String.valueOf(cursor.getInt(1)));

            cursor.moveToNext();
        }

        cursor.close();

        return cities;
    }

    /**
     * Returns a map from a display label to the congregation _id as a string. Rows are read with
     * parseCongregacao, so the built query must yield _id, _cidade_id, _bairro, _cooperador and
     * _endereco as columns 0 to 4.
     */
    public Map<String, String> getCongregacoesLocais(Double latitude, Double longitude, int radius, String cityId) {
        String query = genericOperations.buildQueryLocalCongregation(radius, latitude, longitude, cityId, sessionApp);

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        Map<String, String> neighbors = new HashMap<>();

        String chunk = "";

        String lastNeighbor = "";

        // Only adjacent rows are compared. For example, rows with _bairro Centro (cooperator A),
        // then Centro (cooperator B), then Vila give the keys "Centro", "Centro;B" and "Vila". A
        // repeated _bairro on rows that are not adjacent reuses the plain key and overwrites the
        // earlier id.
        while (!cursor.isAfterLast()) {
            Congregacao cong = parseCongregacao(cursor);

            // repeated neighborhoods are told apart by the cooperator's name
            if (!chunk.equals("") && lastNeighbor.equals(cong.getBairro())) {
                chunk = cong.getBairro() + ";" + cong.getCooperador();
            } else {
                chunk = cong.getBairro();
                lastNeighbor = cong.getBairro();
            }

            neighbors.put(chunk, String.valueOf(cong.getId()));

            cursor.moveToNext();
        }

        cursor.close();

        return neighbors;
    }

    /**
     * Returns null when the nearest-congregation query finds no row. Otherwise it fills id, city
     * id, _bairro, address and number from columns 0 to 4 of the first row only.
     */
    public Congregacao getNearstChurch(Double latitude, Double longitude, int radius, String cityId) {
        Congregacao congregacao = new Congregacao();

        String query = genericOperations.buildQueryNearstCongregation(radius, latitude, longitude, cityId);

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        if (cursor.getCount() > 0) {
            congregacao.setId(cursor.getInt(0));
            congregacao.setCidade_id(cursor.getInt(1));
            congregacao.setBairro(cursor.getString(2));
            congregacao.setEndereco(cursor.getString(3));
            congregacao.setNumero(cursor.getString(4));

            cursor.close();
            return congregacao;
        }

        cursor.close();
        return null;
    }

    /**
     * Looks up congregations by a person's name in the ministry column chosen by the label. Any
     * label not listed falls back to _cooperador, the same column as "Cooperador".
     */
    public Map<String, String> searchByMinistry(String name, String ministry, Boolean matchWords) {
        String ministryColumn = "_cooperador";

        if (ministry.equals("Ancião")) {
            ministryColumn = "_anciao";
        } else if (ministry.equals("Cooperador")) {
            ministryColumn = "_cooperador";
        } else if (ministry.equals("Cooperador RJM")) {
            ministryColumn = "_cooperadorJm";
        } else if (ministry.equals("Diácono")) {
            ministryColumn = "_diacono";
        } else if (ministry.equals("Encarregado Local")) {
            ministryColumn = "_encarregado";
        } else if (ministry.equals("Encarregado Regional")) {
            ministryColumn = "_regional";
        }

        String joins = " inner join cidades on cidades._id = congregacoes._cidade_id " +
                   " inner join estados on cidades._estado_id = estados._id " +
                   " inner join paises on estados._pais_id = paises._id ";

        // NFD splits each accented letter into a base letter and a combining mark. Dropping every
        // non-ASCII character then removes the marks, so "Ancião" becomes "anciao". Doubling
        // single quotes keeps the value inside the SQL string literal.
        String parsed = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase().replace("'", "''");

        String condition = "";

        // The length test uses the raw name, not the folded one. Names of three or more characters
        // match only whole words: at the start, at the end, in the middle, or the whole value. For
        // the word vila, "vila nova" and "nova vila" match but "vilarejo" does not.
        if (matchWords && name.length() > 2) {
            // In the condition, ministry is the alias given to the chosen column in the select
            // list. The nested replace calls fold the listed lowercase accented letters to plain
            // ones, so both sides are compared without those accents.
            condition = " where (replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(ministry), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '" + parsed + " %' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(ministry), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '% " + parsed + "' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(ministry), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '% " + parsed + " %' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(ministry), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') = '" + parsed + "')";
        } else {
            // Short names or matchWords false use a plain substring match. An empty name gives
            // '%%', which matches every non-null value.
            condition = " where (replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(ministry), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '%" + parsed + "%') ";
        }

        String query = "select cidades._nome as cidade_nome, congregacoes._bairro as comum, " + ministryColumn + " as ministry, congregacoes._cidade_id" +
                "   from congregacoes " + joins + condition + " order by comum";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        Map<String, String> list = new HashMap<>();

        try {
            while (!cursor.isAfterLast()) {
                // The key is "cityId|cityName|comum" and the value is "comum | ministry". The
                // HashMap does not keep the order by comum from the query.
                list.put(cursor.getInt(3) + "|" + cursor.getString(0) + "|" + cursor.getString(1), cursor.getString(1) + " | " + cursor.getString(2));

                cursor.moveToNext();
            }
        } catch (Exception e) {
            list.clear();
            e.printStackTrace();
        }

        cursor.close();

        return list;
    }

    /**
     * Returns true when at least one congregation in the given state and city names has a _bairro
     * equal to neighbor once both sides are lowercased and the accents are folded.
     */
    public boolean neighborAlreadyExist(String neighbor, String state, String city) {
        neighbor = neighbor.toLowerCase();

        // The value is lowercased before the accents are stripped, so "São Paulo" becomes "sao
        // paulo". Its quotes are doubled only where it is inserted into the condition below.
        String parsed = java.text.Normalizer.normalize(neighbor, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");

        String condition = " where estados._nome = '" + state.replace("'", "''") + "' and cidades._nome = '" + city.replace("'", "''") + "' and " +
                "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') = '" + parsed.replace("'", "''") + "' order by comum";

        String query = "select congregacoes._bairro as comum from congregacoes " +
                " inner join cidades on cidades._id = congregacoes._cidade_id " +
                " inner join estados on cidades._estado_id = estados._id " +
                " inner join paises on estados._pais_id = paises._id " + condition;

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);
        boolean exists = cursor.getCount() > 0;
        cursor.close();

        return exists;
    }

    /**
     * Uses the same word and substring matching as searchByMinistry, applied to the comum alias
     * for _bairro. The key is "cityId|comum" and the value is "cityName | comum".
     */
    public Map<String, String> searchByNeighbor(String name, Boolean matchWords) {
        String parsed = java.text.Normalizer.normalize(name, java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "").toLowerCase().replace("'", "''");

        String condition = "";

        if (matchWords && name.length() > 2) {
            condition = " where (replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '" + parsed + " %' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '% " + parsed + "' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '% " + parsed + " %' or " +
                    "replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') = '" + parsed + "')";
        } else {
            condition = " where (replace(replace(replace(replace(replace(replace(replace(replace(replace(replace(replace( lower(comum), 'á','a'), 'ã','a'), 'â','a'), 'é','e'), 'ê','e'), 'í','i'),'ó','o') ,'õ','o') ,'ô','o'),'ú','u'), 'ç','c') like '%" + parsed + "%') ";
        }

        // distinct covers the whole selected row (city name, city id and comum), not just the city
        // name.
        String query = "select distinct(cidades._nome) as cidade_nome, congregacoes._cidade_id, congregacoes._bairro as comum from congregacoes " +
                " inner join cidades on cidades._id = congregacoes._cidade_id " +
                " inner join estados on cidades._estado_id = estados._id " +
                " inner join paises on estados._pais_id = paises._id " + condition +
                " order by cidade_nome";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        Map<String, String> list = new HashMap<>();

        try {
            while (!cursor.isAfterLast()) {
                list.put(cursor.getInt(1) + "|" + cursor.getString(2), cursor.getString(0) + " | " + cursor.getString(2));

                cursor.moveToNext();
            }
        } catch (Exception e) {
            list.clear();
            e.printStackTrace();
        }

        cursor.close();

        return list;
    }

    /**
     * A non-empty cityId filters by _cidade_id. An empty cityId filters by state id through the
     * city join instead. The select order (_id, _cidade_id, _bairro, _cooperador, _endereco) is
     * the order parseCongregacao expects.
     */
    private Cursor defaultQuery(String cityId, String stateId) {
        String query = "";

        if (!"".equals(cityId)) {
            query = "SELECT _id, _cidade_id, _bairro, _cooperador, _endereco FROM congregacoes WHERE _cidade_id = " + cityId;
        } else {
            query = "SELECT congregacoes._id, congregacoes._cidade_id, congregacoes._bairro, congregacoes._cooperador, congregacoes._endereco FROM congregacoes " +
                    "join estados on cidades._estado_id = estados._id " +
                    "join cidades on congregacoes._cidade_id = cidades._id WHERE estados._id = " + stateId;
        }

        // The skip flag holds for a single call only. It is cleared here, so the next call adds
        // the day, shift and central filters again.
        if (sessionApp.isSkipCriterias()) {
            sessionApp.setSkipCriterias(false);
        } else {
            String criteriasDays = genericOperations.buildCriteriasForDaysOfWeek(sessionApp);

            query += criteriasDays;

            // The shift criteria are built with the day criteria as input, so the two must be
            // built in this order.
            query += genericOperations.buildCriteriaForDayShift(sessionApp, criteriasDays);

            if (sessionApp.isOnlyCentral()) {
                query += " and _central = 't' ";
            }
        }

        query += " order by _bairro";

        return this.sessionApp.getDatabase().rawQuery(query, null);
    }

    /**
     * Returns a map from a display label to the _id, using the session filters from defaultQuery.
     * When the same _bairro comes on adjacent rows, the repeat gets " ; cooperator" appended, or "
     * | address" when _cooperador is null or empty. For example, Centro (no cooperator, address
     * R1) following Centro gives the key "Centro | R1".
     */
    public Map<String, String> getAllCongregacoesAsDic(String cityId, String stateId) {
        Cursor cursor = defaultQuery(cityId, stateId);

        cursor.moveToPosition(0);

        Map<String, String> congregacoes = new HashMap<>();

        String chunk = "";

        String lastNeighbor = "";

        Util util = new Util(null);

        try {
            while (!cursor.isAfterLast()) {
                Congregacao cong = parseCongregacao(cursor);

                // repeated neighborhoods are told apart by the cooperator's name or the address
                if (!chunk.equals("") && lastNeighbor.equals(cong.getBairro())) {
                    chunk = cong.getBairro();

                    if (util.isNullOrEmpty(cong.getCooperador())) {
                        chunk += " | " + cong.getEndereco();
                    } else {
                        chunk += " ; " + cong.getCooperador();
                    }

                    congregacoes.put(chunk, String.valueOf(cong.getId()));
                } else {
                    chunk = cong.getBairro();
                    lastNeighbor = cong.getBairro();

                    congregacoes.put(chunk, String.valueOf(cong.getId()));
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
            congregacoes.clear();
            e.printStackTrace();
        }

        cursor.close();

        return congregacoes;
    }

    /**
     * Returns 0 when the count query fails for any reason.
     */
    public int getTotalCongregacoes() {
        int total = 0;

        try {
            Cursor cursor = this.sessionApp.getDatabase().rawQuery("select count(_id) from congregacoes", null);

            cursor.moveToPosition(0);

            total = cursor.getInt(0);

            cursor.close();
        } catch (Exception e){}

        return total;
    }

    /**
     * Reads columns 0 to 4 by position as _id, _cidade_id, _bairro, _cooperador and _endereco, so
     * the query must select them in that order.
     */
    private Congregacao parseCongregacao(Cursor cursor) {
        Congregacao congregacao = new Congregacao();

        congregacao.setId(cursor.getInt(0));
        congregacao.setCidade_id(cursor.getInt(1));
        congregacao.setBairro(cursor.getString(2));
        congregacao.setCooperador(cursor.getString(3));
        congregacao.setEndereco(cursor.getString(4));

        return congregacao;
    }

    /**
     * Matches _bairro exactly and _endereco as a substring, since street is wrapped in %
     * wildcards. Returns null when nothing matches.
     */
    public Congregacao getChurchByNeighborStreet(Activity activity, String cityId, String neighbor, String street) {
        String query = "SELECT * FROM congregacoes WHERE _cidade_id = '" + cityId + "' and _bairro = ? and _endereco like ?";

        System.out.println(query);

        SQLiteDatabase db = sessionApp.getDatabase();

        Cursor cursor = db.rawQuery(query, new String[]{neighbor, "%" + street + "%"});

        Congregacao congregacao = null;

        cursor.moveToPosition(0);

        if (cursor.getCount() > 0) {
            congregacao = new Congregacao(cursor);
        } else {
            try {
                // An empty result is reported through CcbAppsApiErrors together with the query
                // text. Any failure while reporting is swallowed, so the method still returns
                // null.
                CcbAppsApiErrors sendError = new CcbAppsApiErrors();

                sendError.sendError(activity, sessionApp, "CongregacaoOperations getChurchByNeighborStreet", activity.getComponentName() + ": Resultado da query não pode vir vazio", query);
            } catch (Exception e) {}
        }

        cursor.close();

        return congregacao;
    }

    /**
     * With byTrying false, it first runs the builder's query, and the builder fills args to match
     * its placeholders. If that finds nothing, it calls itself once with byTrying true for an
     * exact _bairro match within the city. Only that second, exact attempt reports an empty
     * result.
     */
    public Congregacao getCongregacaoPorCidadeEBairro(Activity activity, String cityId, String bairro, boolean byTrying) {
        String query = "";
        List<String> args = new ArrayList<>();

        if (byTrying) {
            query = "SELECT * FROM congregacoes WHERE _cidade_id = '" + cityId + "' and _bairro = ? order by _bairro";
            args.add(bairro);
        } else {
            query = genericOperations.buildQueryCityAndNeighborhood(bairro, cityId, sessionApp, args);
        }

        SQLiteDatabase db = sessionApp.getDatabase();

        Cursor cursor = db.rawQuery(query, args.toArray(new String[0]));

        Congregacao congregacao = null;

        cursor.moveToPosition(0);

        if (cursor.getCount() > 0) {
            congregacao = new Congregacao(cursor);
        } else {
            try {
                if (byTrying) {
                    CcbAppsApiErrors sendError = new CcbAppsApiErrors();

                    sendError.sendError(activity, sessionApp, "CongregacaoOperations getCongregacaoPorCidadeEBairro", activity.getComponentName() + ": Resultado da query não pode vir vazio", query);
                } else {
                    // The recursive call has byTrying true, so the recursion stops after one extra
                    // level. This cursor is closed only after that call returns.
                    congregacao = getCongregacaoPorCidadeEBairro(activity, cityId, bairro, true);
                }
            } catch (Exception e) {}
        }

        cursor.close();

        return congregacao;
    }

    /**
     * The id is placed into the condition as it stands, so it must be a bare numeric literal.
     */
    public Congregacao getCongregacaoById(String id) {
        return getCongregacaoByCondition("_id = " + id);
    }

    public Congregacao getCongregacaoByCcbAppsId(int ccbappsId) {
        return getCongregacaoByCondition("_id_ccbapps = " + ccbappsId);
    }

    /**
     * conditions is appended after where with no change, and the first row becomes the result. Any
     * exception from the query or from building the Congregacao is turned into null.
     */
    public Congregacao getCongregacaoByCondition(String conditions) {
        Congregacao congregacao = null;

        String query = "select * from congregacoes where " + conditions;

        try {
            Cursor cursor = sessionApp.getDatabase().rawQuery(query, null);

            cursor.moveToPosition(0);

            congregacao = new Congregacao(cursor);

            cursor.close();
        } catch (Exception e) {
            congregacao = null;
        }

        return congregacao;
    }

    /**
     * columnDB is put into the text as a column name through String.format, while the ministry and
     * neighbor values are bound as parameters. Returns "cityName / cityId" from the first row, for
     * example "X / 12", or an empty string when no row matches.
     */
    public String getCityNameAndIdByMinistryAndNeighbor(String ministry, String neighbor, String columnDB) {
        String query = String.format("select cidades._nome, cidades._id from congregacoes\n" +
                "join paises on estados._pais_id = paises._id \n" +
                "join estados on cidades._estado_id = estados._id \n" +
                "join cidades on congregacoes._cidade_id = cidades._id \n" +
                "where %s = ? and _bairro = ?", columnDB);

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, new String[]{ministry, neighbor});

        cursor.moveToPosition(0);

        if (cursor.getCount() == 0) {
            cursor.close();
            return "";
        }

        String cityName = cursor.getString(0);
        int cityId = cursor.getInt(1);

        String nameAndId = cityName + " / " + cityId;

        cursor.close();

        return nameAndId;
    }

    /**
     * Returns the _cidade_id of the first matching row as a decimal string.
     */
    public String getCidadeId(String congId) {
        String query = "SELECT _cidade_id FROM congregacoes WHERE _id = " + congId;

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        int id = cursor.getInt(0);

        cursor.close();

        return String.valueOf(id);
    }

    /**
     * Selects congregations in a box 0.16 degrees each way around the point. For latitude -23.5,
     * lat must lie between -23.66 and -23.34. The city id that occurs most often among them is
     * returned as a string.
     */
    public String getCidadeIdPelaCoordenada(double latitude, double longitude) {
        String query = "SELECT *, CAST(latitude as decimal) as lat, CAST(longitude as decimal) as lon FROM congregacoes WHERE lat BETWEEN "+(latitude - 0.16)+" and "+(latitude + 0.16)+" and lon "+
                "BETWEEN "+(longitude - 0.16)+" and  "+(longitude + 0.16)+" order by _bairro";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        cursor.moveToPosition(0);

        String id = String.valueOf(algoritmoMaiorQuantidadeDeCongregacoes(cursor));

        cursor.close();

        return id;
    }

    /**
     * Counts rows by the int in column 4 of the select-star row, so it depends on the table's
     * column order. It expects the cursor to be at the first row already. The value with the
     * highest count wins: values 5, 5, 7 give {5:2, 7:1} and return 5.
     */
    private int algoritmoMaiorQuantidadeDeCongregacoes(Cursor cursor) {
        Map<Integer, Integer> hm = new HashMap<>();

        int maxKey = 0;
        int maxValueInMap = 0;

        // An empty cursor skips counting and leaves the map empty, so 0 is returned.
        if (cursor.getCount() != 0) {
            while (!cursor.isAfterLast()) {
                int cidadeId = cursor.getInt(4);

                if (hm.containsKey(cidadeId)) {
                    Integer qtd = hm.get(cidadeId);
                    hm.remove(cidadeId);
                    hm.put(cidadeId, qtd + 1);
                } else {
                    hm.put(cidadeId, 1);
                }

                cursor.moveToNext();
            }
        }

        for (Map.Entry<Integer, Integer> entry : hm.entrySet()) {
            // The comparison is strict, so on a tie the value met first in HashMap iteration order
            // is kept, and that order is not defined.
            if (entry.getValue() > maxValueInMap) {
                maxKey = entry.getKey();
                maxValueInMap = entry.getValue();
            }
        }

        return maxKey;
    }

    /**
     * Collects the rows marked visited with their external ids, city id, _bairro and _endereco. If
     * the query or reading fails, the failure is logged and the list is returned as filled up to
     * that point.
     */
    public List<Congregacao> allVisitedChurches() {
        List<Congregacao> congs = new ArrayList<>();

        try {
            Cursor cursor = this.sessionApp.getDatabase().rawQuery("select _id_canticos, _id_ondecongregar, _cidade_id, _bairro, _endereco, _id_ccbapps, _id_ccbhinos from congregacoes where _visitada = 't'", null);

            cursor.moveToPosition(0);

            while (!cursor.isAfterLast()) {
                Congregacao congregacao = new Congregacao();

                congregacao.setId_canticos(cursor.getInt(0));

                congregacao.setId_ondecongregar(cursor.getString(1));

                congregacao.setCidade_id(cursor.getInt(2));

                congregacao.setBairro(cursor.getString(3));

                congregacao.setEndereco(cursor.getString(4));

                congregacao.setId_ccbapps(cursor.getInt(5));

                congregacao.setId_ccbhinos(cursor.getInt(6));

                congs.add(congregacao);

                cursor.moveToNext();
            }

            cursor.close();
        } catch (Exception e) {
            Log.d("erro:", "field visited not existings...");
        }

        return congs;
    }

    /**
     * Marks each congregation as visited using the first id it has, in this order: _id_ccbapps,
     * _id_canticos, _id_ondecongregar, _id_ccbhinos. When none is set, it matches on city, _bairro
     * and _endereco. _visit_date is left unchanged. A failed update is logged and the loop moves
     * on to the next one.
     */
    public void updateChurchesAsVisited(List<Congregacao> churches) {
        for (Congregacao cong : churches) {
            String sql = "";

            if (cong.getId_ccbapps() != 0) {
                sql = "update congregacoes set _visitada = 't' where  _id_ccbapps = " + cong.getId_ccbapps();
            } else if (cong.getId_canticos() != 0) {
                sql = "update congregacoes set _visitada = 't' where  _id_canticos = " + cong.getId_canticos();
            } else if (cong.getId_ondecongregar() != null && !cong.getId_ondecongregar().isEmpty()) {
                sql = "update congregacoes set _visitada = 't' where  _id_ondecongregar = '" + cong.getId_ondecongregar() + "'";
            } else if (cong.getId_ccbhinos() != 0) {
                sql = "update congregacoes set _visitada = 't' where  _id_ccbhinos = " + cong.getId_ccbhinos();
            } else {
                sql = "update congregacoes set _visitada = 't' where  _cidade_id = '" + cong.getCidade_id() + "' and _bairro = '" + cong.getBairro() + "' and _endereco = '" + cong.getEndereco() + "'";
            }

            try {
                this.sessionApp.getDatabase().execSQL(sql);
            } catch (Exception e) {
                Log.d("Error updating: ", e.getMessage());
            }
        }
    }

    /**
     * Marking as visited stores the current date. Clearing sets _visitada to 'f' and nulls
     * _visit_date for the same _id.
     */
    public void updateVisitedChurch(int congregacaoId, boolean isVisited) {
        String sql = "";

        try {
            if (isVisited) {
                sql = "update congregacoes set _visitada = 't', _visit_date = '"+ getCurrentDate() +"' ";
            } else {
                sql = "update congregacoes set _visitada = 'f', _visit_date = null ";
            }

            sql += "where _id = " + congregacaoId;

            this.sessionApp.getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.d("Error updating: ", e.getMessage());
        }
    }

    /**
     * Formats the current time as two-digit day, two-digit month and four-digit year separated by
     * slashes, in the default time zone.
     */
    public String getCurrentDate() {
        String dateStr = "";
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        dateStr = sdf.format(new Date(System.currentTimeMillis()));

        return dateStr;
    }

    /**
     * conditions is appended after where with no change. A non-empty visitDate has every '-'
     * replaced by '/' before it is stored. A null or empty visitDate leaves _visit_date unchanged.
     */
    public void updatedVisitedChurchByCondition(String conditions, String visitDate) {
        String sql = "";

        try {
            if (visitDate != null && !visitDate.isEmpty()) {
                sql = "update congregacoes set _visitada = 't', _visit_date = '"+ visitDate.replaceAll("-", "/") +"' ";
            } else {
                sql = "update congregacoes set _visitada = 't'";
            }

            sql += " where " + conditions;

            this.sessionApp.getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.d("Error updating: ", e.getMessage());
        }
    }

    /**
     * Resets every visited row to 'f' and clears its date in one statement.
     */
    public void removeAllVisitedChurches() {
        String sql = "";

        try {
            sql = "update congregacoes set _visitada = 'f', _visit_date = null where _visitada = 't'";

            this.sessionApp.getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.d("Error updating: ", e.getMessage());
        }
    }

    /**
     * Returns one line of text per visited congregation, ordered by state, city and _bairro. A
     * null visit date becomes an empty string.
     */
    public List<String> getVisiteds() {
        String query = "SELECT paises._nome, estados._nome, cidades._nome, congregacoes._bairro, congregacoes._id, _visit_date, _id_ccbapps FROM congregacoes " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "join estados on cidades._estado_id = estados._id " +
                "join paises on estados._pais_id = paises._id " +
                "where _visitada = 't' " +
                "order by estados._nome, cidades._nome, congregacoes._bairro";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        List<String> visiteds = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String dateVisit = cursor.getString(5);

            // When the state name is empty, the line is "country | comum | date". Otherwise it is
            // "state | city | comum | id | date".
            if (cursor.getString(1).isEmpty()) {
                visiteds.add(
                        cursor.getString(0) + " | " +
                        cursor.getString(3) + " | " + (dateVisit == null ? "" : dateVisit)
                );
            } else {
                visiteds.add(
                        cursor.getString(1) + " | " +
                        cursor.getString(2) + " | " +
                        cursor.getString(3) + " | " +
                        cursor.getInt(4) + " | " + (dateVisit == null ? "" : dateVisit)
                );
            }

            cursor.getInt(6);

            cursor.moveToNext();
        }

        cursor.close();

        return visiteds;
    }

    /**
     * Like getVisiteds, but only rows with a non-null _id_ccbapps, returned as VisitedChurch
     * objects that carry both the local _id and _id_ccbapps.
     */
    public List<VisitedChurch> getVisitedsWithOnlineId() {
        String query = "SELECT paises._nome, estados._nome, cidades._nome, congregacoes._bairro, congregacoes._id, congregacoes._id_ccbapps, _visit_date FROM congregacoes " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "join estados on cidades._estado_id = estados._id " +
                "join paises on estados._pais_id = paises._id " +
                "where _visitada = 't' " +
                "and _id_ccbapps is not null " +
                "order by estados._nome, cidades._nome, congregacoes._bairro";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        List<VisitedChurch> visiteds = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            VisitedChurch visitedChurch = new VisitedChurch();

            String visitDate = cursor.getString(6);

            visitedChurch.setCountry(cursor.getString(0));
            visitedChurch.setState(cursor.getString(1));
            visitedChurch.setCity(cursor.getString(2));
            visitedChurch.setNeighbor(cursor.getString(3));
            visitedChurch.setId(cursor.getInt(4));
            visitedChurch.setChurchId(cursor.getInt(5));

            visitedChurch.setVisitDate(visitDate != null ? visitDate : "");

            visiteds.add(visitedChurch);

            cursor.moveToNext();
        }

        cursor.close();

        return visiteds;
    }

    /**
     * The inner joins mean a visited row counts only when its city, state and country rows exist.
     * The aggregate always returns exactly one row, so reading position 0 is valid.
     */
    public int getCountVisiteds() {
        String query = "SELECT count(congregacoes._id) as total FROM congregacoes " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "join estados on cidades._estado_id = estados._id " +
                "join paises on estados._pais_id = paises._id " +
                "where _visitada = 't' " +
                "order by estados._nome, cidades._nome, congregacoes._bairro";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        int total = 0;

        cursor.moveToPosition(0);

        total = cursor.getInt(0);

        cursor.close();

        return total;
    }

    /**
     * Counts congregations per country. termSearch, when not empty, filters country names as a
     * quoted substring. Ordering is by name or by count, highest first.
     */
    public List<State> getStatistics(boolean orderByAlphaBetical, String termSearch) {
        String query = "SELECT paises._nome, paises._id, count(congregacoes._id) as total FROM congregacoes " +
                "inner join cidades on cidades._id = congregacoes._cidade_id " +
                "inner join estados on cidades._estado_id = estados._id " +
                "inner join paises on estados._pais_id = paises._id ";

        if (!termSearch.isEmpty()) {
            query += "where paises._nome like '%" + termSearch.replace("'", "''") + "%'";
        }

        query += " group by paises._nome order by ";

        if (orderByAlphaBetical) {
            query += "paises._nome";
        } else {
            query += "total desc";
        }

        return commonStatisticResult(query);
    }

    /**
     * Same shape per state within the named country, which is bound as a parameter; termSearch is
     * written into the text with its quotes doubled.
     */
    public List<State> getStatisticsStates(String countryName, boolean orderByAlphaBetical, String termSearch) {
        String query = "SELECT estados._nome, estados._id, count(congregacoes._id) as total FROM congregacoes " +
                "inner join cidades on cidades._id = congregacoes._cidade_id " +
                "inner join estados on cidades._estado_id = estados._id " +
                "inner join paises on estados._pais_id = paises._id "+
                "where paises._nome = ?";

        if (!termSearch.isEmpty()) {
            query += " and estados._nome like '%" + termSearch.replace("'", "''") + "%'";
        }

        query += " group by estados._nome order by ";

        if (orderByAlphaBetical) {
            query += "estados._nome";
        } else {
            query += "total desc";
        }

        return commonStatisticResult(query, countryName);
    }

    /**
     * Same shape per city within the named state. It does not join paises, so cities are counted
     * under any state with that name.
     */
    public List<State> getStatisticsCities(String stateName, boolean orderByAlphaBetical, String termSearch) {
        String query = "SELECT cidades._nome, cidades._id, count(congregacoes._id) as total FROM congregacoes " +
                "inner join cidades on cidades._id = congregacoes._cidade_id " +
                "inner join estados on cidades._estado_id = estados._id " +
                "where estados._nome = ? ";

        if (!termSearch.isEmpty()) {
            query += " and cidades._nome like '%" + termSearch.replace("'", "''") + "%'";
        }

        query += " group by cidades._nome order by ";

        if (orderByAlphaBetical) {
            query += "cidades._nome";
        } else {
            query += "total desc";
        }

        return commonStatisticResult(query, stateName);
    }

    /**
     * Turns rows of name, id and total into State objects and skips any row whose name is empty.
     * Callers without parameters pass an empty varargs array.
     */
    public List<State> commonStatisticResult(String query, String... args) {
        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, args);

        List<State> statistics = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String name = cursor.getString(0);

            if (!name.equals("")) {
                statistics.add(new State(name, cursor.getInt(1), cursor.getInt(2)));
            }

            cursor.moveToNext();
        }

        cursor.close();

        return statistics;
    }

    /**
     * Lists every distinct _bairro in alphabetical order, with no city context.
     */
    public List<String> getAllDistinctNeighbor() {
        String query = "select distinct(_bairro) from congregacoes order by _bairro";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        List<String> neighbors = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String name = cursor.getString(0);

            neighbors.add(name);

            cursor.moveToNext();
        }

        cursor.close();

        return neighbors;
    }

    /**
     * The ids are joined with ", " straight into the IN list, so each must be a valid SQL literal.
     * Rows with a null or empty latitude are left out.
     */
    public List<GpsObject> allByIds(List<String> idsTmp) {
        String query = "SELECT _bairro, latitude, longitude FROM congregacoes where _id in (" + TextUtils.join(", ", idsTmp) + ") and latitude is not null and latitude <> ''";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        List<GpsObject> congs = new ArrayList<>();

        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            GpsObject gpsObject = new GpsObject(cursor.getString(0), cursor.getString(1), cursor.getString(2));

            congs.add(gpsObject);

            cursor.moveToNext();
        }

        cursor.close();

        return congs;
    }

    /**
     * Passes both the set part and the where part in one string. For example, 10 and 3 give
     * "update congregacoes set _id_ccbapps = 10 where _id = 3".
     */
    public void updateIdCcbApps(int id_ccbapps, int congId) {
        String condition = "_id_ccbapps = " + id_ccbapps + " where _id = " + congId;

        genericUpdate(condition);
    }

    /**
     * Prefixes "update congregacoes set " to condition and logs any failure without reporting it
     * to the caller.
     */
    public void genericUpdate(String condition) {
        String sql = "";

        try {
            sql = "update congregacoes set " + condition;

            this.sessionApp.getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.d("Error updating: ", e.getMessage());
        }
    }

    /**
     * Same statement as genericUpdate, but returns "success" or the exception message, so the
     * caller can check the outcome.
     */
    public String genericUpdateExecuted(String condition) {
        String sql = "";

        try {
            sql = "update congregacoes set " + condition;

            this.sessionApp.getDatabase().execSQL(sql);
        } catch (Exception e) {
            Log.d("Error updating: ", e.getMessage());

            return e.getMessage();
        }

        return "success";
    }

    /**
     * A non-zero id_ccbapps alone decides the lookup. Otherwise the other ids that are set are
     * OR-ed together: canticos 4, ondecongregar empty and hinos 9 give "_id_canticos = 4 or
     * _id_ccbhinos = 9". When none is set, it returns null without querying.
     */
    public Congregacao getCongregacaoByAllids(int id_ccbapps, int id_canticos, String id_ondecongregar, int id_ccbhinos) {
        String query = "";

        if (id_ccbapps != 0) {
            query = "select * from congregacoes where _id_ccbapps = " + id_ccbapps;
        } else {
            List<String> conditions = new ArrayList<>();

            if (id_canticos != 0) {
                conditions.add(" _id_canticos = " + id_canticos);
            }

            if (id_ondecongregar != null && !id_ondecongregar.isEmpty()) {
                conditions.add(" _id_ondecongregar = '" + id_ondecongregar + "'");
            }

            if (id_ccbhinos != 0) {
                conditions.add(" _id_ccbhinos = " + id_ccbhinos);
            }

            query = conditions.isEmpty() ? "" : "select * from congregacoes where " + String.join(" or ", conditions);
        }

        if (query.isEmpty()) {
            return null;
        }

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, null);

        Congregacao congregacao = null;

        cursor.moveToPosition(0);

        if (cursor.getCount() > 0) {
            congregacao = new Congregacao(cursor);
        }

        cursor.close();

        return congregacao;
    }

    /**
     * Binds the state name, city name and _bairro as parameters and builds a Congregacao from the
     * first matching row, or returns null when there is none.
     */
    public Congregacao getChurchByStateCityNeighbor(String fedEntity, String cityName, String neighbor) {
        String query = "SELECT * FROM congregacoes " +
                "join estados on cidades._estado_id = estados._id " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "where estados._nome = ? and cidades._nome = ? and _bairro = ?";

        Cursor cursor = this.sessionApp.getDatabase().rawQuery(query, new String[]{fedEntity, cityName, neighbor});

        Congregacao congregacao = null;

        cursor.moveToPosition(0);

        if (cursor.getCount() > 0) {
            congregacao = new Congregacao(cursor);
        }

        cursor.close();

        return congregacao;
    }
}
