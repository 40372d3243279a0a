/*
 * Runs Google Play Billing for the subscription screen and for app startup. It connects a
 * BillingClient, queries owned one-time items and subscriptions, and mirrors each result into the
 * SessionApplication fields and into the settingOperations keys so the two stay in step. After a
 * version update it grants every acknowledged one-time item and every subscription found.
 * Otherwise it only compares current subscriptions with the stored paused/canceled flags, then
 * resumes or cancels the local subscription and tells the user by dialog and notification. Use the
 * three-argument constructor, because the no-argument one leaves the session, context, activity
 * and util fields null and every method here depends on them.
 */
package obtalio.github.relatorioccb.service;

import obtalio.github.relatorioccb.EstadoController;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.api.CcbAppsApiErrors;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.utils.Util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

/**
 * Registered as the PurchasesUpdatedListener of the BillingClient built in checkIsSubscribed, so
 * purchase-flow results arrive in onPurchasesUpdated.
 */
public class InAppService implements PurchasesUpdatedListener {

    /**
     * Product ids compared against Purchase.getSku(): the first two are one-time items, the
     * semester and year ids select the Semestral and Anual labels, and any other subscription id
     * is labeled Mensal.
     */
    private static final String ITEM_SKU_MOREFEATURES = "obtalio.github.relatorioccb.more_features";
    private static final String ITEM_SKU_ADSBAR = "obtalio.github.relatorioccb.ads_bar_1";
    private static final String ITEM_SKU_SUBSCRIPTION = "signature";
    private static final String ITEM_SKU_SUBSCRIPTION_SEMESTER = "subscription_semester";
    private static final String ITEM_SKU_SUBSCRIPTION_YEAR = "subscription_year";
    private Context mContext;
    private SettingOperations settingOperations = new SettingOperations();
    private SessionApplication sessionApp;
    private Activity classActivity;
    /**
     * Assigned only in checkIsSubscribed; checkAllBoughts, getPurchasedSubs and onPurchasesUpdated
     * use it and need that call to have run first.
     */
    private BillingClient mBillingClient;
    private Util util;

    public InAppService() {
    }

    public InAppService(SessionApplication sessionApp, Context context, Activity activity) {
        this.sessionApp = sessionApp;
        this.mContext = context;
        this.classActivity = activity;
        // Util is built on the activity, so its alerts and date formatting belong to that screen.
        util = new Util(classActivity);
    }

    /**
     * Refreshes the buy/active views first, then wires the tabs: position 0 shows the subscription
     * layout and hides restore, position 1 does the reverse, and any other position leaves both
     * unchanged.
     */
    public void setupFields(){
        setupViewVisibility();

        TabLayout tabLayout = (TabLayout) classActivity.findViewById(R.id.tabs);
        final LinearLayout llSubscription = classActivity.findViewById(R.id.linear_layout_subscription);
        final LinearLayout llRestore = classActivity.findViewById(R.id.linear_layout_restore);

        tabLayout.setOnTabSelectedListener(new TabLayout.BaseOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {
                    case 0:

                        llSubscription.setVisibility(View.VISIBLE);
                        llRestore.setVisibility(View.GONE);
                        break;
                    case 1:

                        llSubscription.setVisibility(View.GONE);
                        llRestore.setVisibility(View.VISIBLE);
                        break;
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
     * Exactly one group is visible: when subscribed, the three buy rows and the buy card are
     * hidden and the cancel row and active card are shown; otherwise it is the other way round.
     */
    public void setupViewVisibility(){
        final CardView cardViewBuy = (CardView) classActivity.findViewById(R.id.card_view_buy);
        final CardView cardViewActive = (CardView) classActivity.findViewById(R.id.card_view_active);
        final LinearLayout layout_buy = classActivity.findViewById(R.id.layout_buy);
        final LinearLayout layout_buy_semester = classActivity.findViewById(R.id.layout_buy_semester);
        final LinearLayout layout_buy_year = classActivity.findViewById(R.id.layout_buy_year);
        final LinearLayout layout_cancel = classActivity.findViewById(R.id.layout_cancel);

        if (sessionApp.isSubscribed()) {
            layout_buy.setVisibility(View.GONE);
            layout_buy_semester.setVisibility(View.GONE);
            layout_buy_year.setVisibility(View.GONE);
            cardViewBuy.setVisibility(View.GONE);
            layout_cancel.setVisibility(View.VISIBLE);
            cardViewActive.setVisibility(View.VISIBLE);
            TextView tvAssinaturaAtivaDesc = classActivity.findViewById(R.id.text_view_active_description);
            // The renewal line shows the stored plan label (Mensal, Semestral or Anual) rather
            // than a date, and the purchase line shows the date saved by setupUserSubscription.
            tvAssinaturaAtivaDesc.setText("Situação: Ativo \nCompra: " + sessionApp.getSubscribeDate() + "\nRenovação: " + sessionApp.getSubscribeType());
        } else {
            layout_buy.setVisibility(View.VISIBLE);
            layout_buy_semester.setVisibility(View.VISIBLE);
            layout_buy_year.setVisibility(View.VISIBLE);
            cardViewBuy.setVisibility(View.VISIBLE);
            layout_cancel.setVisibility(View.GONE);
            cardViewActive.setVisibility(View.GONE);
        }


    }

    public void setupUserBoughtInappAdsBar() {
        // Set both in memory and in settings so the grant survives a restart;
        // setupUserBoughtMoreFeatures does the same under its own key.
        sessionApp.setInappAdsBar(true);
        settingOperations.genericUpdateBoolean(mContext, "inAppAdBar", true);
    }

    public void setupUserBoughtMoreFeatures() {
        sessionApp.setInappMoreFeatures(true);
        settingOperations.genericUpdateBoolean(mContext, "inAppMoreFeatures", true);
    }

    /**
     * Records an active subscription: the purchase time converted through util.getDateByMillis,
     * the given plan label, and a cleared paused/canceled flag. The two string settings are read
     * back from sessionApp after being set, so the session and the settings hold equal values.
     */
    public void setupUserSubscription(Purchase purchase, String type) {
        sessionApp.setSubscribed(true);
        sessionApp.setSubscribeDate(util.getDateByMillis(purchase.getPurchaseTime()));
        sessionApp.setSubscribeType(type);
        sessionApp.setPausedCanceled(false);
        settingOperations.genericUpdateBoolean(mContext, "subscribed", true);
        settingOperations.genericUpdateBoolean(mContext, "pausedCanceled", false);
        settingOperations.genericUpdateString(mContext, "subscribeDate", sessionApp.getSubscribeDate());
        settingOperations.genericUpdateString(mContext, "subscribeType", sessionApp.getSubscribeType());
    }

    public void configureText(TextView tv, TextView title)  {
        String text = "* Remoção de propagandas;\n" +
                "* Igrejas visitadas sem limites;\n" +
                "* Navegação rápida e informativa;\n";

        String description = "Assine e ajude o Relatório CCB com um pequeno valor mensal e aproveite " +
                "recursos especiais:";

        // The feature list goes into title and the pitch sentence into tv, the reverse of what the
        // parameter names suggest.
        title.setText(text);
        tv.setText(description);

    }

    public void helpMessage() {
        // The body separates items with <br> tags, so all terms appear in one alert from
        // util.alertbox.
        util.alertbox("Participe e contribua com o Relatório CCB! :)",
                "* Você terá novos recursos e remoção de propagandas;<br>" +
                        "* Você pode cancelar/pausar a qualquer momento;<br>" +
                        "* Sua assinatura será renovada mensal, semestral ou anualmente;<br>" +
                        "* Você terá até o final da assinatura vigente para utilizar o recurso livremente mesmo que cancele;<br>" +
                        "* Alguns pagamentos podem demorar a ser processados pela PlayStore junto ao seu cartão de crédito<br>" +
                        "* Restaure a qualquer momento pela opção 'Restaurar'<br>" +
                        "* Para cancelar abra o aplicativo da PlayStore, no menu lateral selecione a opção 'Assinaturas', encontre a Relatório CCB e cancele;<br>");
    }


    /**
     * Called from getPurchasedSubs and onPurchasesUpdated only when sessionApp.isPausedCanceled()
     * is true. It records the purchase with its plan label, reapplies ads and features, posts the
     * purchase to CcbAppsApi with code 1, and then informs the user.
     */
    public void resumeLocalSubscription(Purchase purchase) {
        // Atualiza assinatura
        setupUserSubscription(purchase, getTypeName(purchase));
        sessionApp.configureAdsAndFeatures();
        new CcbAppsApi(sessionApp, classActivity, 1).postSubscription(purchase, 1);

        // Notifica usuario
        try {
            // Notification and dialog errors are swallowed so they cannot reach the billing
            // callback that called this method; the state saved above is already in place by then.
            String title = "Assinatura " + sessionApp.getSubscribeType() + " reiniciada :)";
            String message = "Bem-vindo de volta! Todos os recursos estão abertos para você.";
            notifyUpdate(title, message);

            // The extra HTML lines are appended after notifyUpdate has run, so the notification
            // carries only the short welcome message and the dialog carries the full text.
            message += " <br><br>Reinicie o aplicativo para remoção definitiva dos anúncios;" +
                    "<br><br> Gerencie sua assinatura pelo menu 'Assinatura' ou na PlayStore.";
            util.alertbox(title, message);
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the paused/canceled dialog; its positive button opens the Play Store subscriptions
     * page. If building or showing the dialog throws on attempt 0, it retries once through
     * prepareCancelSubscriptionAlert with attempt 2, which posts to the UI thread; a failure on a
     * later attempt ends here with no dialog.
     */
    private void alertCancelLocalSubscription(final int alignmentAttempt){
        try {
            new MaterialAlertDialogBuilder(classActivity)
                    .setTitle("Assinatura pausada ou cancelada(" + sessionApp.getSubscribeType() + ")")
                    .setMessage(Html.fromHtml("Possíveis causas:<br><br>" +
                            "* Assinatura pausada;<br>" +
                            "* Assinatura não renovada(inspirou);<br>" +
                            "* Cartão de crédito inválido;<br>" +
                            "* Cancelamento na Loja;<br>" +
                            "<br>Clique em 'Inscrições/ Playstore' para gerenciar suas assinaturas, continuar usufruindo de recursos especiais e ajudar a Bíblia CCB"))
                    .setPositiveButton("Inscrições/ Playstore", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                classActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions")));
                            } catch (Exception ignored) { }
                        }
                    })
                    .setNegativeButton("Mais tarde", null)
                    .show();
        } catch (Exception g) {
            if(alignmentAttempt == 0)
                prepareCancelSubscriptionAlert(2);
        }
    }

    /**
     * The attempt number selects how the dialog is shown. Attempt 0 shows it now, or moves to
     * attempt 1 if the activity is finishing. Attempt 1 waits 2000 ms. Attempt 2 posts to the UI
     * thread. Any other number does nothing.
     */
    private void prepareCancelSubscriptionAlert(final int alignmentAttempt){
        try {
            if(alignmentAttempt == 0) {
                if (classActivity.isFinishing()) {
                    prepareCancelSubscriptionAlert(alignmentAttempt + 1);
                } else {
                    alertCancelLocalSubscription(alignmentAttempt);
                }
            } else if(alignmentAttempt == 1) { // Last valid chance
                // new Handler() binds to the calling thread's Looper, so this path only works from
                // a thread that has one.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        alertCancelLocalSubscription(alignmentAttempt);
                    }
                }, 2000);
            } else if(alignmentAttempt == 2) { // Last valid chance
                classActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        alertCancelLocalSubscription(alignmentAttempt);
                    }
                });
            }
        } catch (Exception e) {
            // A failure on attempt 0 falls back to the UI-thread attempt 2; a failure on attempt 1
            // or 2 is reported through CcbAppsApiErrors with the attempt code.
            if(alignmentAttempt == 0)
                prepareCancelSubscriptionAlert(2);
            else
            new CcbAppsApiErrors().sendError(classActivity, sessionApp, "InAppService prepareCancelSubscriptionAlert - falha 1", e.getMessage(), "MaterialAlertDialogBuilder - alertAttemptCode: " + alignmentAttempt);

        }
    }

    /**
     * Queues the cancel dialog, posts code 2 with no purchase to CcbAppsApi, then clears the
     * subscription and sets the paused/canceled and notified flags in session and settings before
     * reapplying ads and features. The notified flag is what stops getPurchasedSubs from calling
     * this again on every start while no subscription is found.
     */
    public void cancelLocalSubscription() {
        prepareCancelSubscriptionAlert(0);
        new CcbAppsApi(sessionApp, classActivity, 1).postSubscription(null, 2);
        sessionApp.setSubscribed(false);
        sessionApp.setPausedCanceled(true);
        sessionApp.setPausedCanceledNotified(true);
        sessionApp.setSubscribeDate("");
        sessionApp.setSubscribeType("");
        settingOperations.genericUpdateBoolean(mContext, "subscribed", false);
        settingOperations.genericUpdateBoolean(mContext, "pausedCanceled", true);
        settingOperations.genericUpdateBoolean(mContext, "pausedCanceledNotified", true);
        settingOperations.genericUpdateString(mContext, "subscribeDate", "");
        settingOperations.genericUpdateString(mContext, "subscribeType", "");
        sessionApp.configureAdsAndFeatures();
    }

    /**
     * Entry point that builds the BillingClient with this object as listener and starts the
     * connection. On an OK setup it runs the full restore after a version update, or only the
     * subscription check otherwise. The version-updated flag is cleared once setup finishes with
     * any code, on disconnect, and when offline, so the full restore runs at most once each time
     * the flag is set.
     */
    public void checkIsSubscribed() {
        if (util.connectedToInternet()) {
            try {
                mBillingClient = BillingClient.newBuilder(mContext)
                        .enablePendingPurchases().setListener(this).build();
                mBillingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (sessionApp.isVersionUpdated()) {
                                checkAllBoughts();
                            } else {
                                getPurchasedSubs();
                            }
                        }
                        sessionApp.setVersionUpdated(false);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        sessionApp.setVersionUpdated(false);
                        Log.e("INAPP BILLING", "onBillingServiceDisconnected");
                    }
                });
            } catch (Exception e) {
                new CcbAppsApiErrors().sendError(classActivity, sessionApp, "InAppService checkIsSubscribed", e.getMessage(), "Erro expeculativo... por que esta acontecendo?");
            }
        } else {
            sessionApp.setVersionUpdated(false);
        }
    }

    /**
     * queryPurchases returns the Play Store's cached purchases synchronously, so this can run
     * directly inside the setup callback. Only acknowledged one-time purchases are granted, and
     * SKUs other than the two known ids are ignored.
     */
    private void checkAllBoughts() {
        Purchase.PurchasesResult inAppResults = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        Purchase.PurchasesResult subsResults = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if (inAppResults.getPurchasesList() != null) {
            for (Purchase purchase : inAppResults.getPurchasesList()) {
                if(purchase.isAcknowledged()) {
                    switch (purchase.getSku()) {
                        case ITEM_SKU_ADSBAR:
                            setupUserBoughtInappAdsBar();
                            break;
                        case ITEM_SKU_MOREFEATURES:
                            setupUserBoughtMoreFeatures();
                            break;
                    }
                }
            }
        }

        // Verifica se o usuário assinou
        if (subsResults.getPurchasesList() != null && subsResults.getPurchasesList().size() > 0) {
            // Each subscription whose SKU passes util.isValid is recorded in turn, so when several
            // are returned the last one's date and label are kept.
            for (Purchase purchase : subsResults.getPurchasesList()) {
                Log.e("SIGNATURE", purchase.getSku());
                String sku = purchase.getSku();
                if (util.isValid(sku)) {
                    String type = sku.equals(ITEM_SKU_SUBSCRIPTION_SEMESTER) ? "Semestral" :
                            sku.equals(ITEM_SKU_SUBSCRIPTION_YEAR) ? "Anual" : "Mensal";
                    setupUserSubscription(purchase, type);
                }
            }
        }

        // Ads and features are reapplied once, after all grants. The cast to EstadoController sits
        // in a try, so for any other activity type only the ad refresh is skipped.
        sessionApp.configureAdsAndFeatures();

        // Chamada para remover propagandas
        try {
            ((EstadoController) classActivity).setupAds();
        } catch (Exception ignored) {}
    }

    /**
     * A null list changes nothing, not even subscribeChecked. An empty list cancels locally only
     * if the loss was not already notified. A non-empty list takes the last purchase, resumes it
     * if the stored state is paused/canceled, and clears the notified flag so a later loss is
     * reported again. Example: stored pausedCanceled=true and notified=true with one purchase
     * returned leads to a resume and then notified=false.
     */
    private void getPurchasedSubs() {
        Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (result.getPurchasesList() != null) {
            sessionApp.setSubscribeChecked(true);
            if (result.getPurchasesList().size() < 1) {
                if (!sessionApp.isPausedCanceledNotified()) {
                    cancelLocalSubscription();
                }
            } else {
                Purchase purchase = result.getPurchasesList().get(result.getPurchasesList().size() - 1);
                if (sessionApp.isPausedCanceled())
                    resumeLocalSubscription(purchase);

                sessionApp.setPausedCanceledNotified(false);
                settingOperations.genericUpdateBoolean(mContext, "pausedCanceledNotified", false);
            }
        }
    }

    // Cria uma Notificação
    public void notifyUpdate(String title, String message) {
        // The notification goes to channel "channel_1" with the fixed id 101, so each call
        // replaces the previous notification from this method, and auto-cancel removes it when
        // tapped.
        Bitmap icon = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.bible_ico);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext, "channel_1")
                        .setLargeIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setAutoCancel(true);
        mBuilder.setSmallIcon(getNotificationIcon());
        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        int notificationId = 101;
        notificationManager.notify(notificationId, mBuilder.build());
    }

    /**
     * Only an OK result with a non-null list is handled, and only items in the PURCHASED state, so
     * pending purchases are skipped. Each such item resumes the local subscription if it is stored
     * as paused/canceled and is acknowledged by token if it is not yet acknowledged. The activity
     * must implement AcknowledgePurchaseResponseListener because it receives the acknowledgement
     * result through the cast.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        Log.e("service", "update");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && list != null) {
            for (Purchase purchase : list) {
                if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (sessionApp.isPausedCanceled())
                        resumeLocalSubscription(purchase);

                    if(!purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, (AcknowledgePurchaseResponseListener) classActivity);
                    }
                }
            }
        }
    }

    /**
     * Same mapping as in checkAllBoughts: the semester and year ids give their labels, and any
     * other SKU, including the signature id, gives Mensal.
     */
    public String getTypeName(Purchase purchase){
        return  purchase.getSku().equals(ITEM_SKU_SUBSCRIPTION_SEMESTER) ? "Semestral" :
                purchase.getSku().equals(ITEM_SKU_SUBSCRIPTION_YEAR) ? "Anual" :
                        "Mensal";
    }

    private int getNotificationIcon() {
        // API 21 (Lollipop) and later get the status-bar drawable; older versions get the other
        // small icon.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        if(useWhiteIcon){
            return R.drawable.ic_stat_church_with_flag;
        }
        return R.drawable.icon_ccb_small_notification;
    }

}
