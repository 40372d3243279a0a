package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.SessionApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

// monta as consultas de proximidade e os critérios de busca (dias, turnos, central)
public class GenericOperations {

    // raios em km, na ordem do diálogo: 1km 2km 5km 10km 15km 20km 50km 100km
    private static final int[] RADIUS_KM = {1, 2, 5, 10, 15, 20, 50, 100};

    // km por grau de latitude
    private static final double KM_PER_DEGREE = 111.32;

    // dias nos códigos de culto (DM 2N SN ...): índice 0 = domingo ... 6 = sábado
    private static final String[] DAYS = {"D", "2", "3", "4", "5", "6", "S"};

    // turnos: manhã, tarde, noite
    private static final String[] SHIFTS = {"M", "T", "N"};

    public GenericOperations() {
    }

    /**
     * radius is an index into RADIUS_KM, not a distance in km; outside 0..7 it throws. latitude is
     * unboxed for the cosine, so null throws.
     */
    public String buildQueryCitiesProximities(int radius, Double latitude, Double longitude, List<String> citiesId, SessionApplication sessionApp) {
        return "select distinct cidades._nome, cidades._id from congregacoes " +
                "join cidades on congregacoes._cidade_id = cidades._id " +
                "where " + inRadius(radius, latitude, longitude) + criterias(sessionApp) +
                " order by cidades._nome";
    }

    public String buildQueryLocalCongregation(int radius, Double latitude, Double longitude, String cityId, SessionApplication sessionApp) {
        return "select _id, _cidade_id, _bairro, _cooperador, _endereco from congregacoes " +
                "where " + inRadius(radius, latitude, longitude) + onlyCity(cityId) + criterias(sessionApp) +
                " order by _bairro";
    }

    // a mais próxima com culto hoje
    public String buildQueryNearstCongregation(int radius, Double latitude, Double longitude, String cityId) {
        // Sorted by the same squared distance the radius filter uses. limit 1 keeps the closest
        // church that has a cult today in any shift.
        return "select _id, _cidade_id, _bairro, _endereco, _numero from congregacoes " +
                "where " + inRadius(radius, latitude, longitude) + onlyCity(cityId) +
                " and " + cultsLike(Arrays.asList(today()), SHIFTS) +
                " order by " + distance(latitude, longitude) + " limit 1";
    }

    /**
     * Empty when the cult-today filter is off and every day is selected. When both clauses apply
     * they are joined with AND.
     */
    public String buildCriteriasForDaysOfWeek(SessionApplication sessionApp) {
        String criterias = "";

        if (sessionApp.isWithCultToday()) {
            criterias += " and " + cultsLike(Arrays.asList(today()), SHIFTS);
        }

        if (!sessionApp.allDaysOfWeekSelected()) {
            criterias += " and " + cultsLike(selectedDays(sessionApp), SHIFTS);
        }

        return criterias;
    }

    // turnos combinados com os dias já escolhidos (ou com todos, se não houver critério de dias)
    public String buildCriteriaForDayShift(SessionApplication sessionApp, String criteriasDays) {
        if (!sessionApp.needsToIncludeShift()) {
            return "";
        }

        // An empty day criterion means every day. Otherwise selectedDays is used, which also
        // returns every day when all of them are ticked.
        List<String> days = criteriasDays.isEmpty() ? Arrays.asList(DAYS) : selectedDays(sessionApp);

        // With cult today on, only today's code is paired with the shifts. On a Monday with only
        // night ticked this gives "2N".
        if (sessionApp.isWithCultToday() && days.contains(today())) {
            days = Arrays.asList(today());
        }

        List<String> shifts = new ArrayList<>();
        // dayShift is read in SHIFTS order and needs at least three entries.
        boolean[] dayShift = sessionApp.getDayShift();

        for (int i = 0; i < SHIFTS.length; i++) {
            if (dayShift[i]) {
                shifts.add(SHIFTS[i]);
            }
        }

        // No shift ticked gives " and 0", which matches no row.
        return " and " + cultsLike(days, shifts.toArray(new String[0]));
    }

    // o bairro pode vir da lista como "Bairro ; Cooperador" (ou "Bairro;Cooperador") ou "Bairro | Endereço"
    // os valores do bairro vão em args, na ordem dos "?" da consulta
    public String buildQueryCityAndNeighborhood(String bairro, String cityId, SessionApplication sessionApp, List<String> args) {
        String query = "select * from congregacoes where _cidade_id = '" + cityId + "'";

        if (bairro.contains(";")) {
            // Limit -1 keeps a trailing empty part, so "Centro;" gives an empty cooperador instead
            // of a one-element array. ";" is tested first, so a value holding both marks takes
            // this form.
            String[] keys = bairro.split(";", -1);
            query += " and _bairro = ? and _cooperador = ?";
            args.addAll(Arrays.asList(keys[0].trim(), keys[1].trim()));
        } else if (bairro.contains("|")) {
            // split takes a regex, so the bar is escaped. Unescaped, it would split between every
            // character.
            String[] keys = bairro.split("\\|");
            query += " and _bairro = ? and _endereco = ?";
            args.addAll(Arrays.asList(keys[0].trim(), keys[1].trim()));
        } else {
            query += " and _bairro = ?";
            // Unlike the split forms, the plain value is passed untrimmed.
            args.add(bairro);
        }

        // The caller's list is appended to, so any values already in it must match earlier "?"
        // marks.
        return query + criterias(sessionApp) + " order by _bairro";
    }

    private String criterias(SessionApplication sessionApp) {
        // Days are built first because the shift clause checks whether the day clause came out
        // empty.
        String criteriasDays = buildCriteriasForDaysOfWeek(sessionApp);

        String query = criteriasDays + buildCriteriaForDayShift(sessionApp, criteriasDays);

        if (sessionApp.isOnlyCentral()) {
            query += " and _central = 't' ";
        }

        return query;
    }

    private String onlyCity(String cityId) {
        return (cityId == null || cityId.isEmpty()) ? "" : " and _cidade_id = " + cityId;
    }

    // distância ao quadrado, em graus de latitude (a longitude encolhe com o cosseno da latitude)
    private String distance(Double latitude, Double longitude) {
        // At latitude -23.5, cos² ≈ 0.84, so a degree of longitude counts like about 0.92 degree
        // of latitude (about 102 km). Comparing squares avoids a square root in SQL.
        double cos = Math.cos(Math.toRadians(latitude));

        return "((latitude - (" + latitude + ")) * (latitude - (" + latitude + ")) + " +
                "(longitude - (" + longitude + ")) * (longitude - (" + longitude + ")) * " + (cos * cos) + ")";
    }

    private String inRadius(int radius, Double latitude, Double longitude) {
        // Index 3 is 10 km: 10 / 111.32 ≈ 0.0898 degree, compared squared as ≈ 0.00807.
        double degrees = RADIUS_KM[radius] / KM_PER_DEGREE;

        return distance(latitude, longitude) + " <= " + (degrees * degrees);
    }

    private String today() {
        // DAY_OF_WEEK runs from SUNDAY=1 to SATURDAY=7, so subtracting SUNDAY maps it onto DAYS
        // 0..6. The device clock and time zone decide what "today" is.
        return DAYS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
    }

    private List<String> selectedDays(SessionApplication sessionApp) {
        List<String> days = new ArrayList<>();
        boolean[] daysOfWeek = sessionApp.getDaysOfWeek();

        for (int i = 0; i < DAYS.length; i++) {
            // With all days selected the flags are ignored and every code is kept. daysOfWeek
            // needs seven entries.
            if (daysOfWeek[i] || sessionApp.allDaysOfWeekSelected()) {
                days.add(DAYS[i]);
            }
        }

        return days;
    }

    // algum dos códigos dia + turno aparece nos cultos
    private String cultsLike(List<String> days, String[] shifts) {
        List<String> conditions = new ArrayList<>();

        for (String day : days) {
            for (String shift : shifts) {
                // This is a substring match: "5N" matches a _cultos value such as "DM 5N".
                conditions.add("_cultos like '%" + day + shift + "%'");
            }
        }

        // An empty list would give "()", which is invalid SQL. "0" is false in SQLite, so the
        // clause matches nothing.
        return conditions.isEmpty() ? "0" : "(" + String.join(" or ", conditions) + ")";
    }
}
