/*
 * Backs a church detail screen tied to one Activity, with a TabLayout as the anchor for its
 * snackbars. It fills the additional-info and ministry tables from a Congregacao and builds the
 * same data as shareable text. It offers share and copy options, and shows remote or newly picked
 * images. Downloaded church JSON becomes an updated Congregacao, which is diffed against the local
 * one into an assignment list with a where clause and handed to CongregacaoOperations. It also
 * toggles the visited mark on the server, mirrors the result locally, and appends viewed churches
 * to a history list stored with Paper.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.api.CcbAppsApiVisited;
import obtalio.github.relatorioccb.interfaces.AsyncResponseBoolean;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.model.HistoryChurch;
import obtalio.github.relatorioccb.operation.ChurchLocality;
import obtalio.github.relatorioccb.operation.ChurchSituation;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.Congregacao;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.HabitationType;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.ObjectDrawerItem;
import obtalio.github.relatorioccb.utils.Util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import io.paperdb.Paper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most methods look up views, resources or dialogs through classActivity, so an instance is only
 * usable while that Activity is alive.
 */
public class CongregacaoService {
    private Activity classActivity;
    private Util util;
    /**
     * Anchor view for every snackbar shown here, and passed to the controller's login check.
     */
    private TabLayout tabLayout;

    public CongregacaoService(Activity classActivity, TabLayout tabLayout) {
        this.classActivity = classActivity;
        this.tabLayout = tabLayout;
        // A single Util bound to the same Activity is shared by all methods below.
        this.util = new Util(classActivity);
    }

    /**
     * Reports the upload-policy choice to delegate: true from the agree button, false from the
     * neutral one. The dialog is not cancelable, so back presses and outside taps do not dismiss
     * it, and the caller only hears back when one of the two buttons is pressed.
     */
    public void policyMessage(AsyncResponseBoolean delegate) {
        new MaterialAlertDialogBuilder(this.classActivity)
                .setTitle("Política de Envio de Imagens")
                .setMessage("* O usuário Proposto pelo envio de imagens do Relatório CCB:\n\n" +
                        "1. Concorda que o intuito do upload de imagens é colaborar com outros usuários para " +
                        "identificação visual da comum congregação;\n\n" +
                        "2. Entende que cada imagem é salva em servidor na nuvem e é registrada juntamente com " +
                        "a identificação do usuário;\n\n" +
                        "3. Concorda que deverá enviar somente imagens mostrando a frente e a fachada da mesma;\n\n" +
                        "4. Aceita que ao enviar imagens que fujam do teor solicitado nos itens 1 e 3 está " +
                        "sujeito a bloqueio das suas permissões de envio;\n\n")
                .setPositiveButton("Sim, Concordo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.processFinish(true);
                    }
                })
                .setNeutralButton("Não, não concordo", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        delegate.processFinish(false);
                    }
                })
                .setCancelable(false)
                .show();
    }

    // cria o ImageView
    public ImageView newImageView() {
        // Create an ImageView programmatically
        ImageView imageView = new ImageView(this.classActivity);
        // Padding is in raw pixels, unlike the 300 dp size below, so it does not scale with
        // density.
        imageView.setPadding(10, 5, 10, 5);
        // define o padding (left, top, right, bottom)
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(300), dpToPx(300));
        params.gravity = Gravity.CENTER_HORIZONTAL; // Centering horizontally
        imageView.setLayoutParams(params);
        return imageView;
    }

    /**
     * Multiplies by the display density and rounds to nearest: at density 2.0, 300 dp is 600 px;
     * at 2.625 it is 787.5, rounded to 788.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * this.classActivity.getResources().getDisplayMetrics().density);
    }

    /**
     * Writes the additional-info rows into contentTable and returns the same data as '- Label:
     * value' lines for sharing. An empty update date or a false TSDA flag hides its row. Rows are
     * only set GONE here and never made visible again, so a row hidden on one call stays hidden on
     * later calls with the same table. The text lists TSDA only when it is true, while central and
     * parking always appear as Sim or Não.
     */
    public String setupAditicionalChurchInfo(Congregacao congregacao, TableLayout contentTable) {
        // Numeric codes become display names through their lookup classes, and the same strings
        // feed both the views and the returned text.
        String habitation = HabitationType.habitationTypeName(congregacao.getPropriedades());
        String locality = ChurchLocality.localityName(congregacao.getLocality());
        String situation = ChurchSituation.situationName(congregacao.getSituation());

        String sTabela = "- Propriedades: " + habitation + "\n";
        ((TextView) contentTable.findViewById(R.id.textHabitation)).setText(habitation);

        sTabela += "- Localidade: " + locality + "\n";
        ((TextView) contentTable.findViewById(R.id.textLocality)).setText(locality);

        sTabela += "- Situação: " + situation + "\n";
        ((TextView) contentTable.findViewById(R.id.textSituation)).setText(situation);

        if (this.util.isNullOrEmpty(congregacao.getAtualizacao())) {
            contentTable.findViewById(R.id.rowUpdate).setVisibility(View.GONE);
        } else {
            String sAtualizacao = String.valueOf(this.util.convertToDate(congregacao.getAtualizacao()));
            sTabela += "- Atualização: " + sAtualizacao + "\n";
            ((TextView) contentTable.findViewById(R.id.textUpdate)).setText(sAtualizacao);
        }

        sTabela += "- Central: " + (congregacao.isCentral() ? "Sim\n" : "Não\n");
        ((TextView) contentTable.findViewById(R.id.textCentral)).setText(congregacao.isCentral() ? "Sim" : "Não");

        if (congregacao.isTsda()) {
            sTabela += "- TSDA: Sim\n";
            ((TextView) contentTable.findViewById(R.id.textTsda)).setText("Sim");
        } else {
            contentTable.findViewById(R.id.rowTsda).setVisibility(View.GONE);
        }

        sTabela += "- Estacionamento: " + (!congregacao.isParking() ? "Não\n" : "Sim\n");
        ((TextView) contentTable.findViewById(R.id.textParking)).setText(congregacao.isParking() ? "Sim" : "Não");
        return sTabela;
    }

    /**
     * Fills the ministry rows in a fixed order: cults, rehearsal, elder, deacon, cooperator, youth
     * cooperator, regional and local manager. Each empty field hides its row and adds nothing to
     * the text, so a church with none of them returns an empty string. Views get a label line plus
     * an indented value, while the text gets one '- Label: value' line per field.
     */
    public String setupServiceMinistryChurchInfo(Congregacao congregacao, TableLayout contentTable) {
        String tabela = "";

        if (this.util.isNullOrEmpty(congregacao.getCultos())) {
            contentTable.findViewById(R.id.rowCults).setVisibility(View.GONE);
        } else {
            String sCultos = "- Cultos: " + congregacao.getCultos();
            String sTextCultos = congregacao.getCultos();
            // RJM is added only inside the cults branch, so an RJM value with empty cults is not
            // shown at all. Example: cults 'Dom 18h' and RJM 'Dom 10h' give '- Cultos: Dom 18h,
            // RJM: Dom 10h'.
            if (!this.util.isNullOrEmpty(congregacao.getRjm())) {
                sCultos += ", RJM: " + congregacao.getRjm();
                sTextCultos += ", RJM: " + congregacao.getRjm();
            }
            ((TextView) contentTable.findViewById(R.id.textCults)).setText(
                    "Cultos:" + "\n   " + sTextCultos);
            tabela += sCultos + "\n";
        }

        if (this.util.isNullOrEmpty(congregacao.getEnsaio())) {
            contentTable.findViewById(R.id.rowEnsaio).setVisibility(View.GONE);
        } else {
            tabela += "- Ensaio: " + congregacao.getEnsaio() + "\n";
            ((TextView) contentTable.findViewById(R.id.textEnsaio)).setText("Ensaio:\n   " + congregacao.getEnsaio());
        }

        if (this.util.isNullOrEmpty(congregacao.getAnciao())) {
            contentTable.findViewById(R.id.rowElder).setVisibility(View.GONE);
        } else {
            tabela += "- Anciao: " + congregacao.getAnciao() + "\n";
            ((TextView) contentTable.findViewById(R.id.textElder)).setText("Ancião:\n   " + congregacao.getAnciao());
        }

        if (this.util.isNullOrEmpty(congregacao.getDiacono())) {
            contentTable.findViewById(R.id.rowDiacon).setVisibility(View.GONE);
        } else {
            tabela += "- Diácono: " + congregacao.getDiacono() + "\n";
            ((TextView) contentTable.findViewById(R.id.textDiacon)).setText("Diácono:\n   " + congregacao.getDiacono());
        }

        if (this.util.isNullOrEmpty(congregacao.getCooperador())) {
            contentTable.findViewById(R.id.rowCooperador).setVisibility(View.GONE);
        } else {
            tabela += "- Cooperador: " + congregacao.getCooperador() + "\n";
            ((TextView) contentTable.findViewById(R.id.textCooperador)).setText("Cooperador:\n   " + congregacao.getCooperador());
        }

        if (this.util.isNullOrEmpty(congregacao.getCooperadorJm())) {
            contentTable.findViewById(R.id.rowCooperadorRjm).setVisibility(View.GONE);
        } else {
            tabela += "- Cooperador RJM: " + congregacao.getCooperadorJm() + "\n";
            ((TextView) contentTable.findViewById(R.id.textCooperadorRjm)).setText(
                    "Cooperador de Jovens:\n   " + congregacao.getCooperadorJm());
        }

        if (this.util.isNullOrEmpty(congregacao.getRegional())) {
            contentTable.findViewById(R.id.rowRegional).setVisibility(View.GONE);
        } else {
            tabela += "- Regional: " + congregacao.getRegional() + "\n";
            ((TextView) contentTable.findViewById(R.id.textRegional)).setText(
                    "Encarregado Regional:\n   " + congregacao.getRegional());
        }

        if (this.util.isNullOrEmpty(congregacao.getEncarregado())) {
            contentTable.findViewById(R.id.rowEncarregado).setVisibility(View.GONE);
        } else {
            tabela += "- Encarregado: " + congregacao.getEncarregado() + "\n";
            ((TextView) contentTable.findViewById(R.id.textEncarregado)).setText(
                    "Encarregado:\n   " + congregacao.getEncarregado());
        }
        return tabela;
    }

    /**
     * The positions 0 to 3 here are the which values that chooseShareOptions branches on, so
     * reordering or adding an entry must be mirrored there. The array is sized from the list but
     * filled by fixed index, so a fifth label also needs its own drawerData line.
     */
    public ListAdapter shareDialog() {
        List<String> stringArrayList = new ArrayList<>();
        stringArrayList.add("Compartilhar o texto");
        stringArrayList.add("Compartilhar foto da tela");
        stringArrayList.add("Copiar só o endereço");
        stringArrayList.add("Copiar tudo");

        ObjectDrawerItem[] drawerData = new ObjectDrawerItem[stringArrayList.size()];
        drawerData[0] = new ObjectDrawerItem(R.drawable.ic_action_share_dark, stringArrayList.get(0));
        drawerData[1] = new ObjectDrawerItem(R.drawable.ic_action_mobile_screen_share, stringArrayList.get(1));
        drawerData[2] = new ObjectDrawerItem(R.drawable.ic_action_content_copy, stringArrayList.get(2));
        drawerData[3] = new ObjectDrawerItem(R.drawable.ic_action_content_copy, stringArrayList.get(3));

        GenericController controller = new GenericController(null, this.classActivity);
        return controller.adapterDialog(drawerData);
    }

    /**
     * Branches on the tapped position: 0 sends addressToShare as text through a chooser. 1 shares
     * a screenshot if util reports storage permission for requestCode. 2 copies addressTitle and 3
     * copies addressToShare to the clipboard.
     */
    public void chooseShareOptions(String addressTitle, String addressToShare, int requestCode) {
        new MaterialAlertDialogBuilder(this.classActivity).setTitle("Como deseja compartilhar?")
                .setAdapter(shareDialog(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            shareContent(addressToShare);
                            util.snackBar(tabLayout, "Endereço copiado com sucesso!");
                        } else if (which == 1) {
                            // verificar permissões na execução
                            if (util.hasStoragePermissions(requestCode)) {
                                // The permission check runs at the moment of choice; without it
                                // only a short snackbar is shown and no screenshot is taken.
                                prepareToSharePhoto();
                            } else {
                                util.snackBarShort(tabLayout, "Sem permissão no aplicativo para esta ação :(");
                            }
                        } else if (which == 2) {
                            util.copyText(classActivity, addressTitle);
                            util.snackBar(tabLayout, "Endereço copiado com sucesso!");
                        } else {
                            util.copyText(classActivity, addressToShare);
                            util.snackBar(tabLayout, "Informações copiadas com sucesso!");
                        }
                    }
                }).show();
    }

    /**
     * Captures the screen to a file and shares it as JPEG. Any exception from the capture or from
     * starting the share is caught and turned into one snackbar, so nothing propagates to the
     * caller.
     */
    public void prepareToSharePhoto() {
        try {
            File arq = this.util.takeScreenshot();
            shareImageFile(arq, "image/jpeg");
        } catch (Exception ex) {
            this.util.snackBar(this.tabLayout, "Verifique se você autorizou o aplicativo a tirar fotos. Verifique se há espaço no dispositivo.");
        }
    }

    public void shareImageFile(File file, String mimeType) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        Uri uri = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                FileProvider.getUriForFile(this.classActivity, "obtalio.github.relatorioccb.provider", file) :
                Uri.fromFile(file);
        share.setType(mimeType);
        share.putExtra(Intent.EXTRA_STREAM, uri);
        this.classActivity.startActivity(Intent.createChooser(share, "Enviar imagem"));
    }

    /**
     * Returns comma-joined column assignments followed by ' where _id_ccbapps = <id>' for
     * genericUpdateExecuted. Text fields go through validateChurchField, numeric codes are written
     * bare, and booleans are written as 't' or 'f' in quotes. _atualizacao is always added, so the
     * list is never empty. Example: an address changed from 'Rua A' to 'Rua B' on id 42 gives
     * "_endereco='Rua B',_atualizacao='<date>' where _id_ccbapps = 42".
     */
    public String prepareUpdateChurchData(Congregacao church, Congregacao updatedChurch) {
        List<String> updateList = new ArrayList<>();

        // validando dados alterados
        validateChurchField(updateList, church.getEndereco(), updatedChurch.getEndereco(), "_endereco");
        validateChurchField(updateList, church.getNumero(), updatedChurch.getNumero(), "_numero");
        validateChurchField(updateList, church.getComplemento(), updatedChurch.getComplemento(), "_complemento");
        validateChurchField(updateList, church.getCep(), updatedChurch.getCep(), "_cep");
        validateChurchField(updateList, church.getCaixa_postal(), updatedChurch.getCaixa_postal(), "_caixa_postal");
        validateChurchField(updateList, church.getAnciao(), updatedChurch.getAnciao(), "_anciao");
        validateChurchField(updateList, church.getCooperador(), updatedChurch.getCooperador(), "_cooperador");
        validateChurchField(updateList, church.getDiacono(), updatedChurch.getDiacono(), "_diacono");
        validateChurchField(updateList, church.getRjm(), updatedChurch.getRjm(), "_rjm");
        validateChurchField(updateList, church.getCooperadorJm(), updatedChurch.getCooperadorJm(), "_cooperadorJm");
        validateChurchField(updateList, church.getEnsaio(), updatedChurch.getEnsaio(), "_ensaio");
        validateChurchField(updateList, church.getEncarregado(), updatedChurch.getEncarregado(), "_encarregado");
        validateChurchField(updateList, church.getRegional(), updatedChurch.getRegional(), "_regional");
        validateChurchField(updateList, church.getTelefone(), updatedChurch.getTelefone(), "_telefone");
        validateChurchField(updateList, church.getCultos(), updatedChurch.getCultos(), "_cultos");

        if (church.getPropriedades() != updatedChurch.getPropriedades()) {
            updateList.add("_propriedades=" + updatedChurch.getPropriedades());
        }

        if (church.isCentral() != updatedChurch.isCentral()) {
            updateList.add("_central='" + (updatedChurch.isCentral() ? 't' : 'f') + "'");
        }

        if (church.isTsda() != updatedChurch.isTsda()) {
            updateList.add("_tsda='" + (updatedChurch.isTsda() ? 't' : 'f') + "'");
        }

        // sempre vai mudar este campo
        updateList.add("_atualizacao='" + updatedChurch.getAtualizacao() + "'");

        if (church.getSituation() != updatedChurch.getSituation()) {
            updateList.add("_situation=" + updatedChurch.getSituation());
        }

        if (church.getLocality() != updatedChurch.getLocality()) {
            updateList.add("_locality=" + updatedChurch.getLocality());
        }

        if (church.isParking() != updatedChurch.isParking()) {
            updateList.add("_parking='" + (!updatedChurch.isParking() ? 'f' : 't') + "'");
        }

        // The id comes from church, the stored copy, because setupChurchFromDownload builds
        // updatedChurch without setting an id.
        return String.join(",", updateList) + " where _id_ccbapps = " + church.getId_ccbapps();
    }

    /**
     * Adds fieldName='value' when the texts differ, doubling single quotes so a'b is written as
     * 'a''b'. A null originalValue makes equals throw, and the catch adds the field anyway, so a
     * null stored value always counts as changed.
     */
    private void validateChurchField(List<String> updateList, String originalValue, String updatedValue, String fieldName) {
        // aspas simples escapadas para o literal SQL
        String escapedValue = String.valueOf(updatedValue).replace("'", "''");
        try {
            if (!originalValue.equals(updatedValue)) {
                updateList.add(fieldName + "='" + escapedValue + "'");
            }
        } catch (Exception ignored) {
            updateList.add(fieldName + "='" + escapedValue + "'");
        }
    }

    /**
     * Two newlines are prepended to the shared text.
     */
    public void shareContent(String text) {
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n" + text);
        this.classActivity.startActivity(Intent.createChooser(share, "Compartilhar via..."));
    }

    /**
     * For each entry, builds '<sequence_id>_<churchId>.jpg' under the API's images/ path and lets
     * Glide load it asynchronously into a new 300 dp view added to content. Example: sequence_id 3
     * and churchId 120 load images/3_120.jpg. An entry without an integer sequence_id throws
     * before addView, so it is logged and skipped without leaving an empty view.
     * DiskCacheStrategy.ALL keeps both the source and the resized image on disk.
     */
    public void loadImagesInLayout(List<JSONObject> jsonList, LinearLayout content, int churchId) {
        // adicionando, atualizando imagem no ImageView
        for (JSONObject json : jsonList) {
            ImageView imageView = newImageView();
            try {
                String imageName = json.getInt("sequence_id") + "_" + churchId + ".jpg";
                String sTempURL = obtalio.github.relatorioccb.api.CcbAppsApi.getBaseUrl() + "images/" + imageName;
                Glide.with(this.classActivity).load(sTempURL).fitCenter().diskCacheStrategy(DiskCacheStrategy.ALL).into(imageView);
                content.addView(imageView);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Turns the picker result into a file path by reading the MediaStore DATA column of the first
     * row of its URI. The cursor is closed in finally on both return and exception.
     */
    public String getImagePathFromTempData(Intent data) {
        Uri contentURI = data.getData();
        String[] dados = {MediaStore.Images.Media.DATA};
        Cursor cursor = this.classActivity.getContentResolver().query(contentURI, dados, null, null, null);
        try {
            cursor.moveToFirst();
            @SuppressLint("Range") String result = cursor.getString(cursor.getColumnIndex(dados[0]));
            return result;
        } finally {
            cursor.close();
        }
    }

    /**
     * Accepts a path whose text after the last dot is jpg, jpeg or png in any case. IMG.JPG
     * passes, while a path with no dot fails because the whole path is then compared. Files of at
     * least one MiB are compressed first, then the file is decoded into a new view added to
     * content. The method returns true once that view is added, and false when the extension is
     * rejected and nothing changes.
     */
    public boolean processImage(String fileToUpload, LinearLayout content) {
        // verificar se o arquivo é imagem ..
        String[] split = fileToUpload.split("\\.");
        if (split.length > 0) {
            String fileType = split[split.length - 1].toLowerCase();
            if (fileType.equals("jpg") || fileType.equals("jpeg") || fileType.equals("png")) {
                File file = new File(fileToUpload);
                long length = file.length();
                // Integer division truncates: 1,500,000 bytes is 1464 KiB and then 1 MiB, so the
                // file is compressed; 900,000 bytes is 878 KiB and then 0 MiB, so it is not.
                if ((length / 1024 / 1024) > 0) {
                    this.util.compressFile(file, fileType);
                }
                ImageView imageView = newImageView();
                imageView.setImageBitmap(BitmapFactory.decodeFile(fileToUpload));
                content.addView(imageView);
                return true;
            }
        }
        return false;
    }

    /**
     * Maps downloaded JSON onto a new Congregacao, diffs it with the local one and runs the
     * update. It returns genericUpdateExecuted's result, or an empty string if any step throws.
     * Missing text keys become empty via optString and missing booleans become false. Missing
     * property, situation and locality default to 5, 1 and 1. On failure, the message and the
     * update text built so far go to CcbAppsApiErrors; that text is empty if the diff was not
     * reached.
     */
    public String setupChurchFromDownload(JSONObject church, Congregacao congregacao, SessionApplication sessionApp) {
        String sResult = "";
        String condition = "";
        try {
            Congregacao updatedCongregacao = new Congregacao();
            updatedCongregacao.setEndereco(church.optString("address"));
            updatedCongregacao.setNumero(church.optString("number"));
            updatedCongregacao.setComplemento(church.optString("complement"));
            updatedCongregacao.setCep(church.optString("zip_code"));
            updatedCongregacao.setCaixa_postal(church.optString("zip_code_box"));
            updatedCongregacao.setTelefone(church.optString("phone"));
            updatedCongregacao.setCultos(church.optString("cults"));
            updatedCongregacao.setRjm(church.optString("rjm"));
            updatedCongregacao.setEnsaio(church.optString("musical_essay"));
            // Name fields go through prepareTextOwnName, which strips apostrophes, while the other
            // text fields keep theirs and rely on the quote doubling in validateChurchField.
            updatedCongregacao.setAnciao(prepareTextOwnName(church, "elder"));
            updatedCongregacao.setCooperador(prepareTextOwnName(church, "cooperator"));
            updatedCongregacao.setDiacono(prepareTextOwnName(church, "deacon"));
            updatedCongregacao.setCooperadorJm(prepareTextOwnName(church, "cooperator_rjm"));
            updatedCongregacao.setEncarregado(prepareTextOwnName(church, "local_music_manager"));
            updatedCongregacao.setRegional(prepareTextOwnName(church, "regional_music_manager"));

            updatedCongregacao.setCentral(church.optBoolean("central"));
            updatedCongregacao.setTsda(church.optBoolean("tsda"));

            updatedCongregacao.setPropriedades(church.optInt("property", 5));
            updatedCongregacao.setSituation(church.optInt("situation", 1));
            updatedCongregacao.setLocality(church.optInt("locality", 1));
            updatedCongregacao.setParking(church.optBoolean("parking"));

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing then formatting normalises updated_at to yyyy-MM-dd. DateFormat.parse reads
            // only the leading date, so trailing time text is ignored. A missing or malformed
            // value throws ParseException, which skips the update entirely.
            String updateDate = format.format(format.parse(church.optString("updated_at")));
            updatedCongregacao.setAtualizacao(updateDate); // setando a data

            condition = prepareUpdateChurchData(congregacao, updatedCongregacao);
            CongregacaoOperations operations = new CongregacaoOperations(sessionApp);
            sResult = operations.genericUpdateExecuted(condition);
        } catch (Exception ex) {
            CcbAppsApiErrors ccbAppsApiErrors = new CcbAppsApiErrors();
            ccbAppsApiErrors.sendError(this.classActivity, sessionApp,
                                       "CcbApps getChurchDetails()", ex.getMessage(), condition);
        }
        return sResult;
    }

    /**
     * Unlike optString, getString throws on a missing key; that is logged and an empty string is
     * returned. The single quote has no special meaning in the replaceAll regex, so every
     * apostrophe is removed.
     */
    private String prepareTextOwnName(JSONObject church, String fieldName) {
        String sField = "";
        try {
            sField = church.getString(fieldName);
            if (this.util.isValid(sField) && sField.contains("'")) {
                sField = sField.replaceAll("\'", "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sField;
    }

    // alterna a marca de visita, tendo em vista que a sessão já teve permissão de login
    public void toggleVisited(Congregacao dataChurchs,
                              GenericController controller,
                              CongregacaoOperations churchOperations,
                              SessionApplication sessionApp) {
        // Flips the visited mark on the server first, and only on a matching reply updates the
        // local row, buttons, count text, info table and session totals. When the controller does
        // not report a logged-in, connected session, nothing further happens.
        if (controller.isLoggedAndConnected(this.tabLayout)) {
            // custom progressDialog
            this.util.showProgressDialog("", 400);
            // step 01: executando chamada
            /**
             * definindo o tipo de tarefa que será executado
             *
             * save - marca como visita
             * delete - desmarca como visita
             * */
            final String requestType = dataChurchs.isVisitada() ? "delete" : "save";

            // requestType is fixed from the state before the call, so the reply is checked against
            // what was asked. A visited church sends delete and expects removed; an unvisited one
            // sends save and expects created.
            CcbAppsApiVisited service = new CcbAppsApiVisited(this.classActivity, sessionApp);
            service.syncChurch(new AsyncResponseJsonObject() {
                @Override
                public void processFinish(JSONObject Json) {
                    // A reply without a non-null result is reported as an outdated app. A result
                    // other than the expected one is reported as a church missing from the central
                    // base.
                    if (Json.has("result") && !Json.isNull("result")) {
                        try {
                            String sResult = Json.getString("result");
                            if ((requestType.contains("save") && sResult.equals("created")) ||
                                    (requestType.contains("delete") && sResult.equals("removed"))) {
                                // você marcou a congregação com sucesso!
                                dataChurchs.setVisitada(!dataChurchs.isVisitada());
                                // The flag is flipped just before this line, so the stored row,
                                // both buttons, the snackbar and the session total all read the
                                // new state; moving these calls above the flip would write the old
                                // state.
                                churchOperations.updateVisitedChurch(dataChurchs.getId(), dataChurchs.isVisitada());
                                updateButtonVisited(dataChurchs.isVisitada());
                                updateButtonQtyVisited(dataChurchs.isVisitada());
                                setupAditicionalChurchInfo(dataChurchs, classActivity.findViewById(R.id.contentAditional));
                                util.snackBar(tabLayout, "Igreja " + (dataChurchs.isVisitada() ? "marcada" : "desmarcada") + " como Visitada");
                                // atualizando a informação na sessãoApp
                                sessionApp.setTotalVisited(sessionApp.getTotalVisited() + (dataChurchs.isVisitada() ? 1 : -1));
                                // atualizar o menu
                                controller.updateMenuVisited();
                                sessionApp.setUpdateSettingsHome(true); // marcando para atualizar a página na fragment
                            } else {
                                util.alertbox("Atenção", "Esta igreja não foi localizada em nossa base de dados central. Atualize o aplicativo na PlayStore.");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            util.messageCenter("Falha ao marcar/desmarcar a igreja na Nuvem. Tente em alguns instantes.", Toast.LENGTH_LONG);
                        }
                    } else {
                        util.alertbox("Atenção", "Não foi possível marcar/desmarcar a igreja na Nuvem. Verifique na Loja se você possui a última versão do aplicativo.");
                    }
                }
            }, requestType, dataChurchs);
        }
    }

    /**
     * Visited shows 'Visitou' in dark blue, otherwise 'Você visitou?' in black, with the icon tint
     * matching the text color.
     */
    public void updateButtonVisited(boolean visitada) {
        String title = visitada ? "Visitou" : "Você visitou?";
        int visitedColor = visitada ? R.color.darkblue : R.color.black;
        MaterialButton visitedRegister = classActivity.findViewById(R.id.btn_visited);
        visitedRegister.setIconTint(ColorStateList.valueOf(classActivity.getResources().getColor(visitedColor)));
        visitedRegister.setText(title);
        visitedRegister.setTextColor(classActivity.getResources().getColor(visitedColor));
    }

    /**
     * Marks the button only when both values are positive and equal. 15 and 15 give 'Comum' in
     * yellow, but 0 and 0 keep the default 'Sua comum?' in black, as any mismatch does.
     */
    public void updateButtonCommon(int ufCommon, int searchUfCommon) {
        String titleCommon = "Sua comum?";
        int backgroundCommonColor = R.color.black;
        if (ufCommon > 0 && searchUfCommon > 0) {
            if (ufCommon == searchUfCommon) {
                titleCommon = "Comum";
                backgroundCommonColor = R.color.yellow;
            }
        }

        MaterialButton buttonCommon = classActivity.findViewById(R.id.btn_common);
        buttonCommon.setIconTint(ColorStateList.valueOf(classActivity.getResources().getColor(backgroundCommonColor)));
        buttonCommon.setText(titleCommon);
        buttonCommon.setTextColor(classActivity.getResources().getColor(backgroundCommonColor));
    }

    // atualiza o texto com a quantidade de visitas
    private void updateButtonQtyVisited(boolean visitada) {
        // Reads the count back from the displayed sentence by dropping every non-digit. '* 12
        // pessoas visitaram esta Comum' gives 12, which becomes 13 after a visit or 11 after an
        // unvisit.
        TextView textQty = classActivity.findViewById(R.id.textQtyVisited);
        String timesQty = textQty.getText().toString().replaceAll("[^0-9]", "");
        timesQty = String.valueOf(Integer.parseInt(timesQty) + (visitada ? 1 : -1));
        textQty.setText("* " + timesQty + " pessoas visitaram esta Comum");
        textQty.setTextColor(classActivity.getResources().getColor(R.color.darkblue));
    }

    // salvar histórico de buscadores
    public void saveHistory(Congregacao congregacao, SessionApplication sessionApp) {
        // Loads the whole list stored under history_churches, or an empty list when the key is
        // absent, and appends the church only when it differs from the last entry. Only
        // consecutive repeats are skipped: with history [A, B], viewing B adds nothing, but
        // viewing A gives [A, B, A].
        List<HistoryChurch> historyChurches = Paper.book().read("history_churches", new ArrayList<HistoryChurch>());

        // validar ultimo igreja salva
        if (historyChurches.size() > 0) {
            HistoryChurch existsChurch = historyChurches.get(historyChurches.size() - 1);
            // A difference in any of the four ids counts as a new church. The ondecongregar id is
            // compared as text with TextUtils.equals, which treats two nulls as equal.
            if (existsChurch.getId_ccbapps() != congregacao.getId_ccbapps() ||
                    existsChurch.getId_ccbhinos() != congregacao.getId_ccbhinos() ||
                    existsChurch.getId_canticos() != congregacao.getId_canticos() ||
                    !TextUtils.equals(existsChurch.getId_ondecongregar(), congregacao.getId_ondecongregar())) {
                finishSaveHistory(congregacao, historyChurches, sessionApp);
            }
        } else {
            finishSaveHistory(congregacao, historyChurches, sessionApp);
        }
    }

    // finalizando a gravação do histórico
    private void finishSaveHistory(Congregacao congregacao, List<HistoryChurch> historyChurches, SessionApplication sessionApp) {
        // recuperando nomes dos locais
        CidadeOperations cidadeOperations = new CidadeOperations(sessionApp);
        // countryData is read by position as country, state and city, so it must hold at least
        // three entries.
        List<String> countryData = cidadeOperations.getCountryStateCityByCityId(congregacao.getCidade_id());
        // save
        HistoryChurch temp = new HistoryChurch(congregacao);
        temp.setCountry(countryData.get(0));
        temp.setState(countryData.get(1));
        temp.setCity(countryData.get(2));
        historyChurches.add(temp);

        // The full list, including the new entry, is written back under the same key, and its size
        // becomes the session's totalHistory.
        Paper.book().write("history_churches", historyChurches);
        sessionApp.setTotalHistory(historyChurches.size());

        // session settings
        SettingOperations settingOperations = new SettingOperations();
        // The same total is passed to SettingOperations under totalHistory, using the application
        // context rather than the Activity.
        settingOperations.genericUpdateInt(this.classActivity.getApplicationContext(), "totalHistory", sessionApp.getTotalHistory());

        sessionApp.setUpdateSettingsHome(true); // marcando para atualizar a página na fragment
    }
}
