/*
 * Shows contribution statistics in two text blocks: overall counts from
 * GenericController.getStatistics and the signed-in user's counts from CcbAppsApi.getAuditQty.
 * onCreate fetches both when Util reports an internet connection, and otherwise fills the user
 * block with zeros. The syncData handler repeats the fetch behind a progress dialog once the user
 * is valid. The two requests are chained: the user request starts only inside the statistics
 * callback and only for a positive user id, so the dialog is hidden in whichever branch ends the
 * chain. A changed user total is stored in the session, persisted through SettingOperations and
 * flagged for the address and home settings.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ContributionActivity extends AppCompatActivity
{
    /**
     * Holds the user's own counts and also anchors every snackbar; qtyDescriptionAll holds the
     * overall counts.
     */
    private TextView qtyDescription;
    private TextView qtyDescriptionAll;
    private SessionApplication sessionApp;
    /**
     * Created lazily by showProgressDialog and reused on later syncs.
     */
    private ProgressDialog mProgressDialog;
    private GenericController genericController;
    private Util util;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contributions);
        sessionApp = (SessionApplication) getApplicationContext();
        genericController = new GenericController(sessionApp, this);
        util = new Util(this);

        qtyDescription = findViewById(R.id.qty_description);
        qtyDescriptionAll = findViewById(R.id.qty_description_all);

        TextView contribution_intro = findViewById(R.id.contribution_intro);
        contribution_intro.setText("Obrigado por contribuir com dados de igrejas atualizadas, envio de novos " +
            "endereços, envio de imagens, informações gerais e remoção de igrejas.\n" +
            "\nRecebemos DIARIAMENTE dezenas de atualizações e dados de todas as partes do mundo. " +
            "Pequenas contribuições fazem a diferença para todos.\n" +
            "\nOs usuários e a irmandade se beneficiam com as informações mais atuais, enviadas por você, e " +
            "disponibilizadas imediatamente via sincronização na nuvem :)");

        // With no connection nothing is requested, so the user block shows zero for every counter
        // and the overall block keeps its layout text.
        if (util.connectedToInternet())
        {
            // Called here without showProgressDialog, so the later hideProgressDialog calls find a
            // null dialog and do nothing.
            getApiValues();
        }
        else
        {
            setTextQtyDescription(0, 0, 0, 0, 0, 0);
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if(sessionApp.isFullScreen())
            util.setFullScreen();
    }

    /**
     * Does nothing when isUserValid returns false; otherwise the dialog is shown first so the
     * chained callbacks have something to dismiss.
     */
    public void syncData(View view)
    {
        if (genericController.isUserValid())
        {
            showProgressDialog();
            getApiValues();
        }
    }

    private void getApiValues()
    {
        genericController.getStatistics(new AsyncResponseJsonObject()
        {
            @Override
            public void processFinish(JSONObject result)
            {
                try
                {
                    // Each getInt throws JSONException when its key is missing or not numeric,
                    // which skips this text and the snackbar but still lets the user request below
                    // run.
                    String valuesAll = "Igrejas Atualizadas e Criadas: " + result.getInt("updated_created")
                        + "\nIgrejas Removidas: " + result.getInt("removed")
                        + "\nImagens Enviadas: " + result.getInt("qty_images")
                        + "\nMarcações Visitadas: " + result.getInt("qty_visited")
                        + "\nAnotações de Palavras: " + result.getInt("qty_words")
                        + "\n\nTotal Geral: " + result.getInt("total") + "\n";
                    qtyDescriptionAll.setText(valuesAll);
                    util.snackBar(qtyDescription, "Dados atualizados :)");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                // A user id of 0 or below gets no personal counts, so the dialog is closed here
                // instead of in the second callback.
                if (sessionApp.getUserId() > 0)
                {
                    new CcbAppsApi(sessionApp, ContributionActivity.this, 0).getAuditQty(new AsyncResponseJsonObject()
                    {
                        @Override
                        public void processFinish(JSONObject result)
                        {
                            // Dismissed before parsing so the dialog closes even when reading the
                            // result fails.
                            hideProgressDialog();
                            try
                            {
                                int qtyRemoved = result.getInt("removed");
                                int qtyUpdatedCreated = result.getInt("updated_created");
                                int qtyImages = result.getInt("qty_images");
                                int qtyVisits = result.getInt("qty_visited");
                                int qtyWords = result.getInt("qty_words");
                                int totalContribution = result.getInt("total");

                                // Example: session total 40 and server total 42 store 42, persist
                                // it under "totalContribution" and raise both update flags; equal
                                // totals skip all four steps.
                                if (totalContribution != sessionApp.getTotalContribution())
                                {
                                    sessionApp.setTotalContribution(totalContribution);
                                    new SettingOperations().genericUpdateInt(ContributionActivity.this,
                                        "totalContribution", sessionApp.getTotalContribution());
                                    sessionApp.setUpdateSettingsAddress(true);
                                    sessionApp.setUpdateSettingsHome(true);
                                }

                                setTextQtyDescription(qtyUpdatedCreated, qtyRemoved,
                                    qtyImages, totalContribution, qtyVisits, qtyWords);
                            }
                            catch(Exception e)
                            {
                                // Catching Exception also covers a null result, whose getInt call
                                // throws NullPointerException.
                                util.snackBar(qtyDescription,
                                    "Falha ao obter seus dados de colaboração :( Tente novamente em instantes");
                            }
                        }
                    }, sessionApp.getUserId());
                }
                else
                {
                    hideProgressDialog();
                }
            }
        });
    }

    /**
     * The total arrives as the fourth argument but is printed last, after visits and words, so
     * callers must keep this argument order.
     */
    private void setTextQtyDescription(int qtyUpdatedCreated, int qtyRemoved,
                                       int qtyImages, int totalContribution, int qtyVisits, int qtyWords)
    {
        String values = "Igrejas Atualizadas e Criadas: " + qtyUpdatedCreated
            + "\nIgrejas Removidas: " + qtyRemoved
            + "\nImagens Enviadas: " + qtyImages
            + "\nMarcações Visitadas: " + qtyVisits
            + "\nAnotações de Palavras: " + qtyWords
            + "\n\nTotal Geral: " + totalContribution + "\n";
        qtyDescription.setText(values);
    }

    /**
     * Reuses one dialog instance so repeated syncs do not stack dialogs.
     */
    private void showProgressDialog()
    {
        if (mProgressDialog == null)
        {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("Carregando...");
            mProgressDialog.setIndeterminate(true);
        }

        mProgressDialog.show();
    }

    private void hideProgressDialog()
    {
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Every menu item, including the home arrow enabled in onCreate, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        finish();
        return super.onOptionsItemSelected(item);
    }
}
