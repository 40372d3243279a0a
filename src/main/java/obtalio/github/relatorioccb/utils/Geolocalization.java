/*
 * Resolves the device's position into a state id and a city name, and runs the dialogs that list
 * cities with congregations inside a chosen radius. Coordinates come from Util.getBestLocation or,
 * when that gives null, from the comma-separated pair returned by
 * SettingOperations.getCoordinates. They are held in mapRouteLatitude and mapRouteLongitude, which
 * the geocoding and radius lookups read, so a locate call or dialogProximities must set them
 * first. City lookup tries the Android Geocoder and falls back to local lookups by coordinate or
 * by name. The proximity flow runs menuButtonFindProximities, dialogProximities, getCitiesInRadius
 * and proximityCitiesDialog, and ends by handing a GpsObject or null to the AsyncResponseGpsObject
 * callback.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.interfaces.AsyncResponseGpsObject;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.EstadoOperations;
import obtalio.github.relatorioccb.operation.GpsObject;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each locate or dialog call overwrites the coordinate fields, so one instance carries the state
 * of one flow at a time.
 */
public class Geolocalization extends Activity {

    private SettingOperations settingOperations = new SettingOperations();
    private Context context;

    private Activity classActivity;
    private Util util;

    /**
     * cidade and cep are read only by the private address-matching helpers, as the expected city
     * name and postal code when comparing Geocoder results.
     */
    private String cidade;
    private String cep;
    /**
     * Working coordinates, 0 until set; later lookups read these fields instead of taking
     * parameters.
     */
    private double mapRouteLongitude = 0;
    private double mapRouteLatitude = 0;
    private SessionApplication sessionApp;
    private CidadeOperations cityOperations;
    private CongregacaoOperations congregacaoOperations;
    private String appName;
    private GenericController genericController;


    /**
     * sessionApp is shared with the operation helpers and later receives the resolved city id;
     * context is used for settings writes and starting intents, and classActivity for dialogs,
     * Util and the Geocoder.
     */
    public Geolocalization(SessionApplication sessionApp, Context context, Activity classActivity) {
        this.sessionApp = sessionApp;
        this.context = context;
        this.classActivity = classActivity;
        this.cityOperations = new CidadeOperations(sessionApp);
        this.congregacaoOperations = new CongregacaoOperations(sessionApp);
        this.util = new Util(classActivity);
        this.genericController = new GenericController(sessionApp, classActivity);
    }


    /**
     * Returns {estadoId, cityName}; both entries stay null when no city resolves.
     */
    public String[] identifyLocalCity() {
        String[] localCities = new String[2]; // EstadoId, CidadeNome
        Location lastLocation = util.getBestLocation();

        if (lastLocation != null) {

            mapRouteLatitude = lastLocation.getLatitude();
            mapRouteLongitude = lastLocation.getLongitude();

            // The city is resolved before the coordinates are saved. A failed save is swallowed,
            // so the resolved result is still returned.
            localCities = buildAddressLocalCity();

            // update lastLatitude and lastLongitude, fallback
            try {
                settingOperations.genericUpdateString(context, "lastLatitude", String.valueOf(mapRouteLatitude));
                settingOperations.genericUpdateString(context, "lastLongitude", String.valueOf(mapRouteLongitude));
            } catch (Exception e) {

            }

        } else {
            // get last coordinate details, fallback
            SettingOperations settings = new SettingOperations();
            String coordinates = settings.getCoordinates(classActivity.getApplicationContext(), this.sessionApp);

            // An empty string means nothing is stored. Otherwise the value must read "lat,lon":
            // "-23.5, -46.6" gives latitude -23.5 and longitude -46.6. A value without a comma or
            // with non-numeric parts throws out of this method.
            if (!coordinates.isEmpty()) {
                mapRouteLatitude = Double.parseDouble(coordinates.split(",")[0].trim());
                mapRouteLongitude = Double.parseDouble(coordinates.split(",")[1].trim());

                localCities = buildAddressLocalCity();
            } else {

                // The GPS settings alert appears once per session because the flag is cleared
                // first; later calls only show the toast.
                if (sessionApp.isMessageGps()) {
                    sessionApp.setMessageGps(false);
                    new GPSTracker(classActivity).showSettingsAlert();
                } else {
                    util.messageCenter("Cheque as permissões do aplicativo, conexão com internet e gps", Toast.LENGTH_LONG);
                }

            }
        }

        return localCities;
    }

    /**
     * Any exception in the Geocoder block sends control to the local lookup by coordinate. This
     * covers an I/O error, an empty result list or an address line without the expected
     * separators.
     */
    public String[] buildAddressLocalCity() {
        String stateName = "";
        String cityName = "";
        String cidadeId = "";
        String estadoId = "";
        String localCity[] = new String[2];

        Geocoder geocoder = new Geocoder(classActivity.getApplicationContext(), Locale.getDefault());

        // Latitude e Longitude
        try {
            List<Address> addressList = geocoder.getFromLocation(mapRouteLatitude, mapRouteLongitude, 1);

            // sub-adm-area == city?
            cityName = addressList.get(0).getSubAdminArea();

            if (cityName == null || cityName.isEmpty()) {
                // Falls back to parsing the first address line. For "Rua A, 10 - Centro, Campinas
                // - SP", split("-")[1] gives " Centro, Campinas ", and split(",")[1] trimmed gives
                // "Campinas".
                cityName = addressList.get(0).getAddressLine(0).split("-")[1].split(",")[1].trim();
            }

            stateName = addressList.get(0).getAdminArea();
        } catch (Exception e) {

            cidadeId = congregacaoOperations.getCidadeIdPelaCoordenada(mapRouteLatitude, mapRouteLongitude);
            cityName = cityOperations.getCidadeNomePorId(cidadeId);
        }

        // Without a Geocoder state name, the state comes from the city id found by selectCidadeId;
        // otherwise it is looked up by the state name.
        if (stateName == null || stateName.isEmpty()) {
            cidadeId = selectCidadeId(cidadeId, cityName);
            estadoId = cityOperations.getEstadoIdPorIdCidade(cidadeId);
        } else {
            EstadoOperations estadoOperations = new EstadoOperations(this.sessionApp);
            estadoId = estadoOperations.getEstadoPorNome(stateName);
        }

        // Both entries are filled only when a city name and a state id exist. The session city id
        // and the "cityId" setting change only when the name and state give an id that is neither
        // empty nor "0".
        if (!cityName.isEmpty() && cityName != null) {
            if (!estadoId.isEmpty()) {
                cidadeId = cityOperations.getCidadeIdPorNomeEEstadoId(cityName, estadoId);
                if (!cidadeId.isEmpty() && !cidadeId.equals("0")) {
                    this.sessionApp.setCidadeId(Integer.parseInt(cidadeId));
                    settingOperations.genericUpdateInt(this.context, "cityId", this.sessionApp.getCidadeId());
                }

                localCity[0] = estadoId;
                localCity[1] = cityName;

            }
        }

        return localCity;
    }

    /**
     * Keeps an id that is neither empty nor "0". Otherwise it tries the coordinate lookup, then
     * the name lookup. If "0" comes in and the coordinate lookup gives "", the name lookup's
     * result is returned as is, even if that is empty or "0" too.
     */
    public String selectCidadeId(String cidadeId, String cityName) {
        if (cidadeId.isEmpty() || cidadeId.equals("0")) {
            cidadeId = congregacaoOperations.getCidadeIdPelaCoordenada(mapRouteLatitude, mapRouteLongitude);

            if (cidadeId.isEmpty() || cidadeId.equals("0")) {
                cidadeId = cityOperations.getCidadeIdPorNome(cityName);
            }
        }
        return cidadeId;
    }

    //Lista as Congregações próximas aos usuário por distância
    public void menuButtonFindProximities(final AsyncResponseGpsObject asyncResponseGpsObject) {
        // Uses the same coordinate sources as identifyLocalCity. The dialog is shown without
        // blocking, so the coordinates are saved while it is on screen.
        Location lastLocation = util.getBestLocation();

        if (lastLocation != null) {
            mapRouteLatitude = lastLocation.getLatitude();
            mapRouteLongitude = lastLocation.getLongitude();

            dialogProximities(null, asyncResponseGpsObject);

            // update lastLatitude and lastLongitude, fallback
            try {
                settingOperations.genericUpdateString(context, "lastLatitude", String.valueOf(mapRouteLatitude));
                settingOperations.genericUpdateString(context, "lastLongitude", String.valueOf(mapRouteLongitude));
            } catch (Exception e) {

            }
        } else {
            // get last coordinate details, fallback
            SettingOperations settings = new SettingOperations();
            String coordinates = settings.getCoordinates(this.classActivity.getApplicationContext(), sessionApp);

            if (!coordinates.isEmpty()) {
                mapRouteLatitude = Double.parseDouble(coordinates.split(",")[0].trim());
                mapRouteLongitude = Double.parseDouble(coordinates.split(",")[1].trim());
                dialogProximities(null, asyncResponseGpsObject);
            } else {
                // With no coordinates at all, the callback gets null at once. The toast and the
                // settings alert then appear on every such call, not once per session.
                asyncResponseGpsObject.processFinish(null);
                util.messageCenter("Não foi possível localizar as proximidades no momento. Verifique sua conexão com a internet, seu gps, ou tente reiniciar seu dispositivo.", Toast.LENGTH_LONG);
                new GPSTracker(this.classActivity).showSettingsAlert();
            }
        }
    }

    //Lista dialog com os raios de distância para busca das congregações próximas
    public void dialogProximities(String destinationCoordinate, final AsyncResponseGpsObject asyncResponseGpsObject) {
        // A non-null "lat,lon" destination replaces the current coordinates; null keeps the ones
        // the caller set.
        if (destinationCoordinate != null) {
            mapRouteLatitude = Double.parseDouble(destinationCoordinate.split(",")[0].trim());
            mapRouteLongitude = Double.parseDouble(destinationCoordinate.split(",")[1].trim());
        }

        // The index of the chosen label travels on as the radius, not the kilometres. Picking
        // "5km" passes which = 2 to getCitiesInRadius and to GpsObject.
        final CharSequence[] raios = {"1km", "2km", "5km", "10km", "15km", "20km", "50km", "100km"};

        // The dialog cannot be cancelled, so the user must pick a radius. Each pick either opens
        // the city dialog or ends with processFinish(null).
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.classActivity)
                .setTitle("Escolha a distância aproximada")
                .setCancelable(false)
                .setItems(raios, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getCitiesInRadius returns null on failure and an empty map when nothing
                        // is found; both take the not-found branch.
                        Map<String, String> lstRetornoCidades = getCitiesInRadius(which);
                        if (lstRetornoCidades != null && !lstRetornoCidades.isEmpty()) {
                            proximityCitiesDialog(lstRetornoCidades, which, raios[which], asyncResponseGpsObject);
                        } else {
                            String mensagem = "Proximidade " + String.valueOf(raios[which]) + " - Nenhuma congregação encontrada no momento; " + genericController.defaultMessageNotFound();
                            util.messageCenter(mensagem, Toast.LENGTH_LONG);
                            asyncResponseGpsObject.processFinish(null);
                        }
                    }
                });
        builder.show();
    }

    //Lista dialog com as cidades encontradas no raio escolhido
    public void proximityCitiesDialog(Map<String, String> lstRetornoCidades, final int radiusValue, final CharSequence raio, final AsyncResponseGpsObject asyncResponseGpsObject) {
        // Map keys are city names and values are city ids. Sorting without case makes item
        // positions follow alphabetical order, and the click handler maps a position back to its
        // id through citiesDic.
        List<String> lstKeysCidades = new ArrayList<String>(lstRetornoCidades.keySet());
        Collections.sort(lstKeysCidades, String.CASE_INSENSITIVE_ORDER);

        final Map<String, String> citiesDic = lstRetornoCidades;
        final CharSequence[] items = lstKeysCidades.toArray(new CharSequence[lstKeysCidades.size()]);

        String message = "Cidades no Raio: " + raio + genericController.messageCriteriasInSearch();
        AlertDialog.Builder builder = new MaterialAlertDialogBuilder(this.classActivity)
                .setTitle(message)
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String idCity = String.valueOf(citiesDic.get(items[which]));
                        String nomeCidade = (String) items[which];

                        // Passes the longitude before the latitude, plus the radius index chosen
                        // in the first dialog.
                        GpsObject gpsObject = new GpsObject(idCity, nomeCidade, mapRouteLongitude, mapRouteLatitude, radiusValue);
                        asyncResponseGpsObject.processFinish(gpsObject);
                    }
                });

        builder.show();
    }

    //Retorna as cidades dentro do raio escolhido
    public Map<String, String> getCitiesInRadius(int which) {
        // The city id comes from reverse geocoding first and from the coordinate lookup when that
        // is empty. The state and country ids of that city then scope the radius query. Any
        // exception shows a toast and returns null.
        Map<String, String> lstRetornoCidades = null;
        try {
            String cidadeId = "";
            List<String> listStateCountryIds;

            cidadeId = tryFindCityId();

            if (cidadeId.isEmpty()) {
                cidadeId = congregacaoOperations.getCidadeIdPelaCoordenada(mapRouteLatitude, mapRouteLongitude);
            }

            listStateCountryIds = cityOperations.getStateCountryByCityId(cidadeId);
            //Verifica proximidades utilizando o raio correspondente, cidade, estado
            lstRetornoCidades = congregacaoOperations.getProximityCities(mapRouteLatitude, mapRouteLongitude, which, listStateCountryIds);

        } catch (Exception ne) {
            util.messageCenter("Não foi possível identificar a localização no momento", Toast.LENGTH_LONG);
        }
        return lstRetornoCidades;
    }

    /**
     * Returns "" when no city is found. An IOException is printed and treated as no address.
     */
    public String tryFindCityId() {
        String cidadeId = "";
        Geocoder geocoder = new Geocoder(this.context, Locale.getDefault());

        List<Address> addressList = null;

        try {
            addressList = geocoder.getFromLocation(mapRouteLatitude, mapRouteLongitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Converte Latitude e Longitude para endereço
        if (addressList != null && !addressList.isEmpty() && addressList.get(0).getAdminArea() != null) {

            String cityName = addressList.get(0).getSubAdminArea();

            if (cityName == null) {
                try {
                    cityName = addressList.get(0).getAddressLine(0).split("-")[1].split(",")[1].trim();
                } catch (IndexOutOfBoundsException e) {
                    // endereço sem os separadores esperados: fica a localidade
                }
            }

            if (cityName == null) {
                cityName = addressList.get(0).getLocality();
            }

            if (cityName != null) {
                cidadeId = String.valueOf(cityOperations.getCidadeIdPorNome(cityName));
            }

            // Turns "0" into "", so callers only need to check for an empty id.
            if (cidadeId.equals("0")) { // valor "0" indica cidade não encontrada
                cidadeId = "";
            }

        }
        return cidadeId;
    }


    /*
        Simples linkagem para google maps ou waze
     */
    public void simpleMapRoute(Congregacao cong, String appName) {
        String urlWaze = "";

        // Geo URI with a labelled pin. Latitude -22.9 and longitude -47.06 give
        // "geo:0,0?q=-22.9,-47.06(Igreja)".
        String coordinateDestino = "geo:" + "0,0" + "?q=" + cong.getLatitude() + "," + cong.getLongitude() + "(Igreja)";

        // appName is matched exactly. "Google Maps" pins the intent to that package, "Waze" uses
        // its ll deep link, and any other value sends the geo URI through util.linkToWithFlag.
        if (appName.equals("Google Maps")) {
            Uri gmmIntentUri = Uri.parse(coordinateDestino);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity.
            mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mapIntent.setPackage("com.google.android.apps.maps");
            context.startActivity(mapIntent);

        } else if (appName.equals("Waze")) {
            urlWaze = "waze://?ll=" + cong.getLatitude() + "," + cong.getLongitude();
            Intent wazeIntent = util.linkToWithFlag(urlWaze);
            context.startActivity(wazeIntent);
        } else { //Opção escolhida
            Intent geoIntent = util.linkToWithFlag(coordinateDestino);
            context.startActivity(geoIntent);
        }
    }

    /**
     * Forward-geocodes local as given and again with the text after its last "-" replaced by cep.
     * "Rua B, 50 - SP" becomes "Rua B, 50 , " plus cep. Each result list is reduced to one
     * Address, and the two are merged by defineEnderecoNaCidadeOuEstado. A failure in the first
     * query leaves an empty list.
     */
    private Address defineEnderecoDestinoInicial(Geocoder geocoder, String local) throws IOException {
        List<Address> addresses = new ArrayList<>();
        Address address = null;

        try {
            addresses = geocoder.getFromLocationName(local, 2);
        } catch (Exception e) {

        }

        String fullAddress = "";
        if (local.contains("-")) {
            String split = local.substring(0, local.lastIndexOf("-"));
            fullAddress = split + ", " + cep;
        } else {
            fullAddress = local + ", " + cep;
        }

        try {
            List<Address> addressesDerivadoCidadeEstado = geocoder.getFromLocationName(fullAddress, 2);
            Address addressDerivado = calculaEnderecoDestinoFinal(addresses);
            Address addressDerivadoCidadeEstado = calculaEnderecoDestinoFinal(addressesDerivadoCidadeEstado);

            address = defineEnderecoNaCidadeOuEstado(addressDerivado, addressDerivadoCidadeEstado);

            // When neither candidate is usable, it retries with cidade in place of the suffix. A
            // local without "-" makes substring throw here, and the catch returns null.
            if (address == null) {

                String split = local.substring(0, local.lastIndexOf("-"));
                String mapRoute = split + ", " + cidade;
                addressesDerivadoCidadeEstado = geocoder.getFromLocationName(mapRoute, 2);

                addressDerivadoCidadeEstado = calculaEnderecoDestinoFinal(addressesDerivadoCidadeEstado);

                address = defineEnderecoNaCidadeOuEstado(addressDerivado, addressDerivadoCidadeEstado);
            }
        } catch (Exception nullPointerException) {
            address = null;
        }

        return address;
    }

    /**
     * Returns the other address if one is null. It prefers the initial address when its
     * SubAdminArea or locality equals cidade, then the final one when its SubAdminArea does.
     * Otherwise it keeps the initial one, so it gives null only when both are null.
     */
    private Address defineEnderecoNaCidadeOuEstado(Address addressDestinoInicial, Address addressDestinoFinal) {
        Address addressRespostaFinal = addressDestinoInicial;

        if (addressDestinoInicial == null) {
            addressRespostaFinal = addressDestinoFinal;
        } else if (addressDestinoFinal == null) {
            addressRespostaFinal = addressDestinoInicial;

        } else if (addressDestinoInicial.getSubAdminArea() != null && (addressDestinoInicial.getSubAdminArea()).equals(this.cidade)) {
            addressRespostaFinal = addressDestinoInicial;

        } else if (addressDestinoInicial.getLocality() != null && (addressDestinoInicial.getLocality()).equals(this.cidade)) {
            addressRespostaFinal = addressDestinoInicial;

        } else if ((addressDestinoFinal.getSubAdminArea()).equals(this.cidade)) {
            addressRespostaFinal = addressDestinoFinal;

        }

        return addressRespostaFinal;
    }

    /**
     * The first result is the default. With two or more results, every address is checked, and a
     * later match overrides an earlier one. For [A matching cep, B matching cidade], B is
     * returned.
     */
    private Address calculaEnderecoDestinoFinal(List<Address> addressesList) {
        Address addressDestinoFinal = null;

        if (addressesList != null && addressesList.size() != 0) {

            addressDestinoFinal = addressesList.get(0);

            if (addressesList.size() > 1) {
                for (Address addressAuxiliar : addressesList) {

                    if (addressAuxiliar.getPostalCode() != null) {
                        if (addressAuxiliar.getPostalCode().equals(this.cep))
                            addressDestinoFinal = addressAuxiliar;
                    }
                    if (addressAuxiliar.getSubAdminArea() != null && addressAuxiliar.getSubAdminArea().equals(this.cidade)) {
                        addressDestinoFinal = addressAuxiliar;
                    }
                }
            }
        }
        return addressDestinoFinal;
    }

    /**
     * True only for the exact country code "BR"; a null code gives false.
     */
    private boolean enderecoNoBrasil(Address objeto) {
        return objeto.getCountryCode() != null && objeto.getCountryCode().equals("BR");
    }

    private String rotaUrl(double destLatitude, double destLongitude, double sourceLatitude, double sourceLongitude) {
        String str_origin = "saddr=" + sourceLatitude + "," + sourceLongitude;
        String str_dest = "&daddr=" + destLatitude + "," + destLongitude;

        String urlMapRoute = "http://maps.google.com.br/?" + str_origin + str_dest + "&dirflg=d";
        return urlMapRoute;
    }

}
