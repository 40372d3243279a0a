/*
 * Resolves a city or nearby churches from the device position, from the last stored coordinates
 * when offline, or from spoken or typed city names, and then either opens another screen or fills
 * the supplied ListView and reports the city name through an AsyncResponseString. A null callback
 * always means "navigate to a screen", and a non-null callback always means "fill the list here".
 * Each lookup first assigns igrejasDic and then calls displayListViewOfChurches, which reads that
 * shared map. The class also writes counters into the navigation drawer. It runs a sequence of
 * promotional dialogs driven by a message id that is kept in both the session and a stored
 * setting.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.AdvancedSearchResultController;
import obtalio.github.relatorioccb.ChurchesController;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.adapter.AdapterListChurches;
import obtalio.github.relatorioccb.adapter.DrawerItemClickListener;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.interfaces.AsyncResponseGpsObject;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.model.Address;
import obtalio.github.relatorioccb.operation.AddressOperation;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.GpsObject;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Geolocalization;
import obtalio.github.relatorioccb.utils.ObjectDrawerItem;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.jaredrummler.materialspinner.MaterialSpinner;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class EstadoService extends Activity {

    /**
     * Replaced on every successful displayListViewOfChurches call and built only from the keys of
     * igrejasDic.
     */
    private AdapterListChurches adapterListChurches;
    private ListView listView;
    private Util util;
    /**
     * Serves as the Context for every dialog, intent, inflater, adapter and Util created here.
     */
    private Activity classActivity;
    private SessionApplication sessionApp;
    private GenericController genericController;
    private Geolocalization geoLocalization;
    private CongregacaoOperations congregacaoOperations;
    private CidadeOperations cityOperations;
    /**
     * Shared hand-off between the lookup paths and displayListViewOfChurches, so every caller
     * assigns it just before that call; only its keys reach the list.
     */
    private Map<String, String> igrejasDic;
    private int radius = 0;
    /**
     * Starts empty, so centralMessage takes the no-validation path until setAvailableAppsIds
     * supplies a non-empty list.
     */
    private List<Integer> availableAppsIds = new ArrayList<>();

    /**
     * Only stores the collaborators; the Util helper is built here from the same activity used for
     * dialogs.
     */
    public EstadoService(SessionApplication sessionApp, Activity classActivity,
                         CongregacaoOperations congregacaoOperations, GenericController genericController, CidadeOperations cityOperations,
                         Geolocalization geoLocalization, ListView listView) {
        this.sessionApp = sessionApp;
        this.classActivity = classActivity;
        this.congregacaoOperations = congregacaoOperations;
        this.genericController = genericController;
        this.cityOperations = cityOperations;
        this.geoLocalization = geoLocalization;
        this.listView = listView;

        util = new Util(classActivity);
    }

    /**
     * With a connection, the position comes from geoLocalization. Without one, the last saved
     * coordinates are used after a confirmation dialog. A null asyncResponse opens
     * ChurchesController, while a non-null one loads the nearby churches into listView.
     */
    public void openProximities(final AsyncResponseString asyncResponse) {
        try {
            if (util.connectedToInternet()) {
                geoLocalization.menuButtonFindProximities(new AsyncResponseGpsObject() {
                    @Override
                    public void processFinish(GpsObject gpsObject) {
                                // A null GpsObject is dropped silently: no message is shown and
                                // asyncResponse is never called.
                                if (gpsObject != null) {
                                    if (asyncResponse == null) {
                                        proximityOpenChurches(gpsObject);
                                    } else {
                                        // The map must be filled before displayListViewOfChurches
                                        // runs, because that method reads the field rather than a
                                        // parameter.
                                        igrejasDic = congregacaoOperations.getCongregacoesLocais(gpsObject.getMapRouteLat(), gpsObject.getMapRouteLong(),
                                                gpsObject.getRadius(), gpsObject.getCityId());
                                        displayListViewOfChurches(asyncResponse, gpsObject.getCityId(), gpsObject.getCityName());
                                    }
                                }
                    }
                });
            } else {
                //se nao tiver internet... verificar pela ultima localizacao gravada
                String lastCoordinates = new SettingOperations().getCoordinates(classActivity, sessionApp);
                // An empty stored value means no position was ever saved, so only a snackbar
                // appears and the callback is not invoked.
                if (lastCoordinates.isEmpty()) {
                    util.snackBar(listView, "Falha! Conecte-se a internet e tente novamente em instante...");
                } else {
                    getProximitiesByLastLocation(lastCoordinates, asyncResponse);
                }
            }
        } catch (Exception e) {
            // The caller is told about the failure with null so it can stop waiting; this covers
            // exceptions thrown before this method returns.
            if (asyncResponse != null) {
                asyncResponse.processFinish(null);
            }
            util.snackBar(listView, "Falha ao pesquisar por proximidades");
        }
    }

    /**
     * Same online/offline split as openProximities, but for the whole current city. The catch here
     * shows a message and does not notify asyncResponse.
     */
    public void openLocalCity(AsyncResponseString asyncResponse) {
        try {
            if (util.connectedToInternet()) {
                trackLocalCityResult(asyncResponse);
            } else {
                //se nao tiver internet... verificar pela ultima localizacao gravada
                String lastCoordinates = new SettingOperations().getCoordinates(classActivity, sessionApp);
                if (lastCoordinates.isEmpty()) {
                    util.snackBar(listView, "Falha! Conecte-se a internet e tente novamente em instante...");
                } else {
                    getLocalCityByLastLocation(lastCoordinates, asyncResponse);
                }
            }
        } catch (Exception e) {
            util.snackBar(listView, "Não foi possível identificar sua posição no momento, tente reiniciar seu dispositivo.");
        }
    }

    /**
     * identifyLocalCity yields a pair, with the state id at index 0 and the city name at index 1.
     * The city id is looked up by name within that state. Without a callback it navigates by state
     * and name; otherwise it loads every congregation of the city into the list.
     */
    public void trackLocalCityResult(AsyncResponseString asyncResponse) {
        String[] trackResult = geoLocalization.identifyLocalCity();
        String stateId = trackResult[0];
        String cityName = trackResult[1];
        // The position is usable only when a state id was resolved; otherwise the failure goes to
        // the snackbar or to the callback as an empty city name.
        if (trackResult.length > 0 && stateId != null) {
            String cityId = cityOperations.getCidadePorNome(cityName, stateId);
            if (asyncResponse == null) {
                genericController.navigateToChurches(trackResult[0], trackResult[1], 0);
            } else {
                //open listview of churches
                igrejasDic = congregacaoOperations.getAllCongregacoesAsDic(cityId, stateId);
                displayListViewOfChurches(asyncResponse, cityId, cityName);
            }
        } else {
            if (asyncResponse == null) {
                util.snackBar(listView, "Não foi possível abrir o mapa no momento");
            } else {
                asyncResponse.processFinish("");
            }
        }
    }

    //LISTVIEW IGREJAS
    private void displayListViewOfChurches(final AsyncResponseString asyncResponse, final String cityId, final String cityName) {
        // When nothing is found, only a snackbar appears: listView keeps its previous adapter and
        // asyncResponse is not called.
        if (igrejasDic.isEmpty()) {
            util.snackBar(listView, "Nenhuma igreja encontrada. Atualize os filtros...");
        } else {
            // Reordered through Util.sortThisByKey, so the rows follow the iteration order of the
            // returned map.
            igrejasDic = Util.sortThisByKey(igrejasDic);
            //ARRAY AUXILIAR
            List<String> arrayIgrejas = new ArrayList<>();
            // Only the keys become rows, so each row's text is the name that is later passed to
            // navigateToAddress.
            for (Map.Entry entry : igrejasDic.entrySet()) {
                arrayIgrejas.add((String) entry.getKey());
            }
            // The cast holds because arrayIgrejas is created as an ArrayList just above.
            adapterListChurches = new AdapterListChurches(classActivity, (ArrayList<String>) arrayIgrejas);
            listView.setAdapter(adapterListChurches);
            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            listView.setTextFilterEnabled(true);
            // Called after the adapter is attached, so the caller can update its title with
            // cityName once the rows exist.
            asyncResponse.processFinish(cityName);

            //ON CLICK: ABRIR ADDRESS
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Shows a progress dialog before navigating, which marks the move to the
                    // address screen.
                    util.simpleProgressDialog();
                    // The clicked name is read back from the adapter at that position and used as
                    // the congregation key.
                    String congregacaoName = listView.getItemAtPosition(position).toString();
                    // Resets the stored menu position to 0 before the address screen opens.
                    sessionApp.setMenuPosition(0);
                    genericController.navigateToAddress(cityId, congregacaoName, cityName, false);
                }
            });

        }
    }

    /**
     * coordenates must be two comma-separated decimals. For example, "-23.5, -46.6" gives latitude
     * -23.5 and longitude -46.6 after trim. The parse runs inside the click handler, so
     * openLocalCity's try block does not cover it.
     */
    private void getLocalCityByLastLocation(final String coordenates, final AsyncResponseString asyncResponse) {
        // Not cancelable, so the user must press one of the two buttons, and both of them answer a
        // non-null callback.
        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Sem conexão com a internet")
                .setMessage("Abrir a cidade atual pela última localização?").setCancelable(false)
                .setPositiveButton("Sim, continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        double latitude = Double.parseDouble(coordenates.split(",")[0].trim());
                        double longitude = Double.parseDouble(coordenates.split(",")[1].trim());
                        // The coordinate resolves to a city id, and the city's name and state id
                        // are then derived from that id.
                        String cidadeId = congregacaoOperations.getCidadeIdPelaCoordenada(latitude, longitude);
                        String cidadeName = cityOperations.getCidadeNomePorId(cidadeId);
                        String estadoId = cityOperations.getEstadoIdPorIdCidade(cidadeId);
                        if (asyncResponse == null) {
                            genericController.navigateToChurches(estadoId, cidadeName, 0);
                        } else {
                            //get All Igrejas and open listview
                            igrejasDic = congregacaoOperations.getAllCongregacoesAsDic(cidadeId, estadoId);
                            displayListViewOfChurches(asyncResponse, cidadeId, cidadeName);
                        }

                    }
                }).setNeutralButton("Não, cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Declining gives the same outcome as a failed online lookup: a snackbar, or an
                // empty city name sent to the callback.
                if (asyncResponse == null) {
                    util.snackBar(listView, "Não foi possível abrir o mapa no momento");
                } else {
                    asyncResponse.processFinish("");
                }
            }
        }).show();

    }

    /**
     * Offline counterpart of the proximity search. Unlike getLocalCityByLastLocation, its cancel
     * button has no listener, so cancelling only closes the dialog and asyncResponse is never
     * answered.
     */
    private void getProximitiesByLastLocation(final String coordenates, final AsyncResponseString asyncResponse) {
        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Sem conexão com a internet")
                .setMessage("Procurar igrejas proximas pela sua última localização?").setCancelable(false)
                .setPositiveButton("Sim, continuar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // dialogProximities turns the stored coordinates into a GpsObject, which
                        // then follows the same two branches as the online path.
                        geoLocalization.dialogProximities(coordenates, new AsyncResponseGpsObject() {
                            @Override
                            public void processFinish(GpsObject gpsObject) {
                                if (gpsObject != null) {
                                    if (asyncResponse == null) {
                                        proximityOpenChurches(gpsObject);
                                    } else {
                                        igrejasDic = congregacaoOperations.getCongregacoesLocais(gpsObject.getMapRouteLat(), gpsObject.getMapRouteLong(),
                                                gpsObject.getRadius(), gpsObject.getCityId());
                                        displayListViewOfChurches(asyncResponse, gpsObject.getCityId(), gpsObject.getCityName());
                                    }
                                }
                            }
                        });

                    }
                }).setNeutralButton("Não, cancelar", null).show();
    }

    /**
     * Copies the city and the search centre and radius from the GpsObject into extras for
     * ChurchesController.
     */
    public void proximityOpenChurches(GpsObject gpsObject) {
        Intent intent = new Intent(classActivity, ChurchesController.class);
        // FLAG_ACTIVITY_NEW_TASK lets the intent start from the stored activity reference.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("cityId", gpsObject.getCityId());
        intent.putExtra("cityName", gpsObject.getCityName());
        intent.putExtra("mapRouteLatitude", gpsObject.getMapRouteLat());
        intent.putExtra("mapRouteLongitude", gpsObject.getMapRouteLong());
        intent.putExtra("radius", gpsObject.getRadius());
        classActivity.startActivity(intent);
    }

//SETAR BOTOES VISIBILITIES
public void hideButtons(MaterialSpinner spinnerCidades, Button buttonSearch, Button buttonCancel) {
    // INVISIBLE keeps the spinner's and search button's space in the layout, while GONE removes
    // the cancel button entirely.
    spinnerCidades.setVisibility(View.INVISIBLE);
    buttonSearch.setVisibility(View.INVISIBLE);
    buttonCancel.setVisibility(View.GONE);
}

    /**
     * Items are set before index 0 is selected, so the first city appears selected whenever
     * cityNames is non-empty.
     */
    public void setFinalValuesToSpinnerCidades(MaterialSpinner spinnerCidades,List<String> cityNames) {
        spinnerCidades.setItems(cityNames);
        spinnerCidades.setVisibility(View.VISIBLE);
        spinnerCidades.setSelectedIndex(0);
    }

    //ADAPTER TO AUTOCOMPLETE
    public AutoCompleteTextView autoCompleteTextView(List<String> cityNames) {
        // The inflated layout has no parent, and only its AutoCompleteTextView is returned, so the
        // caller decides where the view goes.
        LayoutInflater inflater = (LayoutInflater) classActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.cities_auto_complete, null);
        AutoCompleteTextView autoCompleteTextView = layout.findViewById(R.id.autoCompleteTextView1);
        autoCompleteTextView.setAdapter(new ArrayAdapter<String>(classActivity, android.R.layout.simple_list_item_1, cityNames));
        // A threshold of 1 shows suggestions after the first typed character.
        autoCompleteTextView.setThreshold(1);
        autoCompleteTextView.setTextColor(Color.RED);
        return autoCompleteTextView;
    }

    //ABRIR BUSCA POR BAIRRO OU CHURCHES DA CIDADE DE ACORDO COM A RESPOSTA DO USUARIO
    public void askCityNeighbor(final Intent data) {
        // Uses only the first speech result. The intent must carry a non-empty EXTRA_RESULTS list,
        // or this line throws.
        final String word = data
                .getStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS).get(0)
                .toString();

        //DETERMINAR O QUE SERA PESQUISADO
        List<String> dummyNeighborCity = new ArrayList<>();
        dummyNeighborCity.add("Bairro");
        dummyNeighborCity.add("Cidade");
        // The array order fixes the meaning of the dialog index: 0 is neighbourhood and 1 is city.
        ObjectDrawerItem[] objects = new ObjectDrawerItem[dummyNeighborCity.size()];
        objects[0] = new ObjectDrawerItem(R.drawable.ic_action_home_dark, dummyNeighborCity.get(0));
        objects[1] = new ObjectDrawerItem(R.drawable.ic_action_public, dummyNeighborCity.get(1));
        ListAdapter adapter = genericController.adapterDialog(objects);

        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Pesquisar Bairro ou Cidade?")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 0 opens a whole-word neighbourhood search for the spoken word. Any
                        // other index treats the word as a city name, with isTypedPhotoController
                        // false so failures quote the spoken text.
                        if (which == 0) {
                            //OPCAO BAIRRO
                            Intent intent = new Intent(classActivity.getApplicationContext(), AdvancedSearchResultController.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("isSearchingByNeighbor", true);
                            intent.putExtra("value", word);
                            intent.putExtra("wholeWord", true);
                            classActivity.startActivity(intent);
                        } else {
                            searchCityByUserInteraction(word, false);
                        }
                    }
                }).show();
    }

    /**
     * The name is lower-cased only for the lookup. No match shows a message that depends on
     * isTypedPhotoController. Exactly one match navigates straight to that state. Several matches
     * ask the user to pick a state.
     */
    public void searchCityByUserInteraction(String cityName, boolean isTypedPhotoController) {
        AddressOperation addressOperation = new AddressOperation(sessionApp);
        List<Address> stateIdName = addressOperation.getStateCityByCityName(cityName.toLowerCase());
        if (stateIdName.size() == 0) {
            if (isTypedPhotoController) {
                util.snackBar(listView, "Não foi possível abrir: Ao digitar a cidade selecione nas opções exibidas na listagem");
            } else {
                util.snackBar(listView, "Não foi possível encontrar a cidade pronunciada: " + cityName);
            }
        } else if (stateIdName.size() == 1) {
            // Navigation receives cityName as given, not the lower-cased form used for the search.
            genericController.navigateToChurches(String.valueOf(stateIdName.get(0).getStatedId()), cityName, 0);
        } else if (stateIdName.size() > 1) {
            //Isto é virar um MENU
            List<String> dummyListState = new ArrayList<>();
            // State labels are added in the same order as the Address list, which the picker later
            // matches by name.
            for (Address address : stateIdName) {
                dummyListState.add(address.getStateName());
            }
            //BUILDER PARA DIALOG LIST
            dialogCityNameInManyStates(dummyListState, stateIdName, cityName);
        }
    }

    //LISTA COM VARIOS ESTADOS - TEM QUE SELECIONAR 1 SÓ
    public void dialogCityNameInManyStates(List<String> dummyListState, final List<Address> stateIdName, final String cityName) {
        // The chosen label is mapped back to an Address by comparing state names. Any exception is
        // shown to the user and also sent through CcbAppsApiErrors together with the typed name
        // and the candidate list.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(classActivity, android.R.layout.select_dialog_singlechoice, dummyListState);
        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Qual o estado desta cidade?")
                .setNegativeButton("Cancelar", null)
                .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            //UMA VEZ 1 ESTADO ESCOLHIDO, PODEMOS EXIBIR AS CONGREGACOES
                            String stateName = arrayAdapter.getItem(which);
                            //VERIFICAR QUAL ENDERECO ABRIR
                            for (Address address : stateIdName) {
                                // If two addresses share a state name, the first one wins because
                                // of the break.
                                if (stateName.equals(address.getStateName())) {
                                    String estadoId = String.valueOf(address.getStatedId());
                                    genericController.navigateToChurches(estadoId, cityName, 0);
                                    // Stops after the first match so navigation happens at most
                                    // once per pick.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            util.snackBar(listView, "Não foi possível abrir esta cidade no momento. Enviamos uma notificação de correção para o servidor");
                            String mensagemExtra = "Digitou: " + cityName + "; stateIdName: " + stateIdName.toString();
                            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
                            ccbAppsApiErrors.sendError(classActivity, sessionApp, "EstadoController dialogCityNameInManyStates",
                                    e.getMessage(), mensagemExtra);
                        }
                    }
                }).show();
    }

    //ATUALIZAR CIRCULOS DO MENU DRAWER
    public void updateDrawerStatistics(NavigationView navigationView,
                                       final DrawerItemClickListener drawerItemClickListener) {

        // Totals are stored in sessionApp first and then read back from it into the drawer badges.
        // Any exception silently skips the remaining counters, but the header wiring below still
        // runs.
        try {
            //BUSCAR NO BANCO O TOTAL
            sessionApp.setTotalChurches(congregacaoOperations.getTotalCongregacoes());
            sessionApp.setTotalVisited(congregacaoOperations.getCountVisiteds());
            // An empty list is the default when nothing is stored under "words", so the count is
            // then 0.
            sessionApp.setTotalWords(Paper.book().read("words", new ArrayList<String>()).size());

            Menu menu = navigationView.getMenu();
            TextView totalWords = (TextView) menu.findItem(R.id.nav_word).getActionView();
            totalWords.setText(String.valueOf(sessionApp.getTotalWords()));

            //Mostrar contador de Congregacoes visitadas
            TextView totalVisited = (TextView) menu.findItem(R.id.nav_visited).getActionView();
            totalVisited.setText(String.valueOf(sessionApp.getTotalVisited()));

            //EDITED
            TextView totalEdit = (TextView) menu.findItem(R.id.nav_edit).getActionView();
            totalEdit.setText(String.valueOf(sessionApp.getTotalChurches()));

            //Contribution
            TextView totalContribution = (TextView) menu.findItem(R.id.nav_contribution).getActionView();
            totalContribution.setText(String.valueOf(sessionApp.getTotalContribution()));

            //HISTORICO
            TextView totalHistory = (TextView) menu.findItem(R.id.nav_history).getActionView();
            totalHistory.setText(String.valueOf(sessionApp.getTotalHistory()));

            //verificar se tem novas igrejas
            if (sessionApp.getTotalLastChurches() > 0) {
                TextView actionView = (TextView) menu.findItem(R.id.nav_last_churches).getActionView();
                actionView.setText("+" + String.valueOf(sessionApp.getTotalLastChurches()));
            }

            //verificar se tem novas imagens adicionadas
            if (sessionApp.getTotalLastImages() > 0) {
                TextView actionView = (TextView) menu.findItem(R.id.nav_last_images).getActionView();
                actionView.setText("+" + String.valueOf(sessionApp.getTotalLastImages()));
            }

            //verificar se tem novas visitas
            if (sessionApp.getTotalVisitedMore() > 0) {
                TextView actionView = (TextView) menu.findItem(R.id.nav_visited_more).getActionView();
                actionView.setText("+" + String.valueOf(sessionApp.getTotalVisitedMore()));
            }
        } catch (Exception e) {
        }

        //pegar estado do login / usuario
        final View headerView = navigationView.getHeaderView(0);
        // Kept outside the try so the login header is refreshed even when a counter fails.
        genericController.updateMenuLogin(headerView);

        //on Click no cabecalho do menu
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the header view's id to dinamicNavigation, so the header click is handled
                // like a drawer item with that id.
                drawerItemClickListener.dinamicNavigation(headerView.getId());
            }
        });
    }

    /**
     * The message id is a stored cursor through the promotions. -1 stops everything. 0 shows the
     * news alert. Ids 1 to 6 each promote one app. Any higher id shows the social alert and saves
     * -1. An already installed app recurses to the next id with isRandom false, so the chain moves
     * on at once. For example, id 2 with that app installed and id 3's app missing shows the id 3
     * dialog and saves 4.
     */
    public void centralMessage(int messageId, boolean isRandom) {
        if (messageId > -1) { //not social network
            if (messageId == 0) {
                try {
                    util.alertNews();
                    // The cursor advances even if the alert throws, so the same message is not
                    // retried on every call.
                    saveMessageId(messageId + 1);
                } catch (Exception e) {
                    saveMessageId(messageId + 1);
                }
            } else {
                int randomTo = 0;
                if (isRandom) {
                    // nextInt(4) returns 0 to 3, so when isRandom is true a promotion is attempted
                    // on about one call in four; otherwise randomTo stays 0.
                    randomTo = new Random().nextInt(4);
                }
                if (randomTo == 0) {
                    try {
                        // A non-empty list of available ids selects the filtered path; both null
                        // and empty fall back to the unfiltered one.
                        if (availableAppsIds != null && availableAppsIds.size() > 0) {
                            switchAppsWithValidation(messageId);
                        } else {
                            switchAppsWithNoValidation(messageId);
                        }
                    } catch (Exception e) {
                        // On any failure the cursor skips to the next message instead of repeating
                        // this one.
                        saveMessageId(messageId + 1);
                    }
                }
            }
        }
    }

    /**
     * Offers each app in id order, checking only whether its package is already installed. Each
     * shown dialog saves the next id, so one promotion appears per attempt.
     */
    private void switchAppsWithNoValidation(int messageId) {
        if (messageId == 1) {
            boolean sbibleAppInstalled = util.isPackageInstalled("com.github.sampledev.bibliaccb");
            if (sbibleAppInstalled) {
                // se ja estiver instalado chama a proxima
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadBible();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 2) {
            boolean hinarioApp5Installed = util.isPackageInstalled("com.worldtechlinked.hinarioccb5");
            if (hinarioApp5Installed) {
                // se ja estiver instalado chama a proxima
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadHinario();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 3) {
            boolean pianoAppInstalled = util.isPackageInstalled("com.worldtechlinked.pianoccb");
            if (pianoAppInstalled) {
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadPiano();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 4) {
            boolean dailyVersicleInstalled = util.isPackageInstalled("com.dailyversicle");
            if (dailyVersicleInstalled) {
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadDailyVersicle();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 5) {
            boolean walpaperAppInstalled = util.isPackageInstalled("com.worldtechlinked.papeldeparedeccb");
            if (walpaperAppInstalled) {
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadWallpaper();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 6) {
            boolean bibleCcusAppInstalled = util.isPackageInstalled("com.bibleccus");
            if (bibleCcusAppInstalled) {
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadBibleCcus();
                saveMessageId(messageId + 1);
            }
        } else { // até aqui é o total de apps
            //get social newtwork
            util.alertSocial();
            // Saving -1 makes centralMessage's first check skip every later call.
            saveMessageId(-1);
        }
    }

    //fluxo de acordo com os apps disponiveis
    private void switchAppsWithValidation(int messageId) {
        if (messageId == 1) {
            if (availableAppsIds.indexOf(2) == -1) {
                //nao precisa baixar para este dispositivo
                centralMessage(messageId + 1, false);
            } else {
                boolean sbibleAppInstalled = util.isPackageInstalled("com.github.sampledev.bibliaccb");
                if (sbibleAppInstalled) {
                    // se ja estiver instalado chama a proxima
                    centralMessage(messageId + 1, false);
                } else {
                    alertDownloadBible();
                    saveMessageId(messageId + 1);
                }
            }
        } else if (messageId == 2) {
            if (availableAppsIds.indexOf(3) == -1) {
                //nao precisa baixar para este dispositivo
                centralMessage(messageId + 1, false);
            } else {
                boolean hinarioApp5Installed = util.isPackageInstalled("com.worldtechlinked.hinarioccb5");
                if (hinarioApp5Installed) {
                    // se ja estiver instalado chama a proxima
                    centralMessage(messageId + 1, false);
                } else {
                    alertDownloadHinario();
                    saveMessageId(messageId + 1);
                }
            }
        } else if (messageId == 3) {
            if (availableAppsIds.indexOf(5) == -1) {
                //nao precisa baixar para este dispositivo
                centralMessage(messageId + 1, false);
            } else {
                boolean pianoAppInstalled = util.isPackageInstalled("com.worldtechlinked.pianoccb");
                if (pianoAppInstalled) {
                    centralMessage(messageId + 1, false);
                } else {
                    alertDownloadPiano();
                    saveMessageId(messageId + 1);
                }
            }
        } else if (messageId == 4) {
            // Step 4 has no availability check here, so it behaves exactly as in the unfiltered
            // path.
            boolean dailyVersicleInstalled = util.isPackageInstalled("com.dailyversicle");
            if (dailyVersicleInstalled) {
                centralMessage(messageId + 1, false);
            } else {
                alertDownloadDailyVersicle();
                saveMessageId(messageId + 1);
            }
        } else if (messageId == 5) {
            if (availableAppsIds.indexOf(4) == -1) {
                //nao precisa baixar para este dispositivo
                centralMessage(messageId + 1, false);
            } else {
                boolean walpaperAppInstalled = util.isPackageInstalled("com.worldtechlinked.papeldeparedeccb");
                if (walpaperAppInstalled) {
                    centralMessage(messageId + 1, false);
                } else {
                    alertDownloadWallpaper();
                    saveMessageId(messageId + 1);
                }
            }
        } else if (messageId == 6) {
            if (availableAppsIds.indexOf(11) == -1) {
                //nao precisa baixar para este dispositivo
                centralMessage(messageId + 1, false);
            } else {
                boolean bibleCcusAppInstalled = util.isPackageInstalled("com.bibleccus");
                if (bibleCcusAppInstalled) {
                    centralMessage(messageId + 1, false);
                } else {
                    alertDownloadBibleCcus();
                    saveMessageId(messageId + 1);
                }
            }
        } else { // até aqui é o total de apps
            //get social newtwork
            util.alertSocial();
            saveMessageId(-1);
        }
    }


    /**
     * Keeps the in-memory session value and the stored "messageId" setting in step, so both
     * advance together.
     */
    private void saveMessageId(int messageId) {
        sessionApp.setMessageId(messageId);
        SettingOperations settingOperations = new SettingOperations();
        settingOperations.genericUpdateInt(classActivity.getApplicationContext(), "messageId", messageId);
    }

    /**
     * Stores the given list reference; passing null or an empty list keeps centralMessage on the
     * unfiltered path.
     */
    public void setAvailableAppsIds(List<Integer> availableAppsIds) {
        this.availableAppsIds = availableAppsIds;
    }

    /**
     * Promotion dialog whose positive button asks util.downloadApp for the package. "Depois" only
     * dismisses it. The caller has already advanced the message id, whichever button is pressed.
     */
    public void alertDownloadHinario() {

            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.hinario5_icon)
                    .setTitle("Hinário CCB 5 com cifras!")
                    .setMessage("* Agora com cifras para violão, Hinário em imagens e todas as tonalidades para músicos!\n" +
                            "* Escute os 480 hinos e coros no 'Música CCB' sem parar;\n" +
                            "* Monte sua orquestra com mais de 120 instrumentos e organize dentre soprano, contralto, tenor e baixo;\n" +
                            "* Gerencie o andamento dos hinos, introdução opcional e muito mais!\n\n" +
                            "Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar Hinário CCB 5", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.worldtechlinked.hinarioccb5");
                        }
                    }).setNegativeButton("Depois", null).show();
    }

    /**
     * Shown for message id 1. It follows the same pattern: download on the positive button and
     * dismiss on "Depois".
     */
    public void alertDownloadBible() {

            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.bible_ico)
                    .setTitle("Bíblia CCB Digital!")
                    .setMessage("* Biblia CCB Digital. Leia a Palavra e se aprofunde no Evangelho;\n" +
                            " * Receba versículos, faça pesquisas, salve versículos favoritos;\n" +
                            " * Veja mapas biblicos, dicionário, anote Palavras e notas!\n\n" +
                            "Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar Bíblia CCB", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.github.sampledev.bibliaccb");
                        }
                    }).setNegativeButton("Depois", null).show();
    }

    //ALERT VERSICULO DIARIO APP
    public void alertDownloadDailyVersicle() {
            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.ic_dailyversicle)
                    .setTitle("Conheça o Versículo Diário!")
                    .setMessage("* Quer receber mais versículos diariamente?\n\n" +
                            "* Conheça o novo App Versículo Diário; Ele utiliza o mesmo texto bíblico da Bíblia CCB :)\n\n" +
                            "* Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar Versículo Diário", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.dailyversicle");
                        }
                    }).setNegativeButton("Depois", null).show();
    }


    /**
     * Shown for message id 3. It is private because only the switch methods open it.
     */
    private void alertDownloadPiano() {

            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.pianoccb)
                    .setTitle("App Piano CCB")
                    .setMessage("* Toque os 480 hinos e aprenda se divertindo com este aplicativo inovador;\n" +
                            "* Mais de 120 instrumentos para você misturar e combinar com as vozes soprano, contralto, tenor e baixo;\n" +
                            "* Acumule estrelas e rubis em cada canção!\n\n" +
                            "Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar Piano CCB", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.worldtechlinked.pianoccb");
                        }
                    }).setNegativeButton("Depois", null).show();
    }

    /**
     * Shown for message id 5, when the package is not installed.
     */
    private void alertDownloadWallpaper() {

            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.wallpaper_icon)
                    .setTitle("App Wallpaper CCB")
                    .setMessage("* Veja Papéis de paredes de versículos bíblicos, casas de oração, Relatório CCB e das nossas redes sociais!\n" +
                            "* Todo conteúdo é atualizado diariamente por diversas fontes, inclusive dos próprios irmãos e usuários;\n" +
                            "* Imagens Offline e Online;\n\n" +
                            "Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar Wallpaper CCB", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.worldtechlinked.papeldeparedeccb");
                        }
                    }).setNegativeButton("Depois", null).show();
    }

    /**
     * Shown for message id 6, the last promotion before the social alert ends the sequence.
     */
    private void alertDownloadBibleCcus() {

            new MaterialAlertDialogBuilder(classActivity)
                    .setIcon(R.drawable.bible_ccus)
                    .setTitle("Novo app 'Bible CCUS'!")
                    .setMessage("É a Biblia CCB em inglês :)\n\n" +
                            "* Traduzimos a versão original do português para o inglês,  contendo os mesmos recursos: favoritos, notificações, notas, mapas, aúdio e mais! \n" +
                            "* Disponível para PlayStore e AppStore(iphone)\n\n" +
                            "Baixe já e compartilhe com os mais próximos!\n")
                    .setPositiveButton("Baixar agora", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            util.downloadApp("com.bibleccus");
                        }
                    }).setNegativeButton("Depois", null).show();
    }
}
