/*
 * Activity that lists the churches of one city, or those within a chosen radius of a point, on a
 * list tab and a map tab. Intent extras are read first to pick the mode, city and title. The
 * church lookups then fill the name-to-id map for the list and three category maps used later for
 * marker colours. Selecting the map tab checks location permission, merges the categories into
 * churches and asks the map fragment for its map, whose callback draws the markers. Taps on a list
 * row or a marker's info window open that church through genericController, and the shared session
 * flags steer both the filters and the tab shown on start.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.AdapterListChurches;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.GpsObject;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChurchesController extends AppCompatActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnInfoWindowClickListener {

    private SessionApplication sessionApp;
    private CongregacaoOperations congregacaoOperations;
    private AdapterListChurches adapterListChurches;
    private GoogleMap mMap;

    private String churchName;
    private String idEstado;
    private String cityName;
    private String cityId;

    private LinearLayout linearList;
    private LinearLayout linearMap;

    private ListView listView;

    private CharSequence mTitle;

    private ProgressDialog dialog;

    private InterstitialAd interstitial;

    /**
     * Display name to church id, as loaded for the list; the values are the ids passed to
     * allByIds, and keys holding "|" are "neighbor | street" entries.
     */
    private Map<String, String> igrejasDic;

    /**
     * Results of the same lookup run with neither category flag forced, with the central flag
     * forced on, and with the cult-today flag forced on; they stay null when igrejasDic is empty.
     */
    private Map<String, String> standard;
    private Map<String, String> central;
    private Map<String, String> withCult;

    private TabLayout tabLayout;
    /**
     * Merged, de-duplicated churches with usable coordinates, built by openMaps and read by
     * onMapReady.
     */
    private List<GpsObject> churches;
    /**
     * Centre point for radius mode, read from the intent; left at 0 in city mode.
     */
    private double mapRouteLongitude = 0;
    private double mapRouteLatitude = 0;

    private GenericController genericController;
    /**
     * -1 marks city mode; a value of 0 or more marks radius mode and indexes the distance labels
     * in setupClassVariables.
     */
    private int radius = -1;

    private Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_churches);
        sessionApp = (SessionApplication) getApplicationContext();

        congregacaoOperations = new CongregacaoOperations(sessionApp);
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);

        linearList = findViewById(R.id.list_layout);
        linearMap = findViewById(R.id.linear_map);
        tabLayout = findViewById(R.id.tabs);

        // The filter label is shown only when filters exist and the session has not asked to skip
        // them.
        if (!sessionApp.getSearchCriteriaLabel().isEmpty() && !sessionApp.isSkipCriterias()) {
            View view = findViewById(R.id.separator);
            TextView searchCriterias = findViewById(R.id.criterias);
            searchCriterias.setText("* Filtros: " + sessionApp.getSearchCriteriaLabel());
            searchCriterias.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }

        // setupClassVariables may call finish() when the city cannot be resolved, so the rest of
        // the setup is skipped in that case.
        setupClassVariables();
        if (isFinishing()) {
            return;
        }
        // This must run before the tab selection below, because it registers the tab listener that
        // opens the map.
        setupComponents();

        if (sessionApp.isOpenMap()) {
            // The flag is cleared before use so the map tab is forced only once; selecting tab 1
            // fires the listener and goes through the permission check in prepareOpenMaps.
            sessionApp.setOpenMap(false);

            tabLayout.selectTab(tabLayout.getTabAt(1));
        }
    }

    private void openMaps() {
        // Nothing is drawn and the map is never requested when the list lookup found no churches.
        if (!igrejasDic.isEmpty()) {
            List<GpsObject> gpsCoordinate = new ArrayList<>();

            // With a session filter active, every church in igrejasDic already matches it, so each
            // one takes both flags straight from the session. Entries with a latitude of 0 are
            // dropped because they have no usable position.
            if (sessionApp.isOnlyCentral() || sessionApp.isWithCultToday()) {
                List<GpsObject> gpsObjects = congregacaoOperations.allByIds(new ArrayList<>(igrejasDic.values()));

                for (GpsObject gps : gpsObjects) {
                    if (gps.getMapRouteLat() != 0) {

                        gps.setCentral(sessionApp.isOnlyCentral());
                        gps.setWithCultToday(sessionApp.isWithCultToday());

                        gpsCoordinate.add(gps);
                    }
                }
            } else {
                // Order matters: a church found in several categories keeps the flags of the first
                // list that added it, so central wins over cult-today, which wins over standard.
                incrementMapsHash(gpsCoordinate, congregacaoOperations.allByIds(new ArrayList<>(central.values())), true, false);
                incrementMapsHash(gpsCoordinate, congregacaoOperations.allByIds(new ArrayList<>(withCult.values())), false, true);
                incrementMapsHash(gpsCoordinate, congregacaoOperations.allByIds(new ArrayList<>(standard.values())), false, false);
            }

            churches = gpsCoordinate;
            // The map tab badge counts only churches that have coordinates, so it can be lower
            // than the list tab badge.
            tabLayout.getTabAt(1).getOrCreateBadge().setNumber(churches.size());

            if (churches.size() == 0) {
                util.alertbox("Nenhuma igreja localizada no mapa :(", "Ajude-nos com essa cidade informando os endereços das igrejas com mais clareza e mais informações.<br><br> Para atualizar uma igreja clique na opção 'Editar' ao abrir qualquer igreja!");
            }

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            // Drawing waits for onMapReady, which reads the churches list set just above.
            mapFragment.getMapAsync(this);
        }
    }

    /**
     * Appends to gpsCoordinate the entries of gpsObjects that have a non-zero latitude and a
     * neighbor name not already present, tagging each with the given category flags. The list is
     * changed in place.
     */
    private void incrementMapsHash(List<GpsObject> gpsCoordinate, List<GpsObject> gpsObjects, boolean central, boolean withCult) {
        if (gpsObjects.isEmpty()) {
            return;
        }

        boolean found;

        // While the list is still empty there is nothing to compare against, so only the
        // zero-latitude check applies; duplicates inside this first batch are not removed.
        if (gpsCoordinate.isEmpty()) {
            for (GpsObject gps : gpsObjects) {
                if (gps.getMapRouteLat() != 0) {

                    gps.setCentral(central);
                    gps.setWithCultToday(withCult);

                    gpsCoordinate.add(gps);
                }
            }
        } else {
            for (GpsObject gps : gpsObjects) {
                found = false;

                for (GpsObject saved : gpsCoordinate) {
                    // The zero-latitude test sits inside the loop, so it only rejects an entry
                    // while gpsCoordinate is non-empty. Example: if "Centro" was added as central,
                    // a later "Centro" from the cult-today list is skipped and its marker stays
                    // green.
                    if (saved.getNeighbor().equals(gps.getNeighbor()) || gps.getMapRouteLat() == 0) {
                        found = true;
                        break;
                    }
                }

                if (!found) {

                    gps.setCentral(central);
                    gps.setWithCultToday(withCult);

                    gpsCoordinate.add(gps);
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Without either location permission the method returns before adding markers, so the map
        // stays blank.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        LatLng currentPosition = null;

        for (GpsObject gps : churches) {
            try {
                // currentPosition is updated before the marker is built, so after the loop it
                // holds the last church tried, even one whose marker failed.
                currentPosition = new LatLng(gps.getMapRouteLat(), gps.getMapRouteLong());

                // The marker title is the neighbor name, which onInfoWindowClick later passes on
                // as the church name.
                MarkerOptions markerOptions = new MarkerOptions().position(currentPosition).title(gps.getNeighbor());

                // Central takes priority over cult-today; a church with neither flag keeps the
                // default red marker, which matches the legend in dialogOpenMaps.
                if (gps.isCentral()) {
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));
                } else if (gps.isWithCultToday()) {
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE));
                }

                mMap.addMarker(markerOptions);
            } catch (Exception e) {
                System.out.println(e);
            }
        }

        if (currentPosition != null) {
            mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));
        }

        mMap.setMyLocationEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnInfoWindowClickListener(this);

        // The zoom is applied after the move, so the camera ends centred on the last church at
        // zoom level 12.
        mMap.moveCamera(CameraUpdateFactory.zoomTo(12));
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        util.simpleProgressDialog();

        // The marker title serves as the church name, the same way the list passes the row text
        // when no "|" is present.
        genericController.navigateToAddress(cityId, marker.getTitle(), cityName, false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default behaviour of centring on the marker and showing
        // its info window, which the user then taps.
        return false;
    }

    private void dialogOpenMaps() {
        util.alertbox("Marcadores e Informações:", "Cores:<br>-<span style=\"color:blue;\"> Azul</span>: Com culto hoje;<br>-<span style=\"color:red;\"> Vermelho</span>: Sem culto hoje;<br>-<span style=\"color:green;\"> Verde</span>: Central;<br><br>* Clique no marcador para ver o nome da igreja;<br>  => Então clique no nome da igreja para abri-la;<br><br>* As igrejas são exibidas no mapa quando estão com coordenadas, ao menos, moderadamente seguras. E a definição das coordenadas depende do cadastro correto e amplo do endereço da localidade<br><br>");
    }

    @Override
    public void onStart() {
        super.onStart();

        dialog = new ProgressDialog(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // mTitle was computed in onCreate, which runs before onStart.
        getSupportActionBar().setTitle(mTitle);

        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    private void setupClassVariables() {
        Intent i = getIntent();

        cityName = i.getStringExtra("cityName");

        // The presence of a "radius" extra selects radius mode; otherwise the city is taken from
        // the state id and either a city id or a city name.
        if (i.hasExtra("radius")) {
            cityId = i.getStringExtra("cityId");
            radius = i.getIntExtra("radius", 0);
            mapRouteLatitude = i.getDoubleExtra("mapRouteLatitude", 0);
            mapRouteLongitude = i.getDoubleExtra("mapRouteLongitude", 0);

            // Define no titulo da pagina o texto informando a cidade
            CharSequence[] radiusDistances = new CharSequence[]{"1km", "2km", "5km", "10km", "15km", "20km", "50km", "100km"};
            // radius indexes radiusDistances, so it must be 0 to 7. Example: radius 3 and city
            // "Campinas" give the title "10km - Campinas".
            mTitle = radiusDistances[radius] + " - " + cityName;
            // In radius mode the state id is not passed in and is looked up from the city id.
            idEstado = new CidadeOperations(sessionApp).getEstadoIdPorIdCidade(cityId);
        } else {

            // Obtem id do estado e da cidade
            idEstado = i.getStringExtra("idEstado");

            if (i.hasExtra("cityId")) {
                // In city mode the id arrives as an int extra and is kept as a string like the
                // radius-mode id; a missing value would read as 0.
                cityId = String.valueOf(i.getIntExtra("cityId", 0));
            } else {
                try {
                    // Retorna id da cidade de acordo com o nome e id do estado
                    cityId = new CidadeOperations(sessionApp).getCidadePorNome(cityName, idEstado);
                } catch (Exception ex) {
                    util.messageCenter("Não foi possível abrir esta cidade corretamente. Por favor envie um email para o administrador com o nome desta cidade informando o erro.", Toast.LENGTH_LONG);

                    // finish() only schedules the close, so onCreate checks isFinishing() after
                    // this returns.
                    this.finish();
                }
            }

            mTitle = cityName;
        }
    }


    private void setupComponents() {
        try {

            listView = findViewById(R.id.listView);

            // Any exception while loading or listing churches is caught below and shown as the
            // update dialog, and the click listeners are then not registered.
            displayListViewOfChurches();

            buildOnClickListener();
        } catch (Exception ex) {
            messageRequestFail();
        }
    }

    private void displayListViewOfChurches() {
        // Same mode test as in getChurchesCalendar, so the list and the category maps come from
        // the same query.
        if (radius >= 0) {
            igrejasDic = congregacaoOperations.getCongregacoesLocais(mapRouteLatitude, mapRouteLongitude, radius, cityId);
        } else {
            igrejasDic = congregacaoOperations.getAllCongregacoesAsDic(cityId, idEstado);
        }

        if (igrejasDic.isEmpty()) {
            util.snackBar(listView, "Nenhuma igreja encontrada. Atualize os filtros...");
        } else {
            // Category maps are loaded only when the list is non-empty, which is the same
            // condition openMaps checks before reading them.
            getChurchesCalendar();

            tabLayout.getTabAt(0).getOrCreateBadge().setNumber(igrejasDic.size());

            // Sorting by key puts the list in alphabetical order by display name; only the keys
            // are shown.
            igrejasDic = Util.sortThisByKey(igrejasDic);

            List<String> igrejaSortedList = new ArrayList<String>();

            for (Map.Entry<String, String> entry : igrejasDic.entrySet()) {
                igrejaSortedList.add(entry.getKey());
            }

            adapterListChurches = new AdapterListChurches(this, (ArrayList<String>) igrejaSortedList);

            listView.setAdapter(adapterListChurches);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setTextFilterEnabled(true);
        }
    }

    /**
     * For each category the session flag is saved, forced to true for the single lookup, then
     * restored, so the user's filter settings are the same after the call. standard is loaded with
     * the flags as the user left them.
     */
    private void getChurchesCalendar() {
        if (radius >= 0) {
            boolean onlyCentral = sessionApp.isOnlyCentral();
            sessionApp.setOnlyCentral(true);
            central = congregacaoOperations.getCongregacoesLocais(mapRouteLatitude, mapRouteLongitude, radius, cityId);
            sessionApp.setOnlyCentral(onlyCentral);

            boolean withCultToday = sessionApp.isWithCultToday();
            sessionApp.setWithCultToday(true);
            withCult = congregacaoOperations.getCongregacoesLocais(mapRouteLatitude, mapRouteLongitude, radius, cityId);
            sessionApp.setWithCultToday(withCultToday);

            standard = congregacaoOperations.getCongregacoesLocais(mapRouteLatitude, mapRouteLongitude, radius, cityId);
        } else {
            boolean onlyCentral = sessionApp.isOnlyCentral();
            sessionApp.setOnlyCentral(true);
            central = congregacaoOperations.getAllCongregacoesAsDic(cityId, idEstado);
            sessionApp.setOnlyCentral(onlyCentral);

            boolean withCultToday = sessionApp.isWithCultToday();
            sessionApp.setWithCultToday(true);
            withCult = congregacaoOperations.getAllCongregacoesAsDic(cityId, idEstado);
            sessionApp.setWithCultToday(withCultToday);

            standard = congregacaoOperations.getAllCongregacoesAsDic(cityId, idEstado);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The ad is requested on every resume; when the callback reports true, the list gets a
        // bottom margin of 15.
        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {
            @Override
            public void processFinish(boolean output) {
                if (output) {
                    genericController.setTableMarginBottom(listView, 15);
                }
            }
        });
    }

    private void buildOnClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                util.simpleProgressDialog();

                // Kept in a field because the dialog's button handler reads it later, after this
                // method has returned.
                churchName = listView.getItemAtPosition(position).toString();

                sessionApp.setMenuPosition(0);

                // Rows holding "|" are shown as "neighbor | street", and a warning about possible
                // duplicates comes before the church is opened by neighbor and street.
                if (churchName.contains("|")) {

                    new MaterialAlertDialogBuilder(ChurchesController.this)
                            .setTitle("Atenção!")
                            .setMessage("Se esta igreja estiver duplicada envie uma solicitação de remoção para nós: \n\nAo abrir o endereço clique em 'Editar' e no ícone de lixeira para solicitar uma remoção.\n\n Deus abençoe! :)")
                            .setPositiveButton("ok, continuar", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Entry is formatted as "neighbor | street"
                                    String[] keys = churchName.split("\\|");
                                    String neighbor = keys[0].trim();
                                    String street = keys[1].trim();

                                    Congregacao congregacao = congregacaoOperations.getChurchByNeighborStreet(ChurchesController.this, cityId, neighbor, street);

                                    if (congregacao != null) {
                                        genericController.openAddressById(congregacao.getId(), cityName);
                                    } else {
                                        util.snackBar(listView, "Não foi possível abrir esta igreja. Já fomos informados e estamos trabalhando no problema. Obrigado!");
                                    }
                                }
                            }).show();
                } else {
                    genericController.navigateToAddress(cityId, churchName, cityName, false);
                }
            }
        });

        tabLayout.addOnTabSelectedListener(
                new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        // Tab 0 is the list and tab 1 the map; the map is rebuilt each time tab 1
                        // is selected.
                        if (tab.getPosition() == 0) {
                            linearList.setVisibility(View.VISIBLE);
                            linearMap.setVisibility(View.GONE);
                        } else {
                            linearList.setVisibility(View.GONE);
                            linearMap.setVisibility(View.VISIBLE);

                            prepareOpenMaps();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }
                }
        );
    }

    private void prepareOpenMaps() {
        try {
            // Runtime permission requests only exist from Android 6.0 (API 23), so older versions
            // open the map directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Asking user for permission ACCESS_FINE_LOCATION
                int PERMISSION_ACCESS_FINE_LOCATION = 1;

                if (util.hasLocationPermission(getApplicationContext())) {
                    openMaps();
                } else {
                    // The request code 1 must match the value checked in
                    // onRequestPermissionsResult, which then opens the map once access is granted.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_ACCESS_FINE_LOCATION);
                }
            } else {
                openMaps();
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    private void messageRequestFail() {
        new MaterialAlertDialogBuilder(this)
                .setTitle("Atenção! Não foi possível listar as igrejas no momento!")
                .setMessage(Html.fromHtml("- Verifique se você está com a última versão do Relatório CCB na PlayStore;<br><br>"))
                .setNegativeButton("Ok, depois", null)
                .setPositiveButton("Verifica atualização", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                util.downloadApp("com.example.app");
                            }
                        }
                ).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than info, including the up arrow enabled in onStart, closes the
        // activity.
        if (item.getItemId() == R.id.info) {
            dialogOpenMaps();
        } else {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.church, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1) {
            // Only the first result, fine location, is checked; a denial or an empty result (a
            // cancelled request) shows the message and leaves the map empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openMaps();
            } else {
                util.snackBar(listView, "Necessário permissão GPS para abrir o MAPA");
            }
        }
    }
}
