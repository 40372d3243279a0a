/*
 * Lets the user review and edit one church's address, service times, ministry names and extra
 * attributes, then submit the edited record or report the church as removed through CcbAppsApi.
 * onCreate reads the city and neighborhood from the launching Intent, loads the matching
 * Congregacao and its districtNames, fills the form, and after 500 ms shows a responsibility
 * agreement that closes the screen if refused. Saving runs in this order: the save button calls
 * startValidation, then dialogSendEdition asks for confirmation, then prepareToSave builds and
 * posts a new record. Removal comes from the menu and runs dialogSendRemotion and then
 * prepareToDelete. Both paths share church, districtNames and ccbAppsApi, and each sets the API
 * request type right before posting.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.operation.ChurchLocality;
import obtalio.github.relatorioccb.operation.ChurchSituation;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.HabitationType;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.GenericValidation;
import obtalio.github.relatorioccb.utils.Util;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

public class AddressEdit extends AppCompatActivity {
    private CcbAppsApi ccbAppsApi;
    /**
     * Bound in setupFields and null until it runs. startValidation reads these fields in
     * lowercased or trimmed form, while prepareToSave reads their raw text.
     */
    private TextInputEditText editAddress, editCults, editNumber, editCultsRjm, editComplement, editEnsaio, editPhone, editZipCode,
            editPostal, editElder, editDiacon, editCooperator, editCooperatorRjm, editRegional, editEncarregado;
    /**
     * A spinner's selected index is a position in the list returned by HabitationType.listTypes,
     * ChurchLocality.listLocalities or ChurchSituation.listSituations. setupFields and
     * prepareToSave both depend on these lists keeping the same order.
     */
    private MaterialSpinner spinnerHabitationType, spinnerLocality, spinnerSituation;
    private SwitchMaterial editTsda, editParking, editCentral;
    /**
     * Loaded once in onCreate. It supplies the prefilled values, the identifiers copied into each
     * submitted record, and the record sent when the church is reported as removed.
     */
    private Congregacao church;
    /**
     * Display name from the "nomeCidade" extra, used only in the screen title. The lookup uses the
     * separate "cidade" extra.
     */
    private String city;
    private Util util;
    private GenericValidation genericValidation;
    private GenericController genericController;
    private SessionApplication sessionApp;
    private SQLiteDatabase database;
    /**
     * Replaced in onCreate by the lookup for the church's city id, and passed with both the save
     * and the removal requests.
     */
    List<String> districtNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_edit);
        // The application object must be a SessionApplication, or this cast throws
        // ClassCastException.
        sessionApp = (SessionApplication) getApplicationContext();
        util = new Util(this);
        genericValidation = new GenericValidation(this, sessionApp);
        genericController = new GenericController(sessionApp, this);
        // The request type passed here is overwritten by setRequestType before each post in
        // prepareToSave and prepareToDelete.
        ccbAppsApi = new CcbAppsApi(sessionApp, this, 2);

        Intent intent = getIntent();
        city = intent.getStringExtra("nomeCidade");
        String fullCity = intent.getStringExtra("cidade");
        String neighborhood = intent.getStringExtra("bairro");
        CongregacaoOperations congregacaoOperations = new CongregacaoOperations(sessionApp);
        // The next line calls church.getCidade_id() right away, and setupFields reads church
        // throughout, so this lookup must return a church for the given city and neighborhood.
        church = congregacaoOperations.getCongregacaoPorCidadeEBairro(this, fullCity, neighborhood, true);
        CidadeOperations cidadeOperations = new CidadeOperations(sessionApp);
        districtNames = cidadeOperations.getCountryStateCityByCityId(church.getCidade_id());

        // Must run before the save listener can fire, because startValidation reads the views that
        // setupFields binds.
        setupFields();
        Button btnSave = findViewById(R.id.btnSaveEdition);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startValidation();
            }
        });

        // The no-argument Handler uses the current thread's Looper, here the main thread. The
        // isFinishing check stops the dialog from opening on an activity that closed during the
        // 500 ms delay.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    messageAgreement();
                }
            }
        }, 500);

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            // getSupportActionBar returns null when the theme has no action bar. The catch absorbs
            // the resulting exception, so the title and up arrow are simply skipped.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Atualização");
        } catch (Exception e) {
            System.out.println(e);
        }
        // Runs in onStart, so full screen is applied again each time the activity becomes visible,
        // not only on creation.
        if(sessionApp.isFullScreen()){
            util.setFullScreen();
        }
    }

    /**
     * The dialog is not cancelable, so the user must choose a button. The positive button does
     * nothing and leaves the form open, and the negative button finishes the activity.
     */
    private void messageAgreement(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Termo de Responsabilidade").setCancelable(false).setMessage(Html.fromHtml("" +
                "* O usuário Editante de dados de igrejas do Relatório CCB:<br><br>" +
                "1. Concorda ser total e plenamente responsável pelos dados enviados pelo aplicativo;<br><br>" +
                "2. Entende que parte dos dados é validado também por robôs e algoritmos;<br><br>" +
                "3. Concorda que mesmo após a validação dos dados pela administração do Relatório CCB, é o autor central dos dados enviados da igreja e continua sendo responsável pelos mesmos;<br><br>" +
                "4. Entende que dados editados são publicados instantaneamente para sincronização em outros dispositivos, e dados criados são disponibilizados na versão seguinte do aplicativo na loja. Ambos envios são e continuam sendo de autoria e responsabilidade do usuário;<br><br>" +
                "5. Concorda e aceita que seus dados de email são auditados, junto com os dados da igreja enviados para validação;<br><br>" +
                "6. Entende que todos os itens anteriores relatam-se a informações da igreja sobre: Endereço, Serviço, Ministério e Informacões Adicionais;<br><br>"))
                .setNegativeButton("Discordo, sair", dialogClickListener).setPositiveButton("Concordo, continuar", dialogClickListener).show();
    }

    /**
     * Each validator runs only if every earlier one passed. The first failure ends the chain, and
     * dialogSendEdition opens only when all seven checks succeed. Number and complement are only
     * trimmed, while the other values are also lowercased before checking.
     */
    private void startValidation(){
        String cults = editCults.getText().toString().trim().toLowerCase();
        String address = editAddress.getText().toString().trim().toLowerCase();
        String number = editNumber.getText().toString().trim();
        String complement = editComplement.getText().toString().trim();
        String elder = editElder.getText().toString().trim().toLowerCase();
        String deacon = editDiacon.getText().toString().trim().toLowerCase();
        String serviceOfficial = editEncarregado.getText().toString().trim().toLowerCase();
        String cooperatorSenior = editCooperator.getText().toString().trim().toLowerCase();
        String cooperatorJunior = editCooperatorRjm.getText().toString().trim().toLowerCase();
        String cultsJunior = editCultsRjm.getText().toString().trim().toLowerCase();
        String musicalEssay = editEnsaio.getText().toString().trim().toLowerCase();
        if(genericValidation.isAddressValid(address)){
            if(genericValidation.isNumberValid(number)){
                // The complement is checked against the lowercased address and the church's
                // lowercased neighborhood.
                if(genericValidation.isComplementValid(complement, address, church.getBairro().toLowerCase())){
                    if(genericValidation.isCultsValid(cults)){
                        if(genericValidation.isMinistryValid(elder, deacon, serviceOfficial, cooperatorSenior, cooperatorJunior)){
                            if(genericValidation.isCultsRjmValid(cultsJunior)){
                                if(genericValidation.isMusicalEssayValid(musicalEssay)) {
                                    dialogSendEdition();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The confirmation message gets up to three optional notes. One appears for an empty
     * complement, one when the services text has no ":" (no times given), and one when it contains
     * "sn" in any letter case. For example, "3N 6N 19:30 SN" contains ":" and "sn", so only the
     * "sn" warning is added.
     */
    public void dialogSendEdition(){
        // No leading line break is needed here, because the fixed message text already ends with
        // two line breaks. The next two notes start with their own breaks.
        String addComplement = "";
        if(editComplement.getText().toString().trim().isEmpty()){
            addComplement = " - Você ainda pode adicionar dados no campo 'Complemento' para ajudar a chegar no endereço.";
        }
        String strNoHour = "";
        if(!editCults.getText().toString().trim().contains(":")){
            strNoHour = "<br><br> - Você ainda pode adicionar horários nos dias de culto. Ex.: 3N 6N 19:30 DN 19:00";
        }
        String strWarnSN = "";
        // This is a plain substring match, so any "sn" inside the lowercased services text
        // triggers the warning.
        if(editCults.getText().toString().trim().toLowerCase().contains("sn")){
            strWarnSN = "<br><br>OBS: SN é uma sigla utilizada para sábado a noite, tenha certeza que você não quis dizer segunda a noite(2N) ou sexta a noite(6N).";
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle("Publicar").setMessage(Html.fromHtml("Deseja enviar os dados alterados?<br><br>" +
                addComplement + strNoHour + strWarnSN)).setPositiveButton("Finalizar e enviar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The field values are read again in prepareToSave, not the ones captured during
                // validation. The raw, untrimmed text is what gets sent.
                prepareToSave();
            }
        }).setNegativeButton("Editar mais", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only closes the dialog, so the typed values stay for further editing.
                dialog.cancel();
            }
        }).show();
    }

    /**
     * The text uses <br> breaks, so util.alertbox is expected to render HTML.
     */
    public void dialogInformation(){
        util.alertbox("Informações", "- Preencha os campos de acordo com as regras para serem aceitos;<br><br>" +
                "- Para informar que a igreja foi removida clique no botão remover('lixeira');<br><br>" +
                "- Os dados enviados serão automaticamente validados e publicados instantaneamente através da nuvem;<br><br>" +
                "- O usuário Editande está sujeito ao Termo de Responsabilidade de Envio;<br><br>");
    }

    public void dialogSendRemotion(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(AddressEdit.this);
        // The negative button has a null listener, so "Cancelar" only closes the dialog.
        builder.setTitle("Atenção!").setMessage(Html.fromHtml("Deseja informar que esta igreja foi removida ou não existe mais cultos no local?")).
                setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prepareToDelete();
                    }
                }
                ).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Does nothing unless genericController.isUserValid() passes. Request type 3 is set just
     * before posting church and districtNames.
     */
    public void prepareToDelete(){
        if(genericController.isUserValid()){
            ccbAppsApi.setRequestType(3);
            ccbAppsApi.postChurchValidationRemotion(new AsyncResponseBoolean() {
                @Override
                public void processFinish(boolean val) {
                    // On success the contribution counter goes up in the session and is saved
                    // through SettingOperations. The home and address screens are then flagged for
                    // refresh, and this screen closes. On failure the user sees a retry message
                    // and the screen stays open.
                    if(val){
                        util.messageCenter("Igreja removida! Aguarde as validações necessárias até a próxima versão", Toast.LENGTH_LONG);
                        // The session value is incremented first, and the persisted value is read
                        // back from the session. The two stay equal only in this order.
                        sessionApp.setTotalContribution(sessionApp.getTotalContribution() + 1);
                        new SettingOperations().genericUpdateInt(AddressEdit.this, "totalContribution", sessionApp.getTotalContribution());
                        sessionApp.setUpdateSettingsHome(true);
                        sessionApp.setUpdateSettingsAddress(true);
                        finish();
                    }else{
                        util.messageCenter("Não foi possível enviar sua informação no momento. Por favor, tente novamente em alguns instantes.", Toast.LENGTH_LONG);
                    }
                }
            }, church, districtNames);
        }
    }

    /**
     * Builds a new Congregacao instead of changing church. Only the neighborhood, city id and the
     * three external ids come from the loaded record, and every editable value comes from the
     * form.
     */
    public void prepareToSave(){
        final Congregacao churchValidation = new Congregacao();
        churchValidation.setBairro(church.getBairro());
        churchValidation.setCidade_id(church.getCidade_id());
        churchValidation.setId_canticos(church.getId_canticos());
        churchValidation.setId_ccbapps(church.getId_ccbapps());
        churchValidation.setId_ondecongregar(church.getId_ondecongregar());
        churchValidation.setEndereco(editAddress.getText().toString());
        churchValidation.setNumero(editNumber.getText().toString());
        churchValidation.setComplemento(editComplement.getText().toString());
        churchValidation.setTelefone(editPhone.getText().toString());
        churchValidation.setCep(editZipCode.getText().toString());
        churchValidation.setCaixa_postal(editPostal.getText().toString());
        churchValidation.setEnsaio(editEnsaio.getText().toString());
        churchValidation.setCultos(editCults.getText().toString());
        churchValidation.setRjm(editCultsRjm.getText().toString());
        churchValidation.setAnciao(editElder.getText().toString());
        churchValidation.setDiacono(editDiacon.getText().toString());
        churchValidation.setCooperador(editCooperator.getText().toString());
        churchValidation.setCooperadorJm(editCooperatorRjm.getText().toString());
        churchValidation.setRegional(editRegional.getText().toString());
        churchValidation.setEncarregado(editEncarregado.getText().toString());
        // The spinner index selects a label from the same list used in setupFields, and
        // habitationTypeId turns that label into the stored id. Locality and situation below
        // follow the same steps.
        churchValidation.setPropriedades(HabitationType.habitationTypeId(HabitationType.listTypes().get(spinnerHabitationType.getSelectedIndex())));
        churchValidation.setLocality(ChurchLocality.localityId(ChurchLocality.listLocalities().get(spinnerLocality.getSelectedIndex())));
        churchValidation.setSituation(ChurchSituation.situationId(ChurchSituation.listSituations().get(spinnerSituation.getSelectedIndex())));
        churchValidation.setTsda(editTsda.isChecked());
        churchValidation.setCentral(editCentral.isChecked());
        churchValidation.setParking(editParking.isChecked());
        // Without a valid user nothing is sent and the screen stays open.
        if(genericController.isUserValid()){
            // Request type 2 is set before each post, because prepareToDelete may have changed it
            // to 3 on this shared instance.
            ccbAppsApi.setRequestType(2);
            ccbAppsApi.postChurchValidation(new AsyncResponseString() {
                @Override
                public void processFinish(String output) {
                    // When finishSaving returns false for the response text, the same record and
                    // districtNames are passed to sendStringPostChurchValidation.
                    if(!genericValidation.finishSaving(output, churchValidation.getBairro(), false)){
                        ccbAppsApi.sendStringPostChurchValidation(churchValidation, districtNames);
                    }
                }
            }, churchValidation, districtNames);
        }
    }

    /**
     * Binds every view, fills it from church, fills the spinners and maps stored ids to indexes,
     * then sets focus hints and a bold italic typeface on the input layouts. onCreate calls it
     * before any listener that reads these fields exists.
     */
    public void setupFields(){
        final TextView tituloEndereco = findViewById(R.id.tituloEndereco);
        // Uses the display city name and the neighborhood of the loaded church.
        tituloEndereco.setText(city + " - " + church.getBairro());
        editAddress = findViewById(R.id.editAddress);
        editNumber = findViewById(R.id.editNumber);
        editComplement = findViewById(R.id.editComplement);
        editPhone = findViewById(R.id.editPhone);
        editZipCode = findViewById(R.id.editZipCode);
        editPostal = findViewById(R.id.editPostal);
        editCults = findViewById(R.id.editCults);
        editCultsRjm = findViewById(R.id.editCultsRjm);
        editEnsaio = findViewById(R.id.editEnsaio);
        editElder = findViewById(R.id.editElder);
        editDiacon = findViewById(R.id.editDiacon);
        editCooperator = findViewById(R.id.editCooperator);
        editCooperatorRjm = findViewById(R.id.editCooperatorRjm);
        editRegional = findViewById(R.id.editRegional);
        editEncarregado = findViewById(R.id.editEncarregado);
        spinnerHabitationType = findViewById(R.id.habitationType);
        spinnerLocality = findViewById(R.id.locality);
        spinnerSituation = findViewById(R.id.situation);
        editTsda = findViewById(R.id.edit_tsda);
        editCentral = findViewById(R.id.edit_central);
        editParking = findViewById(R.id.edit_parking);

        editAddress.setText(church.getEndereco());
        editNumber.setText(church.getNumero());
        editComplement.setText(church.getComplemento());
        editPhone.setText(church.getTelefone());
        editZipCode.setText(church.getCep());
        editPostal.setText(church.getCaixa_postal());
        editCults.setText(church.getCultos());
        editCultsRjm.setText(church.getRjm());
        editEnsaio.setText(church.getEnsaio());
        editElder.setText(church.getAnciao());
        editDiacon.setText(church.getDiacono());
        editCooperator.setText(church.getCooperador());
        editCooperatorRjm.setText(church.getCooperadorJm());
        editRegional.setText(church.getRegional());
        editEncarregado.setText(church.getEncarregado());
        editTsda.setChecked(church.isTsda());
        editCentral.setChecked(church.isCentral());
        editParking.setChecked(church.isParking());

        // prepareToSave calls these same static methods to turn an index back into an id, so the
        // adapters and the id conversion see the same order.
        List<String> habitationTypeList = HabitationType.listTypes();
        List<String> localityList = ChurchLocality.listLocalities();
        List<String> situationList = ChurchSituation.listSituations();
        ArrayAdapter<String> habitationTypeAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, habitationTypeList);
        ArrayAdapter<String> localityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, localityList);
        ArrayAdapter<String> situationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, situationList);
        spinnerHabitationType.setAdapter(habitationTypeAdapter);
        spinnerLocality.setAdapter(localityAdapter);
        spinnerSituation.setAdapter(situationAdapter);
        // stored ids are 1-based; 0 means unset (last entry for habitation type, first for the others)
        try{
            // Example: with four types, propriedades 0 gives hab 4 and index 3 (the last entry),
            // and propriedades 2 gives index 1.
            int hab = 0;
            if(church.getPropriedades() == 0){
                hab = habitationTypeList.size();
            }else{
                hab = church.getPropriedades();
            }
            spinnerHabitationType.setSelectedIndex(hab - 1);
        }catch (Exception e){
            spinnerHabitationType.setSelectedIndex(habitationTypeList.size() - 1);
            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
            ccbAppsApiErrors.sendError(this, sessionApp, "AddressEdit spinnerHabitationType(6/2/20)",
                    e.getMessage(), "propriedade: " + church.getPropriedades());
        }
        try{
            // A stored 0 and a stored 1 both select index 0. A stored 3 selects index 2.
            int loc = 0;
            if(church.getLocality() == 0){
                loc = 0;
            }else{
                loc = church.getLocality();
                loc -= 1;
            }
            spinnerLocality.setSelectedIndex(loc);
        }catch (Exception e){
            spinnerLocality.setSelectedIndex(0);
            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
            ccbAppsApiErrors.sendError(this, sessionApp, "AddressEdit spinnerLocality(6/2/20)",
                    e.getMessage(), "localidade: " + church.getLocality());
        }
        try{
            // Same mapping as locality: 0 and 1 both give index 0, and any other value n gives n -
            // 1.
            int val = 0;
            if(church.getSituation() == 0){
                val = 0;
            }else{
                val = church.getSituation();
                val -= 1;
            }
            spinnerSituation.setSelectedIndex(val);
        }catch (Exception e){
            spinnerSituation.setSelectedIndex(0);
            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
            ccbAppsApiErrors.sendError(this, sessionApp, "AddressEdit spinnerSituation(6/2/20)",
                    e.getMessage(), "situation: " + church.getSituation());
        }

        // Each listener shows an example hint only while its field has focus and clears the hint
        // when focus leaves.
        editAddress.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editAddress.setHint("Ex.: Rua Visconde de Parnaíba");
                } else {
                    editAddress.setHint("");
                }
            }
        });
        editNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editNumber.setHint("Ex.: 1616");
                } else {
                    editNumber.setHint("");
                }
            }
        });
        editComplement.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editComplement.setHint("Detalhes do endereço e pontos de referência");
                } else {
                    editComplement.setHint("");
                }
            }
        });
        // Both branches set an empty hint for the zip code field, and the same holds for phone and
        // postal below, so these three never show a hint.
        editZipCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editZipCode.setHint("");
                } else {
                    editZipCode.setHint("");
                }
            }
        });
        editPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editPhone.setHint("");
                } else {
                    editPhone.setHint("");
                }
            }
        });
        editPostal.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editPostal.setHint("");
                } else {
                    editPostal.setHint("");
                }
            }
        });
        editCults.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editCults.setHint("Ex.: DN 19:00 3N 6N 19:30");
                } else {
                    editCults.setHint("");
                }
            }
        });
        editCultsRjm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editCultsRjm.setHint("Ex.: DT 16:00");
                } else {
                    editCultsRjm.setHint("");
                }
            }
        });
        editEnsaio.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editEnsaio.setHint("Ex.: 4° DT 16:00");
                } else {
                    editEnsaio.setHint("");
                }
            }
        });
        // Every ministry field, from elder through encarregado, gets the same "Somente oficial"
        // hint while focused.
        editElder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editElder.setHint("Somente oficial");
                } else {
                    editElder.setHint("");
                }
            }
        });
        editDiacon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editDiacon.setHint("Somente oficial");
                } else {
                    editDiacon.setHint("");
                }
            }
        });
        editCooperator.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editCooperator.setHint("Somente oficial");
                } else {
                    editCooperator.setHint("");
                }
            }
        });
        editCooperatorRjm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editCooperatorRjm.setHint("Somente oficial");
                } else {
                    editCooperatorRjm.setHint("");
                }
            }
        });
        editRegional.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editRegional.setHint("Somente oficial");
                } else {
                    editRegional.setHint("");
                }
            }
        });
        editEncarregado.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editEncarregado.setHint("Somente oficial");
                } else {
                    editEncarregado.setHint("");
                }
            }
        });

        // These are the TextInputLayout wrappers, not the edit texts. Each id must exist in
        // activity_address_edit, or findViewById returns null and setTypeface throws.
        int[] layoutEditables = {R.id.textFieldAddress, R.id.textFieldNumber, R.id.textFieldComplement, R.id.textFieldZipCode,
                R.id.textFieldPhone, R.id.textFieldPostal, R.id.textFieldCults, R.id.textFieldCultsRjm, R.id.textFieldEnsaio, R.id.textFieldElder,
                R.id.textFieldDiacon, R.id.textFieldCooperator, R.id.textFieldCooperatorRjm, R.id.textFieldRegional, R.id.textFieldEncarregado};
        for(int i=0; i<layoutEditables.length; i++){
            TextInputLayout textInputLayout = findViewById(layoutEditables[i]);
            textInputLayout.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        }
    }

    /**itens menu habilitados*/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item other than the two handled ids, including the up arrow enabled in onStart,
        // finishes the activity. The superclass result is returned in every case.
        if(item.getItemId() == R.id.deleteForever){
            dialogSendRemotion();
        }else if(item.getItemId() == R.id.informationEdition){
            dialogInformation();
        }else{
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the edition menu, and onOptionsItemSelected dispatches on its item ids.
        getMenuInflater().inflate(R.menu.edition, menu);
        return super.onCreateOptionsMenu(menu);
    }
}
