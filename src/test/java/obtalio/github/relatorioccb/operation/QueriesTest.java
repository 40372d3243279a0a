package obtalio.github.relatorioccb.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import obtalio.github.relatorioccb.EstadoController;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.model.State;
import obtalio.github.relatorioccb.utils.DataBaseHelper;

import android.app.Activity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the query classes against a fresh copy of the shipped database.
 */
@RunWith(RobolectricTestRunner.class)
public class QueriesTest {

    // Brás, São Paulo: cults every day of the week
    private static final double LAT = -23.5439, LNG = -46.6164;

    private SessionApplication s;
    private CongregacaoOperations ops;

    /** The shipped database, copied as the home screen does (an activity named "Estado..."). */
    public static SessionApplication openDatabase() {
        // Clears the cached handle so this test gets its own copy and rows inserted by another
        // test are not seen.
        ReflectionHelpers.setStaticField(DataBaseHelper.class, "myDataBase", null);
        SessionApplication s = (SessionApplication) RuntimeEnvironment.getApplication();
        // The activity is built without setup, so its lifecycle does not run; only its context is
        // used.
        s.setDatabase(DataBaseHelper.prepareDatabaseAndSession(Robolectric.buildActivity(EstadoController.class).get(), s));
        return s;
    }

    @Before
    public void setUp() {
        s = openDatabase();
        ops = new CongregacaoOperations(s);
    }

    @Test
    public void cityChurchesFollowTheCriteria() {
        // Keys are neighbourhood names; a name that repeats gets " ; " and a person's name, or " |
        // " and a street.
        assertEquals(new HashSet<>(Arrays.asList("Brás", "Pinheiros", "Santana", "Vila Maria", "Vila Maria ; Pedro Augusto Moreira")),
                ops.getAllCongregacoesAsDic("1", "1").keySet());
        assertEquals(new HashSet<>(Arrays.asList("Centro", "Centro | Rua Dr. Quirino", "Taquaral")),
                ops.getAllCongregacoesAsDic("2", "1").keySet());
        // Day flags run from 0 (Sunday) to 6 (Saturday); shift 0 is morning and 1 afternoon. The
        // flags stay in the session, so each one is reset after use.
        s.getDaysOfWeek()[6] = true; // Saturday
        assertEquals(new HashSet<>(Arrays.asList("Brás", "Santana")), ops.getAllCongregacoesAsDic("1", "1").keySet());
        s.getDaysOfWeek()[6] = false;
        s.getDaysOfWeek()[0] = true; // Sunday
        s.getDayShift()[0] = true; // morning
        assertEquals(new HashSet<>(Arrays.asList("Brás", "Pinheiros")), ops.getAllCongregacoesAsDic("1", "1").keySet());
        s.getDayShift()[0] = false;
        s.getDayShift()[1] = true; // afternoon
        assertEquals(new HashSet<>(Arrays.asList("Vila Maria")), ops.getAllCongregacoesAsDic("1", "1").keySet());
        // The value is the church id, as a string.
        assertEquals("3", ops.getAllCongregacoesAsDic("1", "1").get("Vila Maria"));
        s.getDaysOfWeek()[0] = false;
        s.getDayShift()[1] = false;
        s.setWithCultToday(true);
        // Today's weekday varies, so only Brás, which has cults every day, can be asserted.
        assertTrue(ops.getAllCongregacoesAsDic("1", "1").containsKey("Brás"));
        s.setOnlyCentral(true);
        assertEquals(new HashSet<>(Arrays.asList("Brás")), ops.getAllCongregacoesAsDic("1", "1").keySet());
        s.setWithCultToday(false);
        // skipping the criteria lists all once, then the criteria apply again
        s.setSkipCriterias(true);
        // Skipping ignores every criterion once and then resets itself; the onlyCentral setting
        // still applies afterwards, leaving one church.
        assertEquals(5, ops.getAllCongregacoesAsDic("1", "1").size());
        assertFalse(s.isSkipCriterias());
        assertEquals(1, ops.getAllCongregacoesAsDic("1", "1").size());
        // City names match regardless of case.
        assertEquals("2", new CidadeOperations(s).getCidadePorNome("campinas", "1"));
    }

    @Test
    public void radiusIndexIsKmAndCoordinatesFindTheCity() {
        // The third argument is a radius index, not a distance.
        assertEquals(1, ops.getCongregacoesLocais(LAT, LNG, 0, "").size()); // 1 km
        assertEquals(4, ops.getCongregacoesLocais(LAT, LNG, 2, "").size()); // 5 km: Brás, Santana, both Vila Maria
        assertEquals(5, ops.getCongregacoesLocais(LAT, LNG, 3, "").size()); // 10 km: Pinheiros too
        assertTrue(ops.getCongregacoesLocais(LAT, LNG, 4, "").containsKey("Centro")); // 15 km: Guarulhos
        // The last argument limits results to city id "1".
        assertEquals(5, ops.getCongregacoesLocais(LAT, LNG, 4, "1").size()); // only the city
        s.setOnlyCentral(true);
        // Only central churches: Brás, and Centro in Guarulhos within 15 km.
        assertEquals(new HashSet<>(Arrays.asList("Brás", "Centro")), ops.getCongregacoesLocais(LAT, LNG, 4, "").keySet());
        s.setOnlyCentral(false);

        Congregacao nearest = ops.getNearstChurch(LAT, LNG, 0, "1");
        assertEquals("Brás", nearest.getBairro());
        assertEquals(1, nearest.getCidade_id());

        assertEquals("1", ops.getCidadeIdPelaCoordenada(LAT, LNG));
        assertEquals("2", ops.getCidadeIdPelaCoordenada(-22.90, -47.06));
        // Coordinates outside every city give "0".
        assertEquals("0", ops.getCidadeIdPelaCoordenada(0, 0));
        assertEquals("1", new CidadeOperations(s).getEstadoIdPorIdCidade("2"));
    }

    @Test
    public void neighbourAndMinistrySearchIgnoreAccentsAndHonourWholeWord() {
        Map<String, String> centro = ops.searchByNeighbor("Centro", true);
        // Keys are "city id|neighbourhood"; values are "city | neighbourhood".
        assertEquals(new HashSet<>(Arrays.asList("2|Centro", "3|Centro", "4|Centro", "5|Centro", "7|Centro", "8|Centro", "9|Centro")), centro.keySet());
        assertEquals("Campinas | Centro", centro.get("2|Centro"));
        // Matching ignores accents and case.
        assertEquals("São Paulo | Brás", ops.searchByNeighbor("bras", true).get("1|Brás"));
        assertEquals(new HashSet<>(Arrays.asList("1|Vila Maria", "3|Vila Galvão", "6|Vila Portes")), ops.searchByNeighbor("vila", true).keySet());
        // A whole-word search does not match part of a word; "mari" needs the partial search.
        assertTrue(ops.searchByNeighbor("mari", true).isEmpty());
        assertEquals(1, ops.searchByNeighbor("mari", false).size());

        // Keys are "city id|city|neighbourhood"; values are "neighbourhood | name".
        Map<String, String> elder = ops.searchByMinistry("yamamoto", "Ancião", true);
        assertEquals(4, elder.size());
        assertEquals("Centro | Valter Yamamoto", elder.get("5|Londrina|Centro"));
        assertTrue(ops.searchByMinistry("yamamot", "Ancião", true).isEmpty());
        assertEquals(4, ops.searchByMinistry("yamamot", "Ancião", false).size());
        assertEquals("Centro | Otávio Rezende", ops.searchByMinistry("Otavio", "Ancião", true).get("8|Uberlândia|Centro"));
        assertEquals("Taquaral | Nilton Araújo", ops.searchByMinistry("nilton", "Encarregado Local", true).get("2|Campinas|Taquaral"));
        // The ministry column is part of the search: Nilton is found as Encarregado Local, not as
        // Ancião.
        assertTrue(ops.searchByMinistry("nilton", "Ancião", true).isEmpty());

        List<obtalio.github.relatorioccb.model.Address> simple = new AddressOperation(s).searchByNeighborSimple("Centro");
        // Eight results here against seven map keys above: the two Campinas Centro churches share
        // one key in the map.
        assertEquals(8, simple.size()); // Campinas twice
        assertEquals("Asunción", new AddressOperation(s).searchByNeighborSimple("San Vicente").get(0).getCityName());

        // a new church's neighbourhood must not exist in its city already
        assertTrue(ops.neighborAlreadyExist("BRAS", "São Paulo", "São Paulo"));
        // Matching ignores case and accents, but only within the given state and city.
        assertTrue(ops.neighborAlreadyExist("Vila Maria", "São Paulo", "São Paulo"));
        assertFalse(ops.neighborAlreadyExist("Brás", "Paraná", "Curitiba"));
        assertFalse(ops.neighborAlreadyExist("Pinheiros", "São Paulo", "Campinas"));
    }

    @Test
    public void namesWithApostrophesReachTheirChurch() {
        // Stored with doubled apostrophes as SQL needs; the lookups below get plain apostrophes
        // and must still find the rows.
        s.getDatabase().execSQL("insert into cidades (_id, _estado_id, _nome) values (100, 1, 'Santa Bárbara d''Oeste')");
        s.getDatabase().execSQL("insert into congregacoes (_id, _bairro, _endereco, _cidade_id, _cooperador) " +
                "values (100, 'Jardim d''Abril', 'Rua D''Ávila', 100, 'João D''Ângelo')");
        Activity a = Robolectric.buildActivity(EstadoController.class).get();

        assertEquals(100, ops.getChurchByNeighborStreet(a, "100", "Jardim d'Abril", "D'Ávila").getId());
        // The answer is "city / church id".
        assertEquals("Santa Bárbara d'Oeste / 100", ops.getCityNameAndIdByMinistryAndNeighbor("João D'Ângelo", "Jardim d'Abril", "_cooperador"));
        assertEquals(100, ops.getChurchByStateCityNeighbor("São Paulo", "Santa Bárbara d'Oeste", "Jardim d'Abril").getId());
        // The key has the same " ; name" form as the neighbourhood list keys.
        assertEquals(100, ops.getCongregacaoPorCidadeEBairro(a, "100", "Jardim d'Abril ; João D'Ângelo", false).getId());
    }

    @Test
    public void statisticsCountChurchesPerCountryStateAndCity() {
        List<State> countries = ops.getStatistics(false, "");
        assertEquals("Brasil", countries.get(0).getName());
        assertEquals(18, countries.get(0).getCount());
        assertEquals(2, countries.get(1).getCount());
        // The text narrows the result by part of the name, ignoring case.
        assertEquals(1, ops.getStatistics(true, "para").size());

        List<State> states = ops.getStatisticsStates("Brasil", false, "");
        assertEquals(Arrays.asList("São Paulo", "Paraná", "Minas Gerais"),
                Arrays.asList(states.get(0).getName(), states.get(1).getName(), states.get(2).getName()));
        assertEquals(10, states.get(0).getCount());
        assertEquals(2, ops.getStatisticsStates("Paraguai", true, "").size());

        List<State> cities = ops.getStatisticsCities("São Paulo", true, "");
        assertEquals("Campinas", cities.get(0).getName());
        assertEquals(3, cities.get(0).getCount());
        // The id of a city row is the city id.
        assertEquals(2, cities.get(0).getId());
        assertEquals(5, cities.get(2).getCount());
        assertEquals(1, ops.getStatisticsCities("Paraná", true, "foz").size());
    }
}
