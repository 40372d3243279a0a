/*
 * Validates the free-text fields of a church form and finishes a save once the server has
 * answered. Each is*Valid method checks one field or group of fields in a fixed order. On the
 * first broken rule it shows one alert through Util and returns false, so a caller can stop at the
 * first false. The two cultField helpers are shared by the cults and RJM checks. After a save,
 * finishSaving handles a "200" answer: it raises the contribution counter in the session and in
 * settings, sets the session's refresh flags, notifies the user and leaves the activity through a
 * dialog.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Holds the activity and session it was built with; the alerts, the notification and the dialog it
 * raises are all tied to that activity.
 */
public class GenericValidation {

    private Activity activity;
    private Util util;
    /**
     * Holds the contribution counter, the two update flags and the temp flag, which in this class
     * are changed only by finishSaving.
     */
    private SessionApplication sessionApp;

    public GenericValidation(Activity activity, SessionApplication sessionApp) {
        this.activity = activity;
        // Util is created once here from the same activity and reused by every check for its
        // alerts.
        this.util = new Util(activity);
        this.sessionApp = sessionApp;
    }

    /**
     * Returns false only for a null or "500" response; "200" and any other value return true, but
     * only "200" updates counters, notifies and shows the dialog. toValidate picks the wording:
     * true uses the "sent for validation" texts, false the "updated" texts.
     */
    public boolean finishSaving(String response, String fantasyName, boolean toValidate) {
        // if the operation has completed
        if ("200".equals(response)) {
            // The counter is raised in memory first, then the new value is written to settings
            // under "totalContribution", so both hold the same count.
            sessionApp.setTotalContribution(sessionApp.getTotalContribution() + 1);
            new SettingOperations().genericUpdateInt(activity, "totalContribution", sessionApp.getTotalContribution());
            // Both update flags are raised here, before the dialog, so they are already set when
            // the activity is closed from its button.
            sessionApp.setUpdateSettingsHome(true);
            sessionApp.setUpdateSettingsAddress(true);
            String bigMessage;
            String smallMessage;
            String dialogMessage;
            String action;
            if (toValidate) {
                bigMessage = "Igreja '" + fantasyName + "' enviada para validação!";
                action = "Igreja enviada!";
                dialogMessage = "Novas igrejas passam por uma avaliação antes de serem incluídas. Os dados serão validados para próxima versão." +
                        "<br><br> Obrigado por contribuir! :)";
                smallMessage = "Obrigado por contribuir. Os dados enviados serão analisados e incluídos na próxima versão!";
            } else {
                bigMessage = "Igreja '" + fantasyName + "' atualizada com sucesso!";
                action = "Igreja atualizada!";
                dialogMessage = "Em instantes estará disponível para todos os usuários via sincronização." +
                        "<br><br> Obrigado por contribuir! :)";
                smallMessage = "Obrigado por contribuir. Os dados enviados já estão disponíveis para todos os usuários!";
            }
            // The notification gets the plain texts; only dialogMessage carries <br> tags, which
            // Html.fromHtml below turns into line breaks.
            util.basicNotification(activity, bigMessage, smallMessage);

            // Not cancelable, so back press or an outside tap won't dismiss it; the only way out
            // is the button, which sets the session's temp flag and then finishes the activity.
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(action)
                    .setMessage(Html.fromHtml(dialogMessage))
                    .setPositiveButton("Ok, continuar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            sessionApp.setTempFlag(true);
                            activity.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else if (response == null || response.equals("500")) {
            // 500 - General error
            return false;
        }

        return true;
    }

    // validate the field that stores the data of each month of the church's essay (Bimonthly, Quarterly, Semiannual)
    public boolean isMusicalEssayValid(String church_musical_essay) {
        // An empty essay field is allowed. Otherwise a text naming a period such as "bimestral" is
        // rejected before the time check, and a text without ':' is rejected; "4˚DOM 16:30"
        // passes. The 'mestr' match is case-sensitive.
        if (church_musical_essay.isEmpty()) {
            return true;
        }
        // contains 'mestral' for example
        if (church_musical_essay.contains("mestr")) {
            util.alertbox("Corrija o campo:", "No campo ensaio coloque todos os meses caso seja bimestral, trimestral ou semestral. Ex.: 4˚DOM 16:30 - JAN, MAR, MAI, JUL, SET, NOV");
            return false;
        }
        // contains ':' for the time
        else if (!church_musical_essay.contains(":")) {
            util.alertbox("Corrija o campo:", "No campo ensaio o horário é obrigatório. Ex.: 4˚DOM 16:30");
            return false;
        }
        return true;
    }

    // validates zip code
    public boolean isZipCodeValid(String church_country, String church_zip_code) {
        // Empty is allowed for any country. The pattern applies only when the country is exactly
        // "Brasil": "01234-567" passes, "01234567" fails. A null or other country accepts any
        // value.
        if (church_zip_code.isEmpty())
            return true;

        else if (church_country != null && church_country.equals("Brasil") && !church_zip_code.matches("^\\d{5}[-]\\d{3}$")) {
            util.alertbox("Corrija o campo: ", "O campo cep deve estar no padrão '99999-999'");
            return false;

        }
        return true;
    }

    // validates addresses
    public boolean isAddressValid(String church_address) {
        // undefined address
        if (church_address.isEmpty()) {
            util.alertbox("Corrija o campo:", "Digite um Endereço. Campos com asterisco são obrigatórios.");
            return false;
        }
        // closed or nonexistent church
        else if ((church_address.contains("fechad") || church_address.contains("não existe") || church_address.contains("não tem"))) {
            util.alertbox("Corrija o campo:", "Não informe igreja fechada ou inexistente no campo 'Endereço', remova estas palavras e use o campo 'Situação'. <br><br>Se a igreja fechou remova-a no ícone de lixeira.");
            return false;
        }
        // very short or incomplete address
        else if (church_address.length() <= 5) {
            // Five characters or fewer fail: "Rua A" (5) is rejected, while "Rua AB" (6) goes on
            // to the '..' and ':' checks.
            util.alertbox("Corrija o campo:", "Digite mais dados no campo 'Endereço'");
            return false;
        }
        // ellipsis in street name
        else if (church_address.contains("..")) {
            util.alertbox("Corrija o campo:", "Não use reticências no campo 'Endereço' (...). <br><br> Digite o nome completo do logradouro(rua, avenida, etc)");
            return false;
        }
        // colon in street name
        else if (church_address.contains(":")) {
            util.alertbox("Corrija o campo:", "Não use dois pontos(:) no campo 'Endereço'. <br><br> Digite o nome completo do logradouro(rua, avenida, etc)");
            return false;
        }

        return true;
    }

    // validates the street number
    public boolean isNumberValid(String church_number) {
        // Order matters: empty text gets the S/N hint first, then '..' is rejected before the
        // digit check.
        if (church_number.isEmpty()) {
            util.alertbox("Corrija o campo:", "No campo 'Número' caso não haja número use a sigla S/N");
            return false;
        }
       else if (church_number.contains("..")) {
            util.alertbox("Corrija o campo:", "Não use reticências no campo 'Número' (...)");
            return false;
        }
        else if (!util.stringContainsNumber(church_number) && !church_number.toLowerCase().contains("s/n")) {
            // Reached when util.stringContainsNumber is false and no "s/n" appears; lower-casing
            // makes "S/N" and "s/n" both pass, while "sn" fails.
            util.alertbox("Corrija o campo:", "No campo 'Número' digite o número da igreja ou caso não exista use S/N");
            return false;
        }
        return true;
    }

    /**
     * Rejects only when the address is equal to or contained in the neighbourhood name and the
     * complement is empty: address "Centro", neighbourhood "Jardim Centro", complement "" fails.
     * Otherwise the complement is checked for closure words and for a length of one to three
     * characters; an empty complement passes those checks.
     */
    public boolean isComplementValid(String church_complement, String church_address, String church_neighbor) {
        // the address must add something to the neighbourhood name, or a complement must be given
        if (!(church_address.equals(church_neighbor) || church_neighbor.contains(church_address))
                || !church_complement.isEmpty()) {
            if (church_complement.contains("fechad") || church_complement.contains("não existe") || church_complement.contains("não tem")) {
                util.alertbox("Corrija o campo:", "Não informe igreja fechada ou inexistente no campo 'Complemento', remova estas palavras e use o campo 'Situação'. <br><br>Se a igreja fechou remova-a no ícone de lixeira.");
                return false;
            }
            // very short
            if (church_complement.length() > 0 && church_complement.length() <= 3) {
                util.alertbox("Corrija o campo:", "Digite mais que três caracteres no campo 'Complemento' ou deixe-o vazio");
                return false;
            }
            return true;
        }
        util.alertbox("Corrija o campo:", "Adicione mais dados no 'Endereço' ou preencha o campo 'Complemento' com pontos de referência ou formas de acesso ao local.");
        return false;
    }

    /**
     * Rules run in a fixed order and stop at the first failure, so the message shown depends on
     * it. The 'qn'/'tn', closure and 'rjm' checks match lowercase text only, while the
     * abbreviation check upper-cases first. Because that check comes before the full-name check,
     * "domingo 19:00" gets the abbreviation message; the full-name message appears only when a
     * code is also present, as in "DN domingo".
     */
    public boolean isCultsValid(String church_cults) {
        // undefined cults
        if (church_cults.isEmpty()) {
            util.alertbox("Corrija o campo:", "Digite o(s) dia(s) de culto. Campos com asterisco são obrigatórios.");
            return false;
        }

        // if it contains QN or TN for example
        else if (church_cults.contains("qn") || church_cults.contains("tn")) {
            util.alertbox("Corrija o campo:", "No campo 'Cultos' não existe as opções QN ou TN.<br><br> Digite os dias com as opções: DM DT DN - 2M 2T 2N - 3M 3T 3N - 4M 4T 4N - 5M 5T 5N - 6M 6T 6N - SM ST SN");
            return false;
        }
        // if it contains other terms to indicates error or closures
        else if (church_cults.contains("fechad") || church_cults.contains("não existe") || church_cults.contains("não tem")) {
            util.alertbox("Corrija o campo:", "Não informe igreja fechada ou inexistente no campo 'Cultos', remova estas palavras e use o campo 'Situação'. <br><br>Se a igreja fechou remova-a no ícone de lixeira.");
            return false;
        }
        // if the text has no weekday abbreviation
        else if (!cultFieldHasAnyWeekDayAbbreviation(church_cults.toUpperCase())) {
            util.alertbox("Corrija o campo:", "No campo 'Cultos' digite os dias com as opções: DM DT DN - 2M 2T 2N - 3M 3T 3N - 4M 4T 4N - 5M 5T 5N - 6M 6T 6N - SM ST SN");
            return false;
        }
        // if it contains any weekday not abbreviated
        else if (cultFieldHasAnyWeekDayNotAbbreviated(church_cults)) {
            util.alertbox("Corrija o campo:", "No campo 'Cultos' não digite o nome inteiro do dia, por exemplo 'Domingo' ou 'Segunda'. Siga o exemplo: DN 3N 5N");
            return false;
        }
        // using '/ = or' in the text field
        else if (church_cults.contains("/")) {
            util.alertbox("Corrija o campo:", "No campo 'Cultos' não utilize '/'(barra)");
            return false;
        }
        // if it contains youth services
        else if (church_cults.contains("rjm")) {
            util.alertbox("Corrija o campo:", "No campo 'Cultos' não informe cultos 'RJM'. Utilize o campo Cultos RJM para reuniões de jovens.");
            return false;
        }

        return true;
    }

    /**
     * Checks five names in order: elder, deacon, overseer, cooperator, cooperator RJM. For each,
     * status words come before the length rule; empty names pass, names of one to three characters
     * fail. The first failing field gets the only alert and later fields are not checked. Every
     * argument must be non-null, since contains is called on each directly.
     */
    public boolean isMinistryValid(String pastor_elder, String pastor_deacon, String pastor_overseer,
                                   String pastor_cooperator, String pastor_cooperator_rjm) {
        // if the field contains some messages
        if (pastor_elder.contains("não tem") || pastor_elder.contains("ordenado") || pastor_elder.contains("falec") || pastor_elder.contains("sentado")) {
            util.alertbox("Corrija o campo:", "No campo 'Ancião' não use palavras como: 'ordenado', 'falecido', 'não tem', 'sentado', etc.<br><br> Digite apenas o nome ou deixe vazio");
            return false;
        }
        // pastor name is very short
        else if (pastor_elder.length() > 0 && pastor_elder.length() <= 3) {
            util.alertbox("Corrija o campo:", "No campo 'Ancião' digite o nome corretamente ou deixe vazio caso não saiba");
            return false;

        }
        // if the field contains some messages
        else if (pastor_deacon.contains("não tem") || pastor_deacon.contains("ordenado") || pastor_deacon.contains("falec") || pastor_deacon.contains("sentado")) {
            util.alertbox("Corrija o campo:", "No campo 'Diácono' não use palavras como: 'ordenado', 'falecido', 'não tem', 'sentado', etc.<br><br> Digite apenas o nome ou deixe vazio");
            return false;
        }
        // pastor name is very short
        else if (pastor_deacon.length() > 0 && pastor_deacon.length() <= 3) {
            util.alertbox("Corrija o campo:", "No campo 'Diácono' digite o nome corretamente ou deixe vazio caso não saiba");
            return false;

        }
        // if the field contains some messages
        else if (pastor_overseer.contains("não tem") || pastor_overseer.contains("ordenado") || pastor_overseer.contains("falec") || pastor_overseer.contains("sentado")) {
            util.alertbox("Corrija o campo:", "No campo 'Encarregado' não use palavras como: 'ordenado', 'falecido', 'não tem', 'sentado', etc.<br><br> Digite apenas o nome ou deixe vazio");
            return false;
        }
        // pastor name is very short
        else if (pastor_overseer.length() > 0 && pastor_overseer.length() <= 3) {
            util.alertbox("Corrija o campo:", "No campo 'Encarregado' digite o nome corretamente ou deixe vazio caso não saiba");
            return false;

        }
        // if the field contains some messages
        else if (pastor_cooperator.contains("não tem") || pastor_cooperator.contains("ordenado") || pastor_cooperator.contains("falec") || pastor_cooperator.contains("sentado")) {
            util.alertbox("Corrija o campo:", "No campo 'Cooperador' não use palavras como: 'ordenado', 'falecido', 'não tem', 'sentado', etc.<br><br> Digite apenas o nome ou deixe vazio");
            return false;
        }
        // pastor name is very short
        else if (pastor_cooperator.length() > 0 && pastor_cooperator.length() <= 3) {
            util.alertbox("Corrija o campo:", "No campo 'Cooperador' digite o nome corretamente ou deixe vazio caso não saiba");
            return false;
        }
        // if the field contains some messages
        else if (pastor_cooperator_rjm.contains("não tem") || pastor_cooperator_rjm.contains("ordenado") || pastor_cooperator_rjm.contains("falec") || pastor_cooperator_rjm.contains("sentado")) {
            util.alertbox("Corrija o campo:", "No campo 'Cooperador RJM' não use palavras como: 'ordenado', 'falecido', 'não tem', 'sentado', etc.<br><br> Digite apenas o nome ou deixe vazio");
            return false;
        }
        // pastor name is very short
        else if (pastor_cooperator_rjm.length() > 0 && pastor_cooperator_rjm.length() <= 3) {
            util.alertbox("Corrija o campo:", "No campo 'Cooperador RJM' digite o nome corretamente ou deixe vazio caso não saiba");
            return false;

        }
        return true;
    }

    /**
     * An empty RJM field is allowed. A filled one gets the same abbreviation, full-name and '/'
     * checks as isCultsValid, in the same order, without the empty, 'qn'/'tn', closure or 'rjm'
     * checks.
     */
    public boolean isCultsRjmValid(String church_cults_rjm) {
        // if is filled
        if (!church_cults_rjm.isEmpty()) {
            // if the text has no weekday abbreviation
            if (!cultFieldHasAnyWeekDayAbbreviation(church_cults_rjm.toUpperCase())) {
                util.alertbox("Corrija o campo:", "No campo 'Cultos RJM' digite os dias conforme exemplo: DM 9:30 <br><br>Opções: DM DT DN - 2M 2T 2N - 3M 3T 3N - 4M 4T 4N - 5M 5T 5N - 6M 6T 6N - SM ST SN");
                return false;
            }
            // if it contains any weekday not abbreviated
            else if (cultFieldHasAnyWeekDayNotAbbreviated(church_cults_rjm)) {
                util.alertbox("Corrija o campo:", "No campo 'Cultos RJM' não digite o nome inteiro do dia, por exemplo 'Domingo' ou 'Segunda'. Siga o exemplo: DN 3N 5N");
                return false;
            }
            // using '/ = or' in the text field
            else if (church_cults_rjm.contains("/")) {
                util.alertbox("Corrija o campo:", "No campo 'Cultos RJM' não utilize '/'(barra)");
                return false;
            }
        }
        return true;
    }

    // check if the cults field contains any weekday abbreviation (example: DN or 3N)
    public boolean cultFieldHasAnyWeekDayAbbreviation(String church_field_cults) {
        // The 21 codes pair a day letter or digit (D, 2 to 6, S) with M, T or N. They are
        // uppercase and matched as substrings anywhere in the text, so callers pass upper-cased
        // text: "dn 3n" becomes "DN 3N" and matches "DN".
        String[] cults = {"DM", "DT", "DN", "2M", "2T", "2N", "3M", "3T", "3N", "4M", "4T", "4N", "5M", "5T", "5N", "6M", "6T", "6N", "SM", "ST", "SN"};
        for (int i = 0; i < cults.length; i++) {
            if (church_field_cults.contains(cults[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the seven day names as lowercase substrings on the text as given, so "domingo" is
     * found but "Domingo" with a capital is not. Returns true on the first match.
     */
    public boolean cultFieldHasAnyWeekDayNotAbbreviated(String church_cults) {
        String[] any = {"domingo", "segunda", "terça", "quarta", "quinta", "sexta", "sábado"};
        for (int i = 0; i < any.length; i++) {
            if (church_cults.contains(any[i])) {
                return true;
            }
        }
        return false;
    }

}
