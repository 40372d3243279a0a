/*
 * Runs a form screen for registering a new church address and sending it for validation. Before
 * the form can be used, a dialog that cannot be cancelled asks the user to accept a responsibility
 * term. Three linked spinners (country, then state, then city) are filled from local database
 * operations, and dialogs let the user add a new country, state or city name. The lists countries,
 * estados and cities back those spinners, and the selected item is always read by indexing the
 * list with the spinner's selected position. Sending runs a chain of checks in the on-screen
 * order, then a confirmation dialog, then builds a Congregacao and posts it through CcbAppsApi.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseString;
import obtalio.github.relatorioccb.operation.ChurchLocality;
import obtalio.github.relatorioccb.operation.ChurchSituation;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.EstadoOperations;
import obtalio.github.relatorioccb.operation.HabitationType;
import obtalio.github.relatorioccb.operation.PaisOperations;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.GenericValidation;
import obtalio.github.relatorioccb.utils.Util;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that keeps every form widget and each spinner's backing list in fields, so the
 * validation and save methods can read the form without passing views around.
 */
public class AddressCreation extends AppCompatActivity {

    private SessionApplication sessionApp;
    /**
     * cityName and stateId come from the launching Intent. countryName and stateName are looked up
     * only when both extras are non-empty. They are used later to preselect the state when the
     * country is "Brasil".
     */
    private String cityName, stateId, countryName, stateName;
    private GenericValidation genericValidation;
    private GenericController genericController;
    private Util util;
    private CcbAppsApi ccbAppsApi;
    private MaterialSpinner spinnerCountry, spinnerState, spinnerCity, spinnerHabitationType, spinnerLocality, spinnerSituation;
    /**
     * Backing lists for the country, state and city spinners. Code such as
     * estados.get(spinnerState.getSelectedIndex()) assumes each list is the one currently set on
     * its spinner's adapter, so a list and its adapter are always replaced together. Index 0 of
     * estados and cities holds a placeholder prompt, and index 0 of countries holds "Brasil".
     */
    private List<String> countries, estados, cities;
    private TextInputEditText editNeighbor, editAddress, editNumber, editComplement, editPhone, editZipCode, editPostal, editEncarregado;
    private TextInputEditText editElder, editDiacon, editCooperator, editCooperatorRjm;
    private TextInputEditText editCults, editCultsRjm, editEnsaio, editRegional;
    private SwitchMaterial editTsda, editCentral, editParking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helpers below are created before setupFields runs, because the spinner setup calls
        // util and sessionApp.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_creation);

        //Objetos essenciais
        sessionApp = ((SessionApplication) getApplicationContext());
        genericController = new GenericController(sessionApp, this);

        util = new Util(this);
        genericValidation = new GenericValidation(this, sessionApp);
        // The constructor arguments are passed as given; the last one is forwarded to CcbAppsApi
        // unchanged.
        ccbAppsApi = new CcbAppsApi(sessionApp, this, 1);

        //Requerimento de dados necessarios
        final Intent intent = getIntent();
        if (intent.hasExtra("cityName")) {
            cityName = intent.getStringExtra("cityName");
        }
        if (intent.hasExtra("stateId")) {
            stateId = intent.getStringExtra("stateId");
        }

        // The country and state names are resolved only when both Intent extras are present and
        // non-empty. Otherwise countryName stays null, and setFinalValuesToSpinnerStates skips its
        // preselection block.
        if(cityName != null && !cityName.isEmpty() && stateId != null && !stateId.isEmpty()){
            countryName = new CidadeOperations(sessionApp).getCountryByStateId(stateId);
            stateName = new CidadeOperations(sessionApp).getStateNameByStateId(stateId);
        }

        // Binds the views and fills all spinners. It must run before the listeners below, which
        // read spinnerState, spinnerCountry and spinnerCity.
        setupFields();

        // Botao Save
        Button btnSend = findViewById(R.id.btnSaveCreation);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startValidation();
            }
        });

        //Botões de adicionar
        Button btnCountry = findViewById(R.id.btnNewCountry);
        Button btnState = findViewById(R.id.btnNewState);
        Button btnCity = findViewById(R.id.btnNewCity);

        btnCountry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertNewCountry();
            }
        });
        btnState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertNewState();
            }
        });
        btnCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertNewCity();
            }
        });

        // Shown last, so it appears over a form that is already filled. Refusing it finishes the
        // activity.
        messageAgreement();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getSupportActionBar() can return null when the theme has no action bar. The try block
        // turns that case into a printed exception instead of a crash.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Cadastro");
        } catch (Exception e) {
            System.out.println(e);
        }

        // Full-screen mode is applied again on every onStart, so it also holds after the activity
        // returns from the background.
        if (sessionApp.isFullScreen()) util.setFullScreen();
    }

    //Alerts
    private void messageAgreement() {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle("Termo de Responsabilidade");
        // With cancelable set to false, the back key and taps outside cannot dismiss the dialog,
        // so the user must choose one of the two buttons.
        alert.setCancelable(false);
        alert.setMessage(Html.fromHtml("* O usuário Editante de dados de igrejas do Relatório CCB:<br>" +
                "<br>1. Concorda ser total e plenamente responsável pelos dados enviados pelo aplicativo;" +
                "<br><br>2. Entende que parte dos dados é validado também por robôs e algoritmos;" +
                "<br><br>3. Concorda que mesmo após a validação dos dados pela administração do Relatório CCB, é o autor central dos dados enviados da igreja e continua sendo responsável pelos mesmos;" +
                "<br><br>4. Entende que dados editados são publicados instantaneamente para sincronização em outros dispositivos, e dados criados são disponibilizados na versão seguinte do aplicativo na loja. Ambos envios são e continuam sendo de autoria e responsabilidade do usuário;" +
                "<br><br>5. Concorda e aceita que seus dados de email são auditados, junto com os dados da igreja enviados para validação;" +
                "<br><br>6. Entende que todos os itens anteriores relatam-se a informações da igreja sobre: Endereço, Serviço, Ministério e Informacões Adicionais;" +
                "<br><br>"));
        alert.setNegativeButton("Discordo, sair", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });
        // Accepting only dismisses the dialog; no state is recorded, so the term is shown again
        // each time the activity is created.
        alert.setPositiveButton("Concordo, continuar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                //empty
            }
        });
        alert.show();
    }

    /**
     * Asks for a new country name and checks it against the existing entries. If it is accepted,
     * it rebuilds the country spinner with the name selected and chains straight into the
     * new-state dialog.
     */
    private void alertNewCountry() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle("Nome novo País");
        alert.setView(input);
        alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The accent-stripped text is used for the empty check, for the duplicate check
                // and for the stored name.
                String newCountryName = util.removeAccents(input.getText().toString());

                if (util.isNullOrEmpty(newCountryName)) {
                    util.snackBar(spinnerCountry, "Novo país foi digitado vazio.");

                } else if (spinnerHasValue(spinnerCountry, newCountryName.toLowerCase().trim())) {
                    util.snackBar(spinnerCountry, "País já existe");

                } else {
                    // configSpinnerCountry reloads all countries, adds this name and selects it.
                    // The state dialog then opens so the new country can receive a state.
                    configSpinnerCountry(util.upcaseFirstLetter(newCountryName));
                    alertNewState();
                }
            }
        }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Asks for a new state name under the same empty and duplicate rules as the country dialog,
     * compared against the current state list.
     */
    private void alertNewState() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle("Nome novo Estado");
        alert.setView(input);
        alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                String newStateName = util.removeAccents(input.getText().toString());

                if (util.isNullOrEmpty(newStateName)) {
                    util.snackBar(spinnerState, "Novo estado foi digitado vazio.");

                } else if (spinnerHasValue(spinnerState, newStateName.toLowerCase().trim())) {
                    util.snackBar(spinnerState, "Estado já existe");

                } else {
                    // Unlike the country dialog, the name stored here is built from the raw input
                    // text, so it keeps its accents. Only the duplicate check used the stripped
                    // form. The call reloads the states of the selected country, appends this
                    // name, selects it and then opens the city dialog.
                    setFinalValuesToSpinnerStates(null, util.upcaseFirstLetter(input.getText().toString()));
                }
            }
        }).setNegativeButton("Cancelar", null).show();
    }

    /**
     * Index 0 of estados is the placeholder. While it is selected, no city can be added, and only
     * a snackbar is shown.
     */
    private void alertNewCity() {
        if(estados.get(spinnerState.getSelectedIndex()).equals("Selecione o Estado")){
            util.snackBar(spinnerState, "Selecione o Estado");

        } else {
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT);

            MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
            alert.setTitle("Nome nova Cidade");
            alert.setView(input);
            alert.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    String newCityName = util.removeAccents(input.getText().toString());

                    if (util.isNullOrEmpty(newCityName)) {
                        util.snackBar(spinnerCity, "'Nova cidade' foi digitado vazio.");

                    } else if (spinnerHasValue(spinnerCity, newCityName.toLowerCase().trim())) {
                        util.snackBar(spinnerCity, "Cidade já existe");

                    } else {
                        // Rebuilds the city list through getAllCidades with a null state id,
                        // appends the new name and selects it. As with states, the stored name
                        // comes from the raw input, accents included.
                        listenerUpdateCities(null, util.upcaseFirstLetter(input.getText().toString()));
                    }
                }
            }).setNegativeButton("Cancelar", null).show();
        }
    }

    //envio
    private void startValidation() {
        // Values used only by text rules are lowercased, so the checks below are case-insensitive.
        // number, zipCode and complement keep their case. The else-if chain stops at the first
        // failing check.
        String address = editAddress.getText().toString().trim().toLowerCase();
        String number = editNumber.getText().toString().trim();
        String zipCode = editZipCode.getText().toString().trim();
        String neighbor = editNeighbor.getText().toString().trim().toLowerCase();
        String complement = editComplement.getText().toString().trim();
        String elder = editElder.getText().toString().trim().toLowerCase();
        String diacon = editDiacon.getText().toString().trim().toLowerCase();
        String encarregado = editEncarregado.getText().toString().trim().toLowerCase();
        String cooperator = editCooperator.getText().toString().trim().toLowerCase();
        String cooperatorRjm = editCooperatorRjm.getText().toString().trim().toLowerCase();
        String cults = editCults.getText().toString().trim().toLowerCase();
        String cultsRjm = editCultsRjm.getText().toString().trim().toLowerCase();
        String ensaio = editEnsaio.getText().toString().trim().toLowerCase();

        //Inicia validação dos dados na mesma ordem visual.
        if (estados.get(spinnerState.getSelectedIndex()).equals("Selecione o Estado")) {
            util.alertbox("Corrija o campo:", "Selecione um 'Estado'. Campos com asterisco são obrigatórios");

        } else if (cities.get(spinnerCity.getSelectedIndex()).equals("Selecione a Cidade")) {
            util.alertbox("Corrija o campo:", "Selecione uma 'Cidade'. Campos com asterisco são obrigatórios");

        } else if (neighbor.isEmpty()) {
            util.alertbox("Corrija o campo:", "Digite um 'Bairro'. Campos com asterisco são obrigatórios");

        } else if (neighbor.contains("-") || neighbor.contains("(") || neighbor.contains(")") || neighbor.contains(".")) {
            util.alertbox("Corrija o campo:", "Não use parênteses, traços, pontos ou caracteres especiais no campo 'Bairro'");

        } else if (neighbor.contains("jd ") || neighbor.contains("jd.")
                || neighbor.contains("rod ") || neighbor.contains("rod. ")
                || neighbor.contains("zn ") || neighbor.contains("zn. ")) {
            util.alertbox("Corrija o campo:", "Não use abreviações no campo 'Bairro'(JD, Rod, ZN). Escreva o nome completo.");

        } else if (new CongregacaoOperations(sessionApp).neighborAlreadyExist(neighbor, estados.get(spinnerState.getSelectedIndex()), cities.get(spinnerCity.getSelectedIndex()))) {
            util.alertbox("Corrija o campo:", "Já existe o bairro '"+editNeighbor.getText().toString().trim()+"' cadastrado nesta cidade.");

        } else if (!genericValidation.isAddressValid(address)) {
            return;

        } else if (!genericValidation.isZipCodeValid(countries.get(spinnerCountry.getSelectedIndex()), zipCode)) {
            return;

        } else if (!genericValidation.isNumberValid(number)) {
            return;

        } else if (!genericValidation.isComplementValid(complement, address, neighbor)) {
            return;

        } else if (!genericValidation.isMinistryValid(elder, diacon, encarregado, cooperator, cooperatorRjm)) {
            return;

        } else if (!genericValidation.isCultsValid(cults)) {
            return;

        } else if (!genericValidation.isCultsRjmValid(cultsRjm)) {
            return;

        } else if (!genericValidation.isMusicalEssayValid(ensaio)) {
            return;

        } else if (genericController.isUserValid()) {
            dialogSendCreation();
        }
    }

    /**
     * Builds an optional list of hints for the confirmation text; none of them blocks sending.
     * cults containing no ":" means no times were typed. For example, "3N 6N" adds the schedule
     * hint, and "SN 19:30" lowercases to "sn 19:30" and adds the Saturday warning.
     */
    public void dialogSendCreation() {
        String complementStatus = "", fullCultsStatus = "", dayCultWarning = "";
        // This hint has no leading <br><br>, unlike the next two, because it directly follows the
        // question's own line breaks.
        if(editComplement.getText().toString().trim().isEmpty()) complementStatus = " - Você ainda pode adicionar dados no campo 'Complemento' para ajudar a chegar no endereço.";
        String cults = editCults.getText().toString().trim();
        if(!cults.contains(":")) fullCultsStatus = "<br><br> - Você ainda pode adicionar horários nos dias de culto. Ex.: 3N 6N 19:30 DN 19:00.";
        if(cults.toLowerCase().contains("sn")) dayCultWarning = "<br><br>OBS: SN é uma sigla utilizada para sábado a noite, tenha certeza que você não quis dizer segunda a noite(2N) ou sexta a noite (6N).";

        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(this);
        alert.setTitle("Finalizar Envio");
        alert.setMessage(Html.fromHtml("Deseja enviar a informação para validação?<br><br>" + complementStatus + fullCultsStatus + dayCultWarning));
        alert.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Sending goes through prepareToSave, which checks the user again before posting.
                prepareToSave();
            }
        }).setNegativeButton("Continuar Edição", null).show();
    }

    /**
     * Copies the raw field text into a Congregacao, without the trim or lowercasing used during
     * validation. The spinner positions are mapped to ids by indexing the same static lists that
     * setupFields gave to those spinners, so those lists and adapters must stay in the same order.
     */
    public void prepareToSave() {
        Congregacao churchToValidation = new Congregacao();
        churchToValidation.setBairro(editNeighbor.getText().toString());
        churchToValidation.setEndereco(editAddress.getText().toString());
        churchToValidation.setNumero(editNumber.getText().toString());
        churchToValidation.setComplemento(editComplement.getText().toString());
        churchToValidation.setTelefone(editPhone.getText().toString());
        churchToValidation.setCep(editZipCode.getText().toString());
        churchToValidation.setCaixa_postal(editPostal.getText().toString());
        churchToValidation.setEnsaio(editEnsaio.getText().toString());
        churchToValidation.setCultos(editCults.getText().toString());
        churchToValidation.setRjm(editCultsRjm.getText().toString());
        churchToValidation.setAnciao(editElder.getText().toString());
        churchToValidation.setDiacono(editDiacon.getText().toString());
        churchToValidation.setCooperador(editCooperator.getText().toString());
        churchToValidation.setCooperadorJm(editCooperatorRjm.getText().toString());
        churchToValidation.setRegional(editRegional.getText().toString());
        churchToValidation.setEncarregado(editEncarregado.getText().toString());
        churchToValidation.setPropriedades(HabitationType.habitationTypeId(HabitationType.listTypes().get(spinnerHabitationType.getSelectedIndex())));
        churchToValidation.setLocality(ChurchLocality.localityId(ChurchLocality.listLocalities().get(spinnerLocality.getSelectedIndex())));
        churchToValidation.setSituation(ChurchSituation.situationId(ChurchSituation.listSituations().get(spinnerSituation.getSelectedIndex())));
        churchToValidation.setTsda(editTsda.isChecked());
        churchToValidation.setCentral(editCentral.isChecked());
        churchToValidation.setParking(editParking.isChecked());

        // Holds the location names in a fixed order: country, then state, then city. It is final
        // so the anonymous callback below can capture it.
        final List<String> districtNames = new ArrayList<>();
        districtNames.add(countries.get(spinnerCountry.getSelectedIndex()));
        districtNames.add(estados.get(spinnerState.getSelectedIndex()));
        districtNames.add(cities.get(spinnerCity.getSelectedIndex()));

        // Checks the user again, since the confirmation dialog may have stayed open for a while
        // after startValidation's check.
        if (genericController.isUserValid()) {
            ccbAppsApi.postChurchValidation(new AsyncResponseString() {
                @Override
                public void processFinish(String httpValidation) {
                    // The HTTP reply string and the bairro go to finishSaving. Only when it
                    // returns false does the second send, sendStringPostChurchValidation, run with
                    // the same church and district names.
                    boolean validation = genericValidation.finishSaving(httpValidation, churchToValidation.getBairro(), true);
                    if (!validation) {
                        ccbAppsApi.sendStringPostChurchValidation(churchToValidation, districtNames);
                    }
                }
            }, churchToValidation, districtNames);
        }
    }

    //UI
    public void setupFields() {
        // Binds every widget, fills the fixed-choice spinners, builds the country and state
        // cascade, then attaches the title and hint listeners. onCreate calls it exactly once,
        // before any button can be pressed.
        editNeighbor = findViewById(R.id.editNeighbor);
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

        //Deixa Spinners com os tipos.
        ArrayAdapter arrayHabitationType = new ArrayAdapter(this, android.R.layout.simple_spinner_item, HabitationType.listTypes());
        ArrayAdapter arrayLocality = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ChurchLocality.listLocalities());
        ArrayAdapter arraySituation = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ChurchSituation.listSituations());

        spinnerHabitationType.setAdapter(arrayHabitationType);
        spinnerLocality.setAdapter(arrayLocality);
        spinnerSituation.setAdapter(arraySituation);

        // The preselected positions are indexes into HabitationType.listTypes(),
        // ChurchLocality.listLocalities() and ChurchSituation.listSituations(). prepareToSave maps
        // back through those same lists.
        spinnerHabitationType.setSelectedIndex(4);
        spinnerLocality.setSelectedIndex(0);
        spinnerSituation.setSelectedIndex(0);

        //Deixa Spinners de país, estado e cidades prontos.
        spinnerCountry = findViewById(R.id.editCountry);
        spinnerState = findViewById(R.id.editState);
        spinnerCity = findViewById(R.id.editCity);

        // countries must exist before setFinalValuesToSpinnerStates runs, because it falls back to
        // reading the selected country from that list. "Brasil" is passed explicitly here.
        configSpinnerCountry(null);
        setFinalValuesToSpinnerStates("Brasil", null);

        // A new country replaces the state list with that country's states. The city spinner stays
        // disabled until a real state is picked.
        spinnerCountry.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                setFinalValuesToSpinnerStates(null, null);
                spinnerCity.setEnabled(false);
            }
        });

        //MUDA OS NOMES
        editNeighbor.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The try block covers a null action bar or a missing heading view; either is
                // printed and the field keeps working.
                try {
                    TextView title = findViewById(R.id.tituloEndereco);
                    if (editNeighbor.getText().toString().isEmpty()) {
                        getSupportActionBar().setTitle("Cadastro");
                        title.setText("Nova Igreja");

                    } else {
                        getSupportActionBar().setTitle("Cadastro - " + editNeighbor.getText());
                        title.setText(editNeighbor.getText());
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        });
        // Each focus listener shows an example hint only while its field has focus and clears it
        // on blur, so an empty unfocused field shows no example.
        editNeighbor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    editNeighbor.setHint("Ex.: Brás");
                } else {
                    editNeighbor.setHint("");
                }
            }
        });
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
        // The zip code, phone and postal box fields set an empty hint in both branches, so they
        // never show an example.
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

        //mudar fonte dos hints
        int[] idsPlusAsterisk = {R.id.textFieldNeighbor, R.id.textFieldAddress, R.id.textFieldNumber,
                R.id.textFieldComplement, R.id.textFieldZipCode, R.id.textFieldPhone, R.id.textFieldPostal,
                R.id.textFieldCults, R.id.textFieldCultsRjm, R.id.textFieldEnsaio, R.id.textFieldElder,
                R.id.textFieldDiacon, R.id.textFieldCooperator, R.id.textFieldCooperatorRjm,
                R.id.textFieldRegional, R.id.textFieldEncarregado};

        //deixar novas fontes para o hint desses campos
        for (int idPlusAsterisk : idsPlusAsterisk) {
            ((TextInputLayout) findViewById(idPlusAsterisk)).setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        }
    }

    /**
     * Rebuilds the state list for the given country name, or for the selected country when country
     * is null. When newState is given, it appends and selects that state, then loads cities. It
     * also reapplies the preselection from the launching Intent.
     */
    public void setFinalValuesToSpinnerStates(String country, String newState) {
        try {
            // On any exception in the lookup, estados keeps the list it held before this call.
            if (country == null) country = countries.get(spinnerCountry.getSelectedIndex());

            PaisOperations paisOperations = new PaisOperations();
            int paisId = paisOperations.getIdDoPais(sessionApp.getDatabase(), country);

            EstadoOperations estadoOperations = new EstadoOperations(sessionApp);
            estados = estadoOperations.getEstadosPorPais(paisId);

        } catch (Exception e) {
            //empty
        }
        // The placeholder is inserted after loading, so it is always at index 0. startValidation
        // and alertNewCity compare the selected item against this exact text.
        estados.add(0, "Selecione o Estado");

        // A new state is appended at the end, after the loaded names, rather than in sorted
        // position.
        if (!util.isNullOrEmpty(newState)) estados.add(newState);

        // criando aadaptador
        ArrayAdapter arrayEstados = new ArrayAdapter(this, android.R.layout.simple_spinner_item, estados);
        arrayEstados.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // associando adaptador ao spinner
        spinnerState.setAdapter(arrayEstados);
        // For a newly added state, the city list is loaded with a null state id. The new-city
        // dialog is posted with a 500 ms delay on the current thread's Handler instead of being
        // opened at once.
        if (!util.isNullOrEmpty(newState)) {
            selectValue(spinnerState, newState);
            listenerUpdateCities(null, null);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    alertNewCity();
                }
            }, 500);
        }

        // The listener is set again on each call. It resolves the chosen state name to an id
        // through getEstadoPorNome and loads that state's cities. Picking the placeholder disables
        // the city spinner again.
        spinnerState.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String state) {
                if (state.equals("Selecione o Estado")) {
                    spinnerCity.setEnabled(false);
                } else {
                    EstadoOperations estadoOperations = new EstadoOperations(sessionApp);
                    listenerUpdateCities(estadoOperations.getEstadoPorNome(state), null);
                }
            }
        });

        // The city spinner is disabled first. The block below re-enables it only when the Intent
        // gave a state of a Brazilian city.
        spinnerCity.setEnabled(false);
        if (countryName != null && countryName.equals("Brasil")) {
            // This runs after the new-state branch. When both apply, the new state stays selected,
            // but the city list is reloaded from the Intent's stateId, replacing the list loaded
            // with a null id above.
            selectValue(spinnerState, util.isNullOrEmpty(newState) ? stateName : newState);
            listenerUpdateCities(stateId, null);
        }
    }

    /**
     * Replaces the city list with the cities of stateId, with the placeholder at index 0 and an
     * optional new city at the end. It then enables the spinner and attaches the list.
     */
    private void listenerUpdateCities(String stateId, String newCity) {
        // Starting from an empty list means that if getAllCidades throws, the spinner still gets a
        // valid list holding only the placeholder.
        cities = new ArrayList<>();

        try {
            CidadeOperations cidadeOperations = new CidadeOperations(sessionApp);
            cities = cidadeOperations.getAllCidades(stateId);

        } catch (Exception e) {
            //empty
        }

        // Sorting happens before the placeholder is inserted and before newCity is appended. For
        // two loaded cities plus a new one, the result is placeholder at 0, the two sorted names
        // at 1 and 2, and the new name at 3.
        util.sortList(cities);
        cities.add(0, "Selecione a Cidade");

        if (!util.isNullOrEmpty(newCity)) cities.add(newCity);

        // criando aadaptador
        ArrayAdapter arrayCidades = new ArrayAdapter(this, android.R.layout.simple_spinner_item, cities);
        arrayCidades.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinnerCity.setEnabled(true);
        spinnerCity.setAdapter(arrayCidades);
        if (!util.isNullOrEmpty(newCity)) {
            selectValue(spinnerCity, newCity);
        }
    }

    /**
     * Reloads all countries, adds the optional new one, sorts them and puts "Brasil" first. It
     * then selects either "Brasil" or the new name.
     */
    private void configSpinnerCountry(String newCountry) {
        // criando adaptador
        PaisOperations paisOperations = new PaisOperations();
        countries = paisOperations.getAllPaises(sessionApp.getDatabase());
        // The new country is added before sorting, so it lands in sorted order among the others,
        // while "Brasil" is inserted at index 0 afterwards.
        if (!util.isNullOrEmpty(newCountry)) countries.add(newCountry);
        util.sortList(countries);
        countries.add(0, "Brasil");

        ArrayAdapter arrayCountries = new ArrayAdapter(this, android.R.layout.simple_spinner_item, countries);
        arrayCountries.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // associando adaptador ao spinner
        spinnerCountry.setAdapter(arrayCountries);
        if (util.isNullOrEmpty(newCountry)) {
            selectValue(spinnerCountry, "Brasil");
        } else {
            selectValue(spinnerCountry, newCountry);
        }
    }

    /**
     * Scans every item and sets the selection at each exact, case-sensitive match, so the last
     * match wins. With no match, the current selection is left unchanged.
     */
    private void selectValue(MaterialSpinner spinner, Object value) {
        int index = 0;
        for (Object spinnerValue : spinner.getItems()) {
            if (spinnerValue.equals((value))) {
                spinner.setSelectedIndex(index);
            }
            index++;
        }
    }

    /**
     * Normalises each item with removeAccents, lowercase and trim, then compares it with
     * stringToCheck. Callers must pass stringToCheck already in that form, or nothing matches.
     * Items are cast to String, so the adapter must hold strings.
     */
    private boolean spinnerHasValue(MaterialSpinner spinner, String stringToCheck) {
        for (Object spinnerValue : spinner.getItems()) {
            String cleanSpinnerValue = util.removeAccents((String) spinnerValue).toLowerCase().trim();
            if (cleanSpinnerValue.equals(stringToCheck)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every options item, including the Up arrow enabled in onStart, closes the screen without
     * saving.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
