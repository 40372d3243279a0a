/*
 * Shows one church from the local database as an Android screen with three tabs: the address and
 * details, a photo gallery, and a map. onCreate finds the church from the intent extras, builds
 * the views, drawer and tab listener, then schedules a delayed image prefetch and history save.
 * Remote calls go through ccbAppsApiChurch, which is bound to the church's positive id_ccbapps; a
 * church with id 0 is first registered by createInstantChurch, which may fall back to polling with
 * listenToCcbAppPostRequest. Photo upload runs startSendPhoto, startOpenUpload, the picker,
 * onActivityResult and then sendImageToAmazon, sharing pendingPicture, sendingImage and one
 * progress dialog.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.adapter.DrawerItemClickListener;
import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.api.CcbAppsApiChurch;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.model.ApiApps;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.service.AdmobService;
import obtalio.github.relatorioccb.service.CongregacaoService;
import obtalio.github.relatorioccb.utils.DataBaseHelper;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Geolocalization;
import obtalio.github.relatorioccb.utils.ObjectDrawerItem;
import obtalio.github.relatorioccb.utils.Util;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so openMaps can pass this activity to getMapAsync. It also
 * implements OnMarkerClickListener, whose onMarkerClick returns false so the map's default marker
 * handling still runs.
 */
public class EnderecoController extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener{

    /**
     * Built in configDrawer during onCreate. onPostCreate syncs it, and onOptionsItemSelected
     * passes each menu item to it last.
     */
    ActionBarDrawerToggle mDrawerToggle;

    private SettingOperations settingOperations  = new SettingOperations();
    /**
     * Created in setupFormFields with the tab layout. It renders images and contact rows, shows
     * the policy dialog, and updates the visited and common buttons.
     */
    private CongregacaoService congregacaoService;
    private SessionApplication sessionApp;
    private DrawerItemClickListener drawerItemClickListener;
    private CongregacaoOperations congregacaoOperations;
    private GoogleMap mMap;
    private CharSequence mTitle;
    private TextToSpeech textSpeecher;
    /**
     * The church on screen. setupIntent loads it, and downloadChurchData replaces it after a
     * successful sync. Its id_ccbapps drives the remote logic: 0 starts a registration, -1 makes
     * the polling stop, and a positive value is the remote id used by every API call.
     */
    private Congregacao congregacao;
    private Util util;
    /**
     * Multi-line text built by criaSelecaoDeEndereco. It is used both for sharing and as the text
     * read aloud by the listen menu item.
     */
    private String addressToShare;
    private TabLayout tabLayout;
    private RelativeLayout relativeAddress;
    private RelativeLayout relativeImage;
    private LinearLayout linearLayoutImages;
    private RelativeLayout relativeLayoutFabs;
    private LinearLayout linearMap;
    private boolean tabsUpdated = false;
    /**
     * Client bound to one remote church id. setupFormFields creates it only when id_ccbapps is
     * positive, so until createInstantChurch, the polling or downloadChurchData rebinds it, the
     * methods that call it assume a registered church.
     */
    private CcbAppsApiChurch ccbAppsApiChurch;
    /**
     * City name from the "nomeCidade" extra. It is the fallback route text when the church has no
     * street or neighborhood, and it is also passed to the address edit screen.
     */
    private String cidade;
    private ProgressDialog mProgressDialog;
    /**
     * Route and search text returned by criaSelecaoDeEndereco. onStart and downloadChurchData
     * rebuild it, and the share options and the copy action of the low-precision dialog read it.
     */
    private String enderecoGps;
    /**
     * Request codes used by onRequestPermissionsResult to resume the action that asked for
     * permission. RESULT_LOAD_IMAGE is also the request code of the image picker, so
     * onActivityResult checks it too.
     */
    private int NAVIGATION_PERMISSION = 1;
    private int SHARE_PHOTO_PERMISSION = 2;
    private int RESULT_LOAD_IMAGE = 3;
    private int MAP_PERMISSION  = 4;
    private LinearLayout labelSendImage;
    /**
     * Set by setupIntent when the intent carries "notification". It makes the back item open
     * EstadoController instead of finishing, and it makes updateDrawerStatistics recount totals
     * from storage.
     */
    private boolean comeFromNotification = false;
    private GenericController genericController;
    /**
     * Entries of the "list" array from the last image response, cleared before each refill. When
     * it is not empty, loadImagesInViews renders from it without a new request.
     */
    private List<JSONObject> jsonImages = new ArrayList<>();
    /**
     * Path of a picked image that is shown as a preview but not yet sent; an empty string means no
     * preview is pending. The preview is treated as the last child of linearLayoutImages, so code
     * that drops the pending picture also removes that child.
     */
    private String pendingPicture = "";
    /**
     * Set to true before an upload starts and reset by every response branch and by the
     * not-logged-in branch. While it is true, further taps on send are ignored.
     */
    private boolean sendingImage = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_endereco);
        sessionApp = (SessionApplication) getApplicationContext();
        // The database must be in the session before congregacaoOperations is built, because
        // setupIntent below queries the church through it.
        sessionApp.setDatabase(DataBaseHelper.prepareDatabaseAndSession(this,sessionApp));
        congregacaoOperations = new CongregacaoOperations(sessionApp);
        util = new Util(this);

        setupIntent();
        // When no church matches the extras, a message is shown and the activity finishes; none of
        // the view setup runs.
        if(congregacao == null){
            util.messageCenter("Não foi possível visualizar esta igreja. Verifique a versão do seu aplicativo.", Toast.LENGTH_LONG);
            finish();
        }else{
            // setupFormFields must run before setupTabLayout, because the tab listener uses the
            // layouts and tabLayout it assigns. postActionsExecuteOnce goes last because its
            // delayed work uses congregacaoService and genericController.
            setupFormFields();
            configDrawer();
            setupTabLayout();
            postActionsExecuteOnce();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        // The speech engine is rebuilt on every start because onStop shuts it down.
        configTextToSpeech();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(congregacao.getBairro());
        updateSettings();
        // Rebuilding here also refreshes the address, phone, CEP and precision views each time the
        // screen returns to the foreground.
        enderecoGps = criaSelecaoDeEndereco(congregacao);

        new AdmobService().admob(this, R.id.ad_layout, sessionApp, new AsyncResponseBoolean() {
            @Override
            public void processFinish(boolean output) {
                // When the ad service reports true, a bottom margin equal to the stored ad height
                // is added to the content container so the ad does not cover it.
                if(output){
                    FrameLayout layout = findViewById(R.id.container_address);
                    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
                    mlp.setMargins(0, 0, 0, sessionApp.getAdsHeight());
                    layout.setLayoutParams(mlp);
                }
            }
        });
    }
    /**
     * Called once, from postActionsExecuteOnce, as a prefetch with getImages false. Only the
     * gallery badge, the send label and the visit counter are updated; the images themselves are
     * not rendered. An unregistered church is registered first.
     */
    private void getUrlImages(){
        if(util.connectedToInternet()) {
            if(congregacao.getId_ccbapps() == 0){
                createInstantChurch(false);
            }else{
                getChurchImages(false);
            }

        }else{
            // The offline hint is shown only while the session has not yet completed its version
            // check.
            if(!sessionApp.isVersionAlreadyChecked())
                util.snackBar(linearLayoutImages,"Conecte-se a internet para ver a Galeria, Visitadas e outros");

        }
    }
    /**
     * Runs when the gallery tab opens and the image container has only its initial child. Cached
     * entries are rendered at once. A church with id 0 is registered with getImages true, so the
     * progress dialog stays until that chain ends. For a registered church with no cached entries,
     * only the send-image label is shown.
     */
    private void loadImagesInViews(){
        showProgressDialog();
        if(util.connectedToInternet()) {

            if(jsonImages.size() > 0){
                congregacaoService.loadImagesInLayout(jsonImages,linearLayoutImages,congregacao.getId_ccbapps());
                hideProgressDialog();
                labelSendImage.setVisibility(View.GONE);
            }else if(congregacao.getId_ccbapps() == 0){
                createInstantChurch(true);
                labelSendImage.setVisibility(View.GONE);
            }else{
                hideProgressDialog();
                labelSendImage.setVisibility(View.VISIBLE);
            }
        }else {
            hideProgressDialog();
            util.snackBar(tabLayout, "Conecte-se a internet para ver a Galeria :)");
            labelSendImage.setVisibility(View.GONE);
        }
    }
    /**
     * Decides whether this response should also go through the central message check. The session
     * flag is set to true unless stored ApiApps data exists, its last check date is valid, and
     * isValidRandomize accepts its random value. The flag is sent with the request and read again
     * in the callback.
     */
    private void getChurchImages(boolean getImages){

        ApiApps apiApps = null;
        if(!sessionApp.isVersionAlreadyChecked()) {
             apiApps = genericController.getApiApps();
            if (apiApps != null && genericController.isDateValidToCheckAppsData(apiApps.getDateLastCheck())) {
                if (!genericController.isValidRandomize(apiApps.getRandom())) {
                    sessionApp.setVersionAlreadyChecked(true);
                }
            }else{
                sessionApp.setVersionAlreadyChecked(true);
            }
        }
        // Copied into a final local so the anonymous callback below can use the value chosen
        // above.
        final ApiApps finalApiApps = apiApps;
        ccbAppsApiChurch.getChurchImages(new AsyncResponseJsonObject() {
            @Override
            public void processFinish(JSONObject output) {
                if(output != null) {
                    // Cleared first so a repeated fetch, for example after downloadChurchData,
                    // replaces the entries instead of adding to them.
                    jsonImages.clear();
                    JSONArray jsonArray = null;
                    try {
                        jsonArray = output.getJSONArray("list");
                        for(int i = 0; i < jsonArray.length();i++){
                            // Each entry is parsed on its own, so one malformed element is skipped
                            // while the others are kept.
                            try {
                                jsonImages.add(jsonArray.getJSONObject(i));
                            } catch (JSONException e) {
                                System.out.println("erro iamge");
                            }

                        }
                        if(getImages){
                            congregacaoService.loadImagesInLayout(jsonImages,linearLayoutImages,congregacao.getId_ccbapps());
                        }
                        // Tab index 1 is the gallery; its badge shows the number of entries
                        // received. The send label is shown only when the list is empty.
                        tabLayout.getTabAt(1).getOrCreateBadge().setNumber(jsonImages.size());
                        labelSendImage.setVisibility(jsonImages.size() > 0 ? View.GONE : View.VISIBLE);
                        if(!sessionApp.isVersionAlreadyChecked()){
                            // The session flag is checked again here, because the request was
                            // issued with its value from before the call.
                            genericController.checkAppsCentralMessages(output,finalApiApps);
                        }
                        // The visit count has its own try block, so a missing or non-numeric "qty"
                        // only shows a snackbar and does not undo the image handling above.
                        try {
                            int qtyView = output.getInt("qty");
                            TextView textQty = EnderecoController.this.findViewById(R.id.textQtyVisited);
                            textQty.setText("* "+qtyView+" pessoas visitaram esta Comum");
                            textQty.setTextColor(EnderecoController.this.getResources().getColor(R.color.darkblue));
                        }catch (Exception e){

                            util.snackBar(tabLayout,"Não foi possível verificar a quantidade de visitas no momento");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    // A failed request is reported only when the caller asked for rendering; the
                    // silent prefetch stays quiet.
                    if(getImages){
                        util.snackBar(tabLayout,"Sem comunicação com o servidor, tente novamente em instantes :(");
                    }
                }
                // Runs for every outcome. hideProgressDialog does nothing when no dialog is
                // showing, as in the prefetch path.
                hideProgressDialog();
            }
        },sessionApp.isVersionAlreadyChecked(),congregacao);
    }
    /**
     * Needs a registered church. For id 0 it starts a silent registration and asks the user to try
     * again, rather than waiting for the result.
     */
    public void openWords(View view) {
        if(util.connectedToInternet()) {
            if(congregacao.getId_ccbapps() > 0){
                Intent intent = new Intent(getApplicationContext(), ChurchWordsActivity.class);
                // The intent is started from the application context, not the activity, and
                // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("church_id",congregacao.getId_ccbapps());
                intent.putExtra("neighbor",congregacao.getBairro());
                startActivity(intent);
            }else{
                util.showProgressDialog("Preparando... Tente novamente em segundos",1000);
                createInstantChurch(false);
            }
        }else{
            util.snackBar(tabLayout,"Sem conexão com a internet");
        }
    }
    /**
     * Posts the local church with its country, state and city names so the server can create or
     * match it. A returned id is stored both in memory and in the database, the API client is
     * rebound to it, and the images are fetched. A response with an "error" key hands off to
     * polling instead.
     */
    private void createInstantChurch(final boolean getImages){
        CidadeOperations cidadeOperations = new CidadeOperations(sessionApp);
        List<String> districtNames = cidadeOperations.getCountryStateCityByCityId(congregacao.getCidade_id());
        CcbAppsApi ccbAppsApi = new CcbAppsApi(sessionApp,this,4);
        ccbAppsApi.postChurchValidationInstantly(new AsyncResponseJsonObject() {
            @Override
            public void processFinish(JSONObject output) {
                try {
                    if (output == null) {
                        if(getImages){
                            util.snackBar(tabLayout,"Sem comunicação com o servidor, tente novamente em instantes :(");
                            hideProgressDialog();
                        }
                    } else {
                        if (output.has("error")) {
                            // Polling starts at 500 and adds 500 on each pass while the value is
                            // 3000 or less. The passes therefore check at 500, 1000 and so on up
                            // to 3500, seven checks about half a second apart, before the timeout
                            // message.
                            listenToCcbAppPostRequest(500,getImages);
                        } else {
                            // Going through String.valueOf accepts the id whether the JSON holds
                            // it as a number or as a string; 42 and "42" both become 42.
                            Integer id_ccbapps = Integer.parseInt(String.valueOf(output.get("id")));
                            if (id_ccbapps > 0) {
                                EnderecoController.this.congregacao.setId_ccbapps(id_ccbapps);

                                // Persisting the new id keeps the church registered when the
                                // screen is opened again, so createInstantChurch is not repeated.
                                congregacaoOperations.updateIdCcbApps(congregacao.getId_ccbapps(),congregacao.getId());
                                ccbAppsApiChurch = new CcbAppsApiChurch(EnderecoController.this,sessionApp,congregacao.getId_ccbapps());
                                getChurchImages(getImages);
                            }else{
                                if(getImages){
                                    util.snackBar(tabLayout,"Sem comunicação com o servidor, tente novamente em instantes :(");
                                    hideProgressDialog();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any parse or runtime error in the response ends the chain. The message and
                    // the dialog hide apply only when images were requested.
                    if(getImages) {
                        util.snackBar(tabLayout, "Ocorreu um erro ao processar as imagens desta igreja :(. Tente novamente em instantes");
                        hideProgressDialog();
                    }
                }
            }
        },congregacao,districtNames);
    }
    // Polls every 500 ms until the church gets a cloud id, giving up once inicio exceeds 3000
    private void listenToCcbAppPostRequest(final int inicio,final boolean getImages){
        // The Handler is created on the current thread, here the main thread, so each check runs
        // on the UI thread and may touch views.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each pass reads only the in-memory id. A positive id is persisted, the client is
                // rebound, and the images are fetched, just as in the direct success path of
                // createInstantChurch.
                if(congregacao.getId_ccbapps() > 0){

                    congregacaoOperations.updateIdCcbApps(congregacao.getId_ccbapps(),congregacao.getId());
                    ccbAppsApiChurch = new CcbAppsApiChurch(EnderecoController.this,sessionApp,congregacao.getId_ccbapps());

                    getChurchImages(getImages);
                }else if(congregacao.getId_ccbapps() == -1){
                    if(getImages) {
                        util.snackBar(tabLayout,"Não foi possível se comunicar com o servidor corretamente, tente novamente em instantes.");
                        hideProgressDialog();
                    }
                }else if(inicio <= 3000){
                    listenToCcbAppPostRequest(inicio + 500,getImages);
                }else{
                    if(getImages) {
                        util.snackBar(tabLayout,"O tempo de carregamento das imagens foi excedido, tente novamente em instantes.");
                        hideProgressDialog();
                    }
                }
            }
        },500);
    }


    /**
     * Needs READ_EXTERNAL_STORAGE. Without it, permission is requested under RESULT_LOAD_IMAGE,
     * and onRequestPermissionsResult calls this method again if the user grants it. The chosen
     * image comes back through onActivityResult.
     */
    private void startOpenUpload(){
        if(util.connectedToInternet()) {

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent = Intent.createChooser(intent, "Selecione uma imagem");
                startActivityForResult(intent, RESULT_LOAD_IMAGE);
            }else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, RESULT_LOAD_IMAGE);
            }

        }else{
            util.snackBar(tabLayout,"Sem conexão com a internet");
        }

    }
    /**
     * The flag is raised before the login check so a second tap during the check is ignored. The
     * send and cancel buttons are hidden at once.
     */
    public void sendImageToAmazon(View view){
        if(!sendingImage) {
            sendingImage = true;
            relativeLayoutFabs.setVisibility(View.GONE);
            showProgressDialog();
            if(genericController.isLoggedAndConnected(view)) {
                sendingImage = true;
                // The extension is the text after the last dot, lowercased; "/pics/IMG.Photo.JPG"
                // gives "jpg". It is sent with the file bytes.
                String[] extensionExplode = pendingPicture.split("\\.");
                String extension = extensionExplode[extensionExplode.length - 1].toLowerCase();

                ccbAppsApiChurch.postChurchImage(new AsyncResponseString() {
                    @Override
                    public void processFinish(String output) {

                        // The badge is incremented in place instead of refetching the list.
                        // Clearing pendingPicture keeps the preview as an ordinary gallery child,
                        // because a tab switch removes the last child only while a picture is
                        // pending.
                        if (output.equals("success")) {
                            util.snackBar(tabLayout, "Imagem enviada com sucesso! Obrigado pela contribuição :)");
                            pendingPicture = "";
                            BadgeDrawable badgeDrawable = tabLayout.getTabAt(1).getOrCreateBadge();
                            badgeDrawable.setNumber(badgeDrawable.getNumber() + 1);
                            // The contribution total is raised in the session and saved under
                            // "totalContribution", so the drawer counter updated just after shows
                            // the new value.
                            sessionApp.setTotalContribution(sessionApp.getTotalContribution() + 1);
                            settingOperations.genericUpdateInt(EnderecoController.this, "totalContribution", sessionApp.getTotalContribution());
                            genericController.updateMenuContributions();
                            sessionApp.setUpdateSettingsHome(true);

                            util.basicNotification(getApplicationContext(),
                                    "Nova Imagem adicionada com sucesso!",
                                    "Obrigado por contribuir. As imagens já estão disponíveis para todos os usuários!");
                            labelSendImage.setVisibility(View.GONE);
                        } else if (output.equals("fail")) {
                            util.snackBar(tabLayout, "Falha ao processar a imagem, tente novamente em instantes :(");
                        } else {
                            util.snackBar(tabLayout, "Erro temporário, verifique m instantes se sua imagem foi corretamente carregada");
                        }
                        // Every response branch ends by releasing the send guard and hiding the
                        // dialog.
                        sendingImage = false;
                        hideProgressDialog();
                    }


                }, util.getFileDataFromPath(pendingPicture, extension), extension);
            }else{
                hideProgressDialog();
                sendingImage = false;
            }
        }
    }
    /**
     * Discards the preview by removing the last child of the image container, which
     * onActivityResult scrolls to after processImage adds it.
     */
    public void cancelSendImage(View view){
        pendingPicture = "";
        linearLayoutImages.removeViewAt(linearLayoutImages.getChildCount() - 1);
        relativeLayoutFabs.setVisibility(View.GONE);
    }
    public void editChurch(View view){
        if(genericController.isUserValid()){
            genericController.navigateToAddressEdit(this,String.valueOf(congregacao.getCidade_id()),congregacao.getBairro(),cidade);
        }

    }
    /**
     * Info dialog for the gallery. A child count of 1 means the container holds only its initial
     * child with no images, and the same test is used by the tab listener, so a review can only be
     * asked for when images are shown and the church is registered.
     */
    public void dialogGalleryInfo(View view){
        new MaterialAlertDialogBuilder(this)
                .setTitle("Informações da Galeria")
                .setMessage("* Caso alguma imagem esteja 'incompatível' clique na opção 'Solicitar Revisão' para informar o administrador;\n\n" +
                        "* Cada igreja possui um limite de envios no servidor;\n\n" +
                        "* Cada imagem é enviada e carregada individualmente, uma por vez;\n\n" +
                        "* O usuário responsável pela imagem está sujeito a 'Política de Envio de Imagens';\n")
                .setPositiveButton("Solicitar Revisão", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (linearLayoutImages.getChildCount() == 1) {
                            util.snackBar(tabLayout, "Não há imagens disponíveis");
                        } else {
                            if (congregacao.getId_ccbapps() > 0) {
                                dialogTypeSituationReason();
                            } else {
                                util.snackBar(tabLayout, "No momento não é possível reportar esta galeria, tente novamente em instantes");
                            }
                        }
                    }
                })
                .setNegativeButton("Política de Envio", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        congregacaoService.policyMessage(new AsyncResponseBoolean() {
                            @Override
                            public void processFinish(boolean output) {
                                // The user's answer to the policy dialog is stored in the session,
                                // which startSendPhoto checks before offering the picker.
                                sessionApp.setAcceptImagePolicy(output);
                            }
                        });
                    }
                })
                .setNeutralButton("Fechar", null)
                .show();
    }
    /**
     * Asks for a free-text reason and posts it as a review request for this church's images. An
     * empty reason is rejected before any network call.
     */
    private void dialogTypeSituationReason() {
        final EditText edittext = new EditText(this);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Revisão das Imagens")
                .setMessage("Explique o motivo, detalhadamente, para a solicitação")
                .setView(edittext)
                .setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showProgressDialog();
                        String message = edittext.getText().toString();
                        if (message.isEmpty()) {
                            util.snackBar(tabLayout, "Não foi possível enviar, precisamos de uma explicação para atender seu pedido :(");
                            hideProgressDialog();
                        } else {
                            if (util.connectedToInternet()) {
                                ccbAppsApiChurch.postReportChurchImageSituation(new AsyncResponseBoolean() {
                                    @Override
                                    public void processFinish(boolean output) {
                                        hideProgressDialog();
                                        if (output)
                                            util.snackBar(tabLayout, "Revisão enviada com sucesso! Obrigado, iremos verificar sua solicitação :)");
                                        else
                                            util.snackBar(tabLayout, "Ocorreu um erro temporário! Tente enviar sua revisão em instantes");
                                    }
                                }, message);

                            } else {
                                util.snackBar(tabLayout, "Sem conexão com a internet");
                                hideProgressDialog();
                            }
                        }
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }
    /**
     * Needs a valid user. More than six children in the image container blocks new uploads. The
     * policy dialog appears until it has been accepted once in the session, and only an accepting
     * answer goes on to the picker.
     */
    public void startSendPhoto(View view){
        if(genericController.isUserValid()) {
            if (linearLayoutImages.getChildCount() > 6)
                util.snackBar(tabLayout, "Esta igreja já possui 5 ou mais imagens, obrigado :)");
            else {
                if (!sessionApp.isAcceptImagePolicy()) {
                    congregacaoService.policyMessage(new AsyncResponseBoolean() {
                        @Override
                        public void processFinish(boolean output) {
                            sessionApp.setAcceptImagePolicy(output);
                            if (output) {
                                startOpenUpload();
                            }
                        }
                    });
                } else {
                    startOpenUpload();
                }
            }
        }
    }
    public void modalLegends(View view){
        genericController.modalLegends();
    }
    /**
     * Passes the route text, the share text and SHARE_PHOTO_PERMISSION, so a permission grant can
     * resume photo sharing through onRequestPermissionsResult.
     */
    public void chooseShareOptions(View view){
        congregacaoService.chooseShareOptions(enderecoGps,addressToShare,SHARE_PHOTO_PERMISSION);
    }
    public void toggleVisited(View view){
        congregacaoService.toggleVisited(congregacao,genericController,congregacaoOperations,sessionApp);
    }

    /**
     * Toggles this church as the user's own. If it is already the stored one,
     * finishCheckCommon(-1) unmarks it at once. Otherwise a confirmation dialog names the church
     * that would be replaced, when that church is found locally by its remote id.
     */
    public void checkCommonChurch(View view){
        if(genericController.isLoggedAndConnected(view)) {
            if (congregacao.getId_ccbapps() > 0) {
                if (congregacao.getId_ccbapps() == sessionApp.getUserCcbAppsId()) {
                    finishCheckCommon(-1);
                } else {
                    String message = "Marcar '" + congregacao.getBairro() + "' como sua Comum?";
                    if (sessionApp.getUserCcbAppsId() > 0) {
                        Congregacao congregacaoMyChosen = congregacaoOperations.getCongregacaoByCcbAppsId(sessionApp.getUserCcbAppsId());
                        if (congregacaoMyChosen != null) {
                            message = message + "\n\n Atualmente sua Comum está marcada como '" + congregacaoMyChosen.getBairro() + "'. Ela será substituída.";
                        }
                    }

                    new MaterialAlertDialogBuilder(this)
                            .setTitle("Marcar minha Comum")
                            .setMessage(message)
                            .setPositiveButton("Marcar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finishCheckCommon(congregacao.getId_ccbapps());
                                }
                            })
                            .setNeutralButton("Cancelar", null)
                            .show();
                }
            } else {
                util.alertbox("Marcar Comum", "Não foi possível encontrar esta igreja na nuvem. Seu aplicativo pode estar desatualizado ou a igreja pode ter sido removida.\n\n" +
                        " Tente novamente mais tarde, se o problema persistir entre em contato conosco pelo email 'suporte@app.example'");
            }
        }
    }
    /**
     * Sends the "church_id" column for the user. The argument -1 becomes the text "null" and any
     * other number its digits, for example 42 becomes "42". A null response, or one whose "user"
     * is null, counts as failure.
     */
    private void finishCheckCommon(int number){
        util.showProgressDialog("",400);
        CcbAppsApi ccbAppsApi = new CcbAppsApi(sessionApp,this,2);
        ccbAppsApi.postUpdateColumn(new AsyncResponseJsonObject() {
            @Override
            public void processFinish(JSONObject output) {
                if(output == null || output.isNull("user")){
                    util.snackBar(tabLayout,"Não foi possível atualizar a comum, tente novamente em instantes.");
                }else {
                    // Marking or unmarking is decided by comparing this church with the stored id,
                    // not by the argument. The new value is kept in the session and saved as
                    // "userCcbAppsId", and the buttons are refreshed.
                    if(congregacao.getId_ccbapps() == sessionApp.getUserCcbAppsId()){
                        sessionApp.setUserCcbAppsId(0);
                        settingOperations.genericUpdateInt(getApplicationContext(), "userCcbAppsId", 0);
                        congregacaoService.updateButtonCommon(0,0);
                        util.snackBar(tabLayout, "Comum Desmarcada :)");
                    }else{
                        sessionApp.setUserCcbAppsId(congregacao.getId_ccbapps());
                        settingOperations.genericUpdateInt(getApplicationContext(), "userCcbAppsId", congregacao.getId_ccbapps());
                        congregacaoService.updateButtonCommon(sessionApp.getUserCcbAppsId(),congregacao.getId_ccbapps());
                        util.snackBar(tabLayout, "Comum Marcada :)");
                    }

                }
            }
        },sessionApp.getUserId(),"church_id",String.valueOf(number == -1 ? "null" : number));
    }
    /**
     * From Android 6.0 (API 23), location permission is asked at runtime. On a grant,
     * onRequestPermissionsResult resumes with checkChurchPrecision; older versions go straight
     * there.
     */
    public void prepareNavigation(View view){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if(util.hasLocationPermission(getApplicationContext())) {
                    checkChurchPrecision();

                }else{
                    ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},NAVIGATION_PERMISSION);
                }
            }else{
                checkChurchPrecision();
            }
        }catch (Exception ex){
            System.out.println(ex);
        }

    }

    /**
     * Fills the address, phone, CEP and postal rows, hiding the empty ones. It also builds
     * addressToShare and returns the route text. With street "Rua A", number "10" and neighborhood
     * "Centro", the result is "Rua A, 10 - Centro"; with no street it is just the neighborhood.
     */
    private String criaSelecaoDeEndereco(Congregacao congregacao) {

        String enderecoGPS = "";
        try {

            String enderecoCompartilhado;

            TextView enderecoText = findViewById(R.id.textAddress);
            if(!util.isNullOrEmpty(congregacao.getEndereco())){
                enderecoGPS = congregacao.getEndereco()+", "+congregacao.getNumero()+" - "+congregacao.getBairro();
                enderecoCompartilhado = "- Endereco: "+congregacao.getEndereco()+", "+congregacao.getNumero()+"\n";
                enderecoText.setText("Endereço:\n   "+congregacao.getEndereco()+", "+congregacao.getNumero());
                if(!util.isNullOrEmpty(congregacao.getComplemento())){
                    enderecoText.setText(enderecoText.getText().toString()+"\n   ("+congregacao.getComplemento()+")");
                }
            }else{
                enderecoGPS = congregacao.getBairro();
                enderecoCompartilhado = "- Endereco: "+congregacao.getBairro()+"\n";
                enderecoText.setText(congregacao.getBairro());

            }

            if(util.isNullOrEmpty(congregacao.getTelefone())){
                findViewById(R.id.rowPhone).setVisibility(View.GONE);

            }else{
                TextView textPhone = findViewById(R.id.textPhone);
                textPhone.setText("Telefone:\n   "+congregacao.getTelefone());
                enderecoCompartilhado += "- Telefone: "+congregacao.getTelefone()+"\n";
            }

            if(util.isNullOrEmpty(congregacao.getCep())){
                findViewById(R.id.rowCep).setVisibility(View.GONE);
            }else{
                TextView textCep = findViewById(R.id.textCep);
                textCep.setText("CEP:\n   "+congregacao.getCep());
                enderecoCompartilhado += "- CEP: "+congregacao.getCep()+"\n";
            }

            if(util.isNullOrEmpty(congregacao.getCaixa_postal())){
                findViewById(R.id.rowPostal).setVisibility(View.GONE);
            }else{
                TextView textPostal = findViewById(R.id.textPostal);
                textPostal.setText("Caixa Postal: \n   "+congregacao.getCaixa_postal());
                enderecoCompartilhado += "- Caixa Postal: "+congregacao.getCaixa_postal()+"\n";
            }

            TableLayout ministryLayout = findViewById(R.id.contentMinistry);
            TableLayout aditicionalLayout = findViewById(R.id.contentAditional);

            // The ministry and additional-info helpers fill their tables and return text that is
            // appended to the shared text.
            String ministryContent = congregacaoService.setupServiceMinistryChurchInfo(congregacao,ministryLayout);
            String addcontet = congregacaoService.setupAditicionalChurchInfo(congregacao,aditicionalLayout);


            // Pads the header title with trailing spaces
            String nameHeader = congregacao.getBairro();
            // Names of 100 characters or more are left as they are; "Centro" (6 characters) gets
            // 94 spaces.
            for(int i=nameHeader.length(); i<100;i++){
                nameHeader += " ";
            }
            addressToShare = congregacao.getBairro()+"\n"+enderecoCompartilhado+ministryContent+addcontet;
            TextView tituloEndereco = findViewById(R.id.tituloEndereco);
            tituloEndereco.setText(nameHeader);

            // Precision 2 shows a medium warning and 3 a low warning; any other value leaves the
            // precision label unchanged.
            if(congregacao.getPrecision() == 2){
                TextView textPrecision = findViewById(R.id.textPrecision);
                textPrecision.setText("* A precisão desta rota está MÉDIA");
                textPrecision.setTextColor (Color.parseColor("#ff9900"));
            }else if(congregacao.getPrecision() == 3){
                TextView textPrecision = findViewById(R.id.textPrecision);
                textPrecision.setText("* A precisão desta rota está BAIXA");
                textPrecision.setTextColor (Color.parseColor("#ff0000"));
            }

            // This can only be empty when there is no street and the neighborhood is empty, in
            // which case the city name is used.
            if(enderecoGPS.equals("")){
                enderecoGPS = cidade;
            }

        } catch (Exception e) {
            // Any failure is sent to the error service with whether the church was null. The
            // method then returns whatever route text was built before the failure, which may be
            // empty.
            boolean isCongregacaoNull = congregacao == null;
            String sql = "Erro ao abrir Endereco. Congregacacao: "+isCongregacaoNull;
            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
            ccbAppsApiErrors.sendError(this,sessionApp,"EnderecoController criaSelecaoDeEndereco()",e.getMessage(),sql);
        }

        return enderecoGPS;
    }

    /**
     * Precision 1 opens navigation directly, 2 asks for confirmation first, and any other value
     * only offers to copy the route text instead of opening a route.
     */
    private void checkChurchPrecision(){
        if(congregacao.getPrecision() == 1){
            openNavigation();
        }else if(congregacao.getPrecision() == 2){
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Atenção! Nível 'Médio' de Precisão")
                    .setMessage("Atenção! Nível de precisão 'Médio' para este endereço. Isto pode não indicar o endereço exato da igreja")
                    .setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            openNavigation();
                        }
                    })
                    .setNegativeButton("Cancelar",null)
                    .show();
        }else{
            new MaterialAlertDialogBuilder(this)
                    .setTitle("Atenção! Nível 'Baixo' de Precisão")
                    .setMessage("Atenção! O nível de precisão da rota desta igreja é 'Baixo'! Copie o endereço e teste no seu aplicativo de rotas.")
                    .setPositiveButton("Copiar agora", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            util.copyText(EnderecoController.this,enderecoGps);
                            util.snackBar(tabLayout,"Endereço copiado com sucesso!");}
                    })
                    .setNegativeButton("Cancelar",null)
                    .show();
        }
    }
    /**
     * Offers Waze and Google Maps only when installed, plus "Outros" every time. The tapped index
     * selects the item whose name tells simpleMapRoute which app to use.
     */
    private void openNavigation(){
        List<String> itemsOptions = new ArrayList<String>();
        if(util.isPackageInstalled("com.waze")){
            itemsOptions.add("Waze");
        }
        if(util.isPackageInstalled("com.google.android.apps.maps")){
            itemsOptions.add("Google Maps");
        }
        itemsOptions.add("Outros");

        if(itemsOptions.size() > 0) {
            final ObjectDrawerItem[] items = new ObjectDrawerItem[itemsOptions.size()];
            for(int i=0;i<itemsOptions.size();i++){
                items[i] = new ObjectDrawerItem(R.drawable.ic_action_map,itemsOptions.get(i));
            }
            ListAdapter adapter = genericController.adapterDialog(items);

            new MaterialAlertDialogBuilder(this)
                    .setTitle("Onde você quer abrir?")
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                new Geolocalization(sessionApp, getApplicationContext(), EnderecoController.this).simpleMapRoute(congregacao, items[which].name);
                            } catch (Exception ex) {
                                util.snackBar(tabLayout, "Erro ao abrir o aplicativo de mapas");
                            }
                        }
                    })
                    .show();
        }
        else{
            try{
                String address = "geo:0,0?q=" + congregacao.getLatitude() + "," + congregacao.getLongitude()+"(Igreja)";
                Intent mapIntent = util.linkToWithFlag(address);
                startActivity(mapIntent);
            }catch (Exception ex){
                util.snackBar(tabLayout, "Não foi possível abrir um aplicativo de mapas no momento");}
        }
    }
    /**
     * Only registered churches are offered a sync, and only when online. The confirmation shows
     * the date of the last sync.
     */
    private void confirmDownloadData(){
        if(congregacao.getId_ccbapps() > 0) {
            if(util.connectedToInternet()) {
                String message = "Deseja verificar se existem novos dados para esta igreja?\n\n" +
                        "A última sincronização foi no dia: '" + congregacao.getAtualizacao() + "';\n\n" +
                        "Você pode sincronizar dados de cada igreja uma vez ao dia;\n\n";

                new MaterialAlertDialogBuilder(this)
                        .setTitle("Sincronização de Dados")
                        .setMessage(message)
                        .setPositiveButton("Sincronizar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                downloadChurchData();
                            }
                        })
                        .setNegativeButton("Cancelar", null)
                        .show();
            }else{
                util.snackBar(tabLayout,"Conecte-se a internet para pegar os dados online");
            }
        }else{
            util.snackBar(tabLayout,"Igreja já está sincronizada com os dados na nuvem :)");
        }
    }
    /**
     * Rebinds the client and asks for the church details. "update", or a pending temp flag,
     * applies the download, reloads the church from the database by local id, rebuilds the views
     * and refetches images. "already_updated" only refetches images, and "not_found" only reports.
     * A null response throws on getString and falls into the communication-failure message.
     */
    private void downloadChurchData(){
        showProgressDialog();
        ccbAppsApiChurch = new CcbAppsApiChurch(this,sessionApp,congregacao.getId_ccbapps());
        ccbAppsApiChurch.getChurchDetails(new AsyncResponseJsonObject() {
            @Override
            public void processFinish(JSONObject output) {
                try {
                    String message = output.getString("message");
                    if (message.equals("update") || sessionApp.isTempFlag()) {
                        // The temp flag is cleared before applying, so onRestart does not start
                        // the same download again.
                        sessionApp.setTempFlag(false);
                        String result = congregacaoService.setupChurchFromDownload(output, congregacao, sessionApp);
                        if (result.equals("success")) {
                            congregacao = congregacaoOperations.getCongregacaoById(String.valueOf(congregacao.getId()));
                            enderecoGps = criaSelecaoDeEndereco(congregacao);
                            util.snackBar(tabLayout, "Igreja atualizada com sucesso!");
                            getChurchImages(false);
                        } else {
                            util.snackBar(tabLayout, "Ocorreu um erro ao sincronizar esta igreja. Um email foi enviado ao administrador.");
                        }
                    } else if (message.equals("already_updated")) {
                        util.snackBar(tabLayout, "Igreja já está com a versão mais atual enviada :)");
                        getChurchImages(false);
                    } else if (message.equals("not_found")) {
                        util.snackBar(tabLayout, "Igreja não encontrada online. Ela pode ter sido removida");
                    }
                }catch (Exception ex) {
                    util.snackBar(tabLayout, "Ocorre uma falha na comunicação com o servidor, tente novamente em instantes...");
                }

                hideProgressDialog();
            }
        },congregacao);

    }
    /**
     * One dialog is created on first use and reused by every caller. hideProgressDialog checks
     * isShowing, so extra hide calls do nothing.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Carregando...");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Same permission flow as prepareNavigation, but under MAP_PERMISSION, so a grant resumes with
     * openMaps.
     */
    private void prepareOpenMaps() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (util.hasLocationPermission(getApplicationContext())) {
                    openMaps();

                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, MAP_PERMISSION);
                }
            } else {
                openMaps();
            }
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }
    /**
     * getMapAsync calls back onMapReady on this activity when the map in the "map" fragment is
     * ready.
     */
    private void openMaps(){
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Without either location permission the method returns before adding a marker.
        // setMyLocationEnabled below requires one of these permissions.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A latitude of exactly 0 counts as missing coordinates. Otherwise a titled marker is
        // placed, a hint about tapping it appears after 400 ms, and the camera centers on it and
        // zooms to level 14.
        if(congregacao.getLatitude() !=0) {
            LatLng marker = null;
            try {
                marker = new LatLng(congregacao.getLatitude(), congregacao.getLongitude());
                MarkerOptions options = new MarkerOptions()
                        .position(marker)
                        .title(congregacao.getBairro());
                options.getInfoWindowAnchorU();

                mMap.addMarker(options);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        util.snackBar(tabLayout, "Clique no marcador para mais opções");
                    }
                }, 400);
            }catch (Exception ex){}

            if(marker != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(marker));
            }
            googleMap.setMyLocationEnabled(true);

            mMap.setOnMarkerClickListener(this);
            mMap.moveCamera(CameraUpdateFactory.zoomTo(14f));
        }else{
            util.snackBar(tabLayout,"Essa igreja está sem coordenadas :(");
        }
    }
    /**
     * The speed preference is stored in tenths, with a default of 10; 10 gives a rate of 1.0 and
     * 15 gives 1.5. An unsupported device language is only logged, and a failed engine start shows
     * a toast.
     */
    private void configTextToSpeech(){
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences(getString(R.string.preferencesFileName),MODE_PRIVATE);
        textSpeecher = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener(){
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {

                    int result = textSpeecher.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA
                            || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "The Language is not supported!");
                    } else {

                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                    int speed=sharedPref.getInt(getString(R.string.speecherSpeed),10);
                    textSpeecher.setSpeechRate((float) (speed / 10.0));
                } else {
                    Toast.makeText(getApplicationContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Finds the church either by the "congregacaoId" extra or by the "cidade" and "bairro" extras,
     * where any "noFilter" extra turns on noFilter. When started from a notification, settings are
     * first loaded into the session.
     */
    private void setupIntent() {
        Intent it = getIntent();
        if (it.hasExtra("notification")) {
            comeFromNotification = true;
            settingOperations.setupSettings(sessionApp, getApplicationContext());
        }
        cidade = it.getStringExtra("nomeCidade");
        boolean noFilter = it.hasExtra("noFilter")?true:false;
        if(it.hasExtra("congregacaoId")) {
            congregacao = congregacaoOperations.getCongregacaoById(it.getStringExtra("congregacaoId"));
        }else{
            congregacao = congregacaoOperations.getCongregacaoPorCidadeEBairro(this, it.getStringExtra("cidade"), it.getStringExtra("bairro"),noFilter);
        }
    }

    /**
     * Position 0 is the address panel, 1 the gallery, and any other position the map. The gallery
     * loads images only while the container has its single initial child, so it loads once. Every
     * selection of the map tab runs the permission check again.
     */
    private void setupTabLayout(){
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if(tab.getPosition() == 1){

                    relativeAddress.setVisibility(View.GONE);
                    linearMap.setVisibility(View.GONE);
                    relativeImage.setVisibility(View.VISIBLE);
                    if(linearLayoutImages.getChildCount() == 1){
                        loadImagesInViews();
                    }
                }else {
                    // Leaving the gallery with a preview still pending discards it, the same way
                    // cancelSendImage does.
                    if(!pendingPicture.isEmpty()) {
                        linearLayoutImages.removeViewAt(linearLayoutImages.getChildCount() - 1);
                        pendingPicture = "";
                        relativeLayoutFabs.setVisibility(View.GONE);
                    }
                    if(tab.getPosition() == 0) {
                        relativeAddress.setVisibility(View.VISIBLE);
                        linearMap.setVisibility(View.GONE);
                        relativeImage.setVisibility(View.GONE);
                    }else{
                        relativeAddress.setVisibility(View.GONE);
                        relativeImage.setVisibility(View.GONE);
                        linearMap.setVisibility(View.VISIBLE);

                        prepareOpenMaps();
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }
    /**
     * Assigns the views used by the tab listener and the upload flow, then sets the visited and
     * common buttons from the church and session. The API client is made here only for a
     * registered church.
     */
    private void setupFormFields(){
        genericController = new GenericController(sessionApp,this);
        tabLayout = findViewById(R.id.tabs);
        relativeAddress = findViewById(R.id.relative_address);
        relativeImage = findViewById(R.id.relative_image);
        linearLayoutImages = findViewById(R.id.linear_layout_images);
        relativeLayoutFabs = findViewById(R.id.relative_layout_fabs);
        linearMap = findViewById(R.id.linear_map);
        labelSendImage = findViewById(R.id.label_send_image);

        congregacaoService = new CongregacaoService(this,tabLayout);
        congregacaoService.updateButtonVisited(congregacao.isVisitada());
        congregacaoService.updateButtonCommon(sessionApp.getUserCcbAppsId(),congregacao.getId_ccbapps());
        if(congregacao.getId_ccbapps() > 0)
            ccbAppsApiChurch = new CcbAppsApiChurch(this,sessionApp,congregacao.getId_ccbapps());

        // A menu position of -1 is stored in the session when this screen opens.
        sessionApp.setMenuPosition(-1);

    }

    private void updateSettings(){
        if(sessionApp.isFullScreen()){
            util.setFullScreen();
        }

    }

    /**
     * Handles only a successful picker result with data. A null path or a failed processImage
     * shows the allowed formats (jpg, jpeg, png). On success the path becomes pendingPicture, and
     * after 500 ms the list scrolls to the new preview and the send and cancel buttons appear.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        if (reqCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data) {

            showProgressDialog();
            String picturePath = congregacaoService.getImagePathFromTempData(data);
            if(picturePath == null){
                hideProgressDialog();
                util.alertbox("Enviar imagens","Não foi possível carregar esta imagens corretamente. Verifique se você adicionou nos formatos 'jpg', 'jpeg' ou 'png'");
            }else{
                boolean resultAdded = congregacaoService.processImage(picturePath,linearLayoutImages);
                if(resultAdded){
                    pendingPicture = picturePath;
                    new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) findViewById(R.id.scroll_images)).fullScroll(ScrollView.FOCUS_DOWN);

                                relativeLayoutFabs.setVisibility(View.VISIBLE);
                                hideProgressDialog();
                                labelSendImage.setVisibility(View.GONE);
                            }
                    },500);
                }else{
                    hideProgressDialog();
                    util.alertbox("Enviar imagens","Adicione imagens apenas nos formatos 'jpg', 'jpeg' ou 'png'");
                }
            }
        }
    }
    /**
     * Each code resumes the action that asked, and only when the first result is granted; a denial
     * does nothing further. util.simpleProgressDialog runs for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        util.simpleProgressDialog();
        if(requestCode == NAVIGATION_PERMISSION){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkChurchPrecision();
            }
        }else if(requestCode == SHARE_PHOTO_PERMISSION){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                congregacaoService.prepareToSharePhoto();
            }
        }else if(requestCode == RESULT_LOAD_IMAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startOpenUpload();
            }
        }else if(requestCode == MAP_PERMISSION){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openMaps();
            }
        }
    }

    /**
     * The speech engine is stopped and released here; onStart builds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(textSpeecher.isSpeaking()) {
            textSpeecher.stop();
        }
        textSpeecher.shutdown();
    }

    /**
     * A restart flag replaces this screen with EstadoController. A pending address-settings change
     * clears both update flags and refreshes the settings and the drawer. Separately, a set temp
     * flag starts a sync when online.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(sessionApp.isRestartApp()){
            sessionApp.setRestartApp(false);
            finish();
            Intent it = new Intent(this, EstadoController.class);
            startActivity(it);
        }else if(sessionApp.isUpdateSettingsAddress()){
            sessionApp.setUpdateSettingsHome(false);
            sessionApp.setUpdateSettingsAddress(false);
            updateSettings();

            genericController.updateAllMenuData();
            genericController.updateMenuLogin(null);

        }
        if(sessionApp.isTempFlag()){
            if(util.connectedToInternet()) {
                downloadChurchData();
            }

        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator after the activity state is restored.
        mDrawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        // Coming from a notification, back opens EstadoController with "inicio" set to "1" instead
        // of only finishing.
        if (item.getItemId() == R.id.back) {
            if(comeFromNotification){
                Intent it = new Intent(this, EstadoController.class);
                it.putExtra("inicio", String.valueOf(1));
                startActivity(it);
            }else{
                finish();
            }
        }else if(item.getItemId() == R.id.listen){
            // The listen item toggles speech. Starting it shows the address panel, sets the stop
            // icon, and reads addressToShare, replacing anything already queued.
            if(textSpeecher != null) {
                if (textSpeecher.isSpeaking()) {
                    item.setIcon(R.drawable.ic_action_volume_up);
                    textSpeecher.stop();
                } else {
                    relativeAddress.setVisibility(View.VISIBLE);
                    linearMap.setVisibility(View.GONE);
                    relativeImage.setVisibility(View.GONE);
                    item.setIcon(R.drawable.ic_action_stop);
                    textSpeecher.speak(addressToShare, TextToSpeech.QUEUE_FLUSH, null);
                }
            }else{
                util.snackBar(relativeAddress,"Preparando...");
            }
        }else if(item.getItemId() == R.id.download_church) {
            confirmDownloadData();
        }else if(item.getItemId() == R.id.more){
            // The listeners for the route and share entries are attached when the overflow item is
            // tapped. The first two submenu items are matched by id, so their order does not
            // matter.
            for(int i=0;i<=1;i++){
                MenuItem itemMenu =  item.getSubMenu().getItem(i);
                if(itemMenu.getItemId() == R.id.alert_route){
                    itemMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {

                            prepareNavigation(null);
                            return true;
                        }
                    });
                }else if(itemMenu.getItemId() == R.id.alert_share){
                    itemMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(MenuItem arg0) {

                            chooseShareOptions(null);
                            return true;
                        }
                    });

                }
            }
        }
        // Every item, including the ones handled above, is then passed to the drawer toggle before
        // the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.address, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returning false lets the map run its default marker behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
    /**
     * Spreads startup work over two one-second delays. Paper is initialized before the image
     * prefetch and before updateDrawerStatistics, which reads the Paper "words" book when the
     * screen came from a notification. After the second delay the visit is saved to history and
     * rating is enabled.
     */
    private void postActionsExecuteOnce(){

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Paper.init(getApplicationContext());
                getUrlImages();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        congregacaoService.saveHistory(congregacao,sessionApp);

                        updateDrawerStatistics();
                        sessionApp.setCanRate(true);
                    }
                },1000);
            }
        },1000);

    }
    /**
     * Connects the drawer to the toolbar toggle and sends menu taps to a DrawerItemClickListener,
     * which the drawer header also uses.
     */
    private void configDrawer(){
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout_address);
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                findViewById(R.id.toolbar),
                (R.string.drawer_open),
                (R.string.drawer_close)
        );

        drawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();

        NavigationView navigationView = findViewById(R.id.navView);

        drawerItemClickListener = new DrawerItemClickListener(drawerLayout,sessionApp,null,this);
        navigationView.setNavigationItemSelectedListener(drawerItemClickListener);

    }
    /**
     * Fills the drawer header and the counter next to each menu entry from the session. When
     * opened from a notification, the church, visited and word totals are first recounted from the
     * database and Paper. The "new" counters are shown with a plus sign only when above zero, and
     * any failure leaves the drawer as it was.
     */
    private void updateDrawerStatistics(){
        NavigationView navigationView = findViewById(R.id.navView);
        final View headerView = navigationView.getHeaderView(0);
        genericController.updateMenuLogin(headerView);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerItemClickListener.dinamicNavigation(headerView.getId());
            }
        });

        try {
            if(comeFromNotification) {
                sessionApp.setTotalChurches(congregacaoOperations.getTotalCongregacoes());

                sessionApp.setTotalVisited(congregacaoOperations.getCountVisiteds());
                sessionApp.setTotalWords(Paper.book().read("words", new ArrayList<String>()).size());
            }

            Menu menuNav = navigationView.getMenu();
            TextView textWord = (TextView) menuNav.findItem(R.id.nav_word).getActionView();
            textWord.setText(String.valueOf(sessionApp.getTotalWords()));

            TextView textVisited = (TextView) menuNav.findItem(R.id.nav_visited).getActionView();
            textVisited.setText(String.valueOf(sessionApp.getTotalVisited()));

            TextView textEdit = (TextView) menuNav.findItem(R.id.nav_edit).getActionView();
            textEdit.setText(String.valueOf(sessionApp.getTotalChurches()));

            TextView textColab = (TextView) menuNav.findItem(R.id.nav_contribution).getActionView();
            textColab.setText(String.valueOf(sessionApp.getTotalContribution()));

            TextView textHistoy = (TextView) menuNav.findItem(R.id.nav_history).getActionView();
            textHistoy.setText(String.valueOf(sessionApp.getTotalHistory()));
            if(sessionApp.getTotalLastChurches() > 0){
                TextView textNewChurches = (TextView) menuNav.findItem(R.id.nav_last_churches).getActionView();
                textNewChurches.setText("+"+String.valueOf(sessionApp.getTotalLastChurches()));
            }
            if(sessionApp.getTotalLastImages() > 0){
                TextView textNewImages = (TextView) menuNav.findItem(R.id.nav_last_images).getActionView();
                textNewImages.setText("+"+String.valueOf(sessionApp.getTotalLastImages()));
            }
            if(sessionApp.getTotalVisitedMore() > 0){
                TextView textNewVisiteds = (TextView) menuNav.findItem(R.id.nav_visited_more).getActionView();
                textNewVisiteds.setText("+"+String.valueOf(sessionApp.getTotalVisitedMore()));
            }
        }catch (Exception ex){}
    }


}
