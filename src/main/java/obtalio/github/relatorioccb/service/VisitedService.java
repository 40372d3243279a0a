/*
 * Applies the server's answer after a visited-church sync. For each JSON item it builds a SQL
 * WHERE condition that identifies the local church and passes it, with the visit date, to
 * CongregacaoOperations.updatedVisitedChurchByCondition. Identity is tried in a fixed order:
 * church_id, canticos_id, ondecongregar_id, ccbhinos_id, and finally neighborhood plus house
 * number and/or zip code. Quoted string values pass through escapeSql first. At the end the user
 * sees a success snackbar or a long toast about partial failure.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitedService {
    private SessionApplication sessionApp;
    private Activity activity;
    private CongregacaoOperations congregacaoOperations;
    private Util util;

    public VisitedService(Activity activity, SessionApplication sessionApp) {
        this.activity = activity;
        this.sessionApp = sessionApp;
        util = new Util(this.activity);
        congregacaoOperations = new CongregacaoOperations(this.sessionApp);
    }

    /**
     * A numeric id of 0 counts as absent and falls through to the next source, but
     * ondecongregar_id is used whenever the key exists, whatever its value. Errors inside the id
     * branches are only printed; anyFail is set only by the address branch or by an outer JSON
     * error.
     */
    public void finishSyncChurch(JSONArray jsonArray, View view) {
        boolean anyFail = false;
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject object = jsonArray.getJSONObject(i);
                String condition = "";
                String visitDate = "";
                if (object.has("church_id") && object.getInt("church_id") != 0) {
                    try {
                        condition = "_id_ccbapps = " + object.getInt("church_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (object.has("canticos_id") && object.getInt("canticos_id") != 0) {
                    try {
                        condition = "_id_canticos = " + object.getInt("canticos_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (object.has("ondecongregar_id")) {
                    try {
                        condition = "_id_ondecongregar = '" + escapeSql(object.getString("ondecongregar_id")) + "'";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (object.has("ccbhinos_id") && object.getInt("ccbhinos_id") != 0) {
                    try {
                        condition = "_id_ccbhinos = " + object.getInt("ccbhinos_id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // Example: {"neighbor":"Centro","number":"10"} gives _bairro = 'Centro'
                        // and _numero = '10', with the zip code appended the same way when
                        // present.
                        condition = "_bairro = '" + escapeSql(object.getString("neighbor")) + "' ";
                        boolean hasEndere = false;
                        if (object.has("number")) {
                            condition += " and _numero = '" + escapeSql(object.getString("number")) + "'";
                            hasEndere = true;
                        }

                        if (object.has("zip_code")) {
                            condition += " and _cep = '" + escapeSql(object.getString("zip_code")) + "'";
                            hasEndere = true;
                        }

                        // A neighborhood alone is not specific enough, so without a number or zip
                        // code the item is skipped without counting as a failure.
                        if (!hasEndere) condition = "";

                    } catch (JSONException e) {
                        e.printStackTrace();
                        anyFail = true;
                    }
                }

                // Items with no usable identity leave the condition empty and cause no update.
                // visit_date is optional; without it an empty string is passed.
                if (!condition.isEmpty()) {
                    if (object.has("visit_date"))
                        visitDate = object.getString("visit_date");
                    congregacaoOperations.updatedVisitedChurchByCondition(condition, visitDate);
                }

            } catch (JSONException e) {
                // A JSON error while reading an item marks the sync as partial, but the loop still
                // continues with the next item.
                anyFail = true;
            }
        }

        if (anyFail) {
            util.messageCenter("Algumas igrejas não foram corretamente sincronizadas", Toast.LENGTH_LONG);
        } else {
            util.snackBar(view, "Igrejas sincronizadas com sucesso!");
        }
    }

    // Escapa aspas simples para uso em literais SQL
    private static String escapeSql(String value) {
        // Doubling each single quote keeps a value inside its quoted SQL literal, for example
        // D'Ajuda becomes D''Ajuda.
        return value.replace("'", "''");
    }
}
