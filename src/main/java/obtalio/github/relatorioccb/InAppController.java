/*
 * Sells and restores subscriptions and one-time purchases through the Android billing client, and
 * applies what the store reports to the shared SessionApplication state. onCreate builds the views
 * and helpers and connects the billing client only when online. Once setup succeeds, a session
 * already marked subscribed re-reads its owned subscriptions, and any other session loads prices
 * onto the three plan buttons. Button handlers check client readiness, connectivity and login, in
 * that order, before querying the store, and they rebuild the client when it is not ready. New
 * purchases arrive in onPurchasesUpdated and restored subscriptions in getPurchasedSubs; both go
 * through applyPurchase and then acknowledge unacknowledged purchases, while getPurchasedProducts
 * re-applies one-time products directly through InAppService.
 */
package obtalio.github.relatorioccb;

import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.operation.SettingOperations;
import obtalio.github.relatorioccb.service.InAppService;
import obtalio.github.relatorioccb.utils.GenericController;
import obtalio.github.relatorioccb.utils.Util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity that is also the billing client's purchase listener and acknowledge listener, so
 * results of launchBillingFlow come back to onPurchasesUpdated and results of acknowledgePurchase
 * come back to onAcknowledgePurchaseResponse.
 */
public class InAppController extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    /**
     * Assigned in onStart rather than onCreate; purchaseSubscription uses it as the anchor view
     * for its snackbar.
     */
    private TextView textViewDescription;
    private InAppService inAppService;
    private GenericController generic;
    private MaterialButton btnSignature;
    private MaterialButton btnSignatureSemester;
    private MaterialButton btnSignatureYear;
    private SessionApplication sessionApp;
    private Util util;

    private SettingOperations settingOperations = new SettingOperations();

    /**
     * Stays null until setupBillingClient runs, which happens in onCreate only when online, or
     * later from a click handler; each call builds a new client and replaces this reference.
     */
    private BillingClient mBillingClient;

    private List<String> mSkuList = new ArrayList<>();
    /**
     * Subscription ids that getAvailableSubs sends to the store to price the plan buttons; filled
     * once in onCreate.
     */
    private List<String> mSkuListSubs = new ArrayList<>();

    /**
     * One-time product ids, matched against purchase SKUs in applyPurchase and as switch labels in
     * getPurchasedProducts, which needs them to be compile-time constants.
     */
    private static final String ITEM_SKU_ADSBAR = "obtalio.github.relatorioccb.ads_bar_1";
    private static final String ITEM_SKU_MOREFEATURES = "obtalio.github.relatorioccb.more_features";

    /**
     * The monthly plan: onclickSignature falls back to this id for any view other than the
     * semester and year buttons.
     */
    private static final String ITEM_SKU_SUBSCRIPTION = "signature";
    private static final String ITEM_SKU_SUBSCRIPTION_SEMESTER = "subscription_semester";
    private static final String ITEM_SKU_SUBSCRIPTION_YEAR = "subscription_year";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);

        // The application object is cast to SessionApplication, which holds the login,
        // subscription and premium flags read throughout this screen.
        sessionApp = (SessionApplication) getApplicationContext();
        inAppService = new InAppService(sessionApp, getApplicationContext(), this);
        generic = new GenericController(sessionApp, this);
        util = new Util(this);
        btnSignature = findViewById(R.id.btn_signature);
        btnSignatureSemester = findViewById(R.id.btn_signature_semester);
        btnSignatureYear = findViewById(R.id.btn_signature_year);

        inAppService.setupFields();

        mSkuList.add(ITEM_SKU_ADSBAR);
        mSkuList.add(ITEM_SKU_MOREFEATURES);

        mSkuListSubs.add(ITEM_SKU_SUBSCRIPTION);
        mSkuListSubs.add(ITEM_SKU_SUBSCRIPTION_SEMESTER);
        mSkuListSubs.add(ITEM_SKU_SUBSCRIPTION_YEAR);

        // Without connectivity the client is never built, so mBillingClient stays null; the click
        // handlers check for null and build it on demand.
        if(util.connectedToInternet()){
            setupBillingClient();
        }
        else {
            util.alertbox("Sem conexão com a internet", "Ative sua conexão para interagir com assinaturas e restaurar compras");
        }

        // The up arrow is handled in onOptionsItemSelected, where any item other than help
        // finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Pending purchases are enabled, so handlePurchase can receive the PENDING state. The
     * connection is asynchronous, so nothing can be queried until onBillingSetupFinished reports
     * OK.
     */
    private void setupBillingClient() {
        mBillingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases().setListener(this).build();
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // Only a successful setup triggers a query; any other code leaves the buttons
                // without prices and the session untouched until a handler tries again.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // A session that believes it is subscribed is checked against the store, which
                    // may cancel it locally in getPurchasedSubs; other sessions only need the plan
                    // prices.
                    if(sessionApp.isSubscribed()){
                        getPurchasedSubs();
                    }
                    else{
                        getAvailableSubs();
                    }
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Disconnection is only logged; a handler that later finds the client not ready
                // calls setupBillingClient again.
                Log.e("INAPP BILLING", "onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Checks run in this order: client ready, internet, logged in (user id 0 counts as no login),
     * not already subscribed; only then are owned subscriptions read. When the client is not
     * ready, a new connection is started and the user is asked to retry, because the query cannot
     * run until setup finishes.
     */
    public void onclickRestoreSubscription(View v){

        if(mBillingClient != null && mBillingClient.isReady()) {

            if(util.connectedToInternet()){
                if(sessionApp.getUserId() == 0){
                    generic.messageLogin();
                }
                else{
                    if(sessionApp.isSubscribed()){
                        util.alertbox("Assinatura: " + sessionApp.getSubscribeType(), "Você já está com uma assinatura ativa :)");
                    }
                    else{
                        // If billing service was started successfully,
                        // we can now query Purchase / Purchase Records.
                        getPurchasedSubs();
                    }
                }
            }
            else {
                util.alertbox("Sem conexão com a internet", "Ative sua conexão para interagir com assinaturas e restaurar compras");
            }
        } else {
            setupBillingClient();
            util.alertbox("Falha ao conectar com o servidor de pagamento", "Tente novamente em instantes");
        }
    }

    /**
     * Logs the SKU of each subscription history record the store returns; nothing else is done
     * with the records.
     */
    private void getPurchasedSubsHistory() {

        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchases) {
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                            for (PurchaseHistoryRecord purchase : purchases) {

                                Log.e("history", purchase.getSku());
                            }
                        }
                    }
                });
    }

    /**
     * queryPurchases reads owned subscriptions synchronously, so the client must already be ready;
     * callers reach this only after a successful setup or a readiness check. A null list does
     * nothing, a non-empty list applies and acknowledges each purchase, and an empty list either
     * clears a stale local subscription or tells the user that none was found.
     */
    private void getPurchasedSubs() {

        Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

        if(purchases.getPurchasesList() != null){

            if(purchases.getPurchasesList().size() > 0){

                for (Purchase purchase : purchases.getPurchasesList()) {

                    Log.e("SIGNATURE", purchase.getSku());
                    // The purchase is applied before the acknowledge call, so the entitlement is
                    // set even when acknowledging fails; that result only reaches
                    // onAcknowledgePurchaseResponse, which logs it.
                    applyPurchase(purchase);

                    // Same acknowledgement as in handlePurchase, so a restored purchase that was
                    // never acknowledged gets acknowledged here.
                    if(!purchase.isAcknowledged()){

                        // Acknowledge purchase and grant entitlement to the user.
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();
                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                    }
                }
            } else {
                // The store lists no subscription but the session says subscribed, so the local
                // subscription is cancelled, the plan prices are loaded and the views are
                // refreshed for the unsubscribed state.
                if(sessionApp.isSubscribed()){
                    inAppService.cancelLocalSubscription();
                    getAvailableSubs();
                    inAppService.setupViewVisibility();
                }
                else{
                    // Line breaks are written as <br> tags here, as in the message built in
                    // getPurchasedProducts.
                    util.alertbox("Sem assinatura ativa", "* Verifique se o tempo de assinatura inspirou;" +
                            "<br>* Confirme se você está com a mesma conta(android) de usuário que realizou a compra;" +
                            "<br>* Confirme o pagamento no seu cartão de crédito;" +
                            "<br>* Entre em contato pelo email para esclarecer outras dúvidas;");
                }
            }
        }
    }

    /**
     * Shared click handler for the three plan buttons. A subscribed session only gets a message;
     * otherwise internet and login are checked, and an account that already has premium features
     * must confirm in a dialog before paying.
     */
    public void onclickSignature(final View v){

        if(sessionApp.isSubscribed()){
            util.alertbox("Assinatura: " + sessionApp.getSubscribeType(), "Você já está com uma assinatura ativa :)");
        }
        else{
            if(util.connectedToInternet()) {
                if(sessionApp.getUserId() == 0){
                    generic.messageLogin();
                }
                else{

                    // Example: tapping btn_signature_year selects subscription_year, while
                    // btn_signature or any other view selects the monthly signature id.
                    final String sku;
                    if(v.getId() == R.id.btn_signature_semester) {
                            sku = ITEM_SKU_SUBSCRIPTION_SEMESTER;
                        }
                        else if(v.getId() == R.id.btn_signature_year) {
                            sku = ITEM_SKU_SUBSCRIPTION_YEAR;
                        }
                        else {
                            sku = ITEM_SKU_SUBSCRIPTION;
                        }

                    if(sessionApp.isHasFeatures()){
                        new MaterialAlertDialogBuilder(this)
                                .setTitle("Sua conta possui a Versão Premium")
                                .setMessage("Deseja contribuir com a assinatura mesmo assim?")
                                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Readiness is checked when the user confirms rather than
                                        // when the dialog opened, because the connection can drop
                                        // while the dialog is showing.
                                        if (mBillingClient != null && mBillingClient.isReady()) {
                                            purchaseSubscription(sku);
                                        } else {
                                            setupBillingClient();
                                            util.alertbox("Falha ao conectar com o servidor de pagamento", "Tente novamente em instantes");
                                        }
                                    }
                                }).setNegativeButton("Agora não", null).show();
                    }
                    else{
                        // Without premium features there is no dialog, so the same readiness check
                        // runs immediately.
                        if (mBillingClient != null && mBillingClient.isReady()) { // contribuição pura
                            purchaseSubscription(sku);
                        }
                        else {
                            setupBillingClient();
                            util.alertbox("Falha ao conectar com o servidor de pagamento", "Tente novamente em instantes");
                        }
                    }
                }
                }
                else {
                    util.alertbox("Sem conexão com a internet", "Ative sua conexão para interagir com assinaturas e restaurar compras");
                }
        }
    }

    /**
     * Looks up store details for the single SKU and launches the purchase flow with them; the
     * outcome arrives later in onPurchasesUpdated, not here. Callers must make sure the client is
     * ready first.
     */
    public void purchaseSubscription(String sku){

        // Subscription
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.SUBS)
                .build();

        mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult,
                                             List<SkuDetails> skuDetailsList) {
                // Process the result.
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){

                    // The flow starts only when exactly one detail comes back; an empty list shows
                    // the snackbar. A non-OK response or a null list shows nothing.
                    if(skuDetailsList.size() == 1){
                        SkuDetails skuDetails = skuDetailsList.get(0);

                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // InAppController.this is needed because inside the anonymous listener,
                        // this refers to the listener.
                        mBillingClient.launchBillingFlow(InAppController.this, flowParams);

                    } else {
                        util.snackBar(textViewDescription, "Lista de inscrições está vazia.");
                    }
                }
            }
        });
    }

    /**
     * Receives the results of the acknowledgePurchase calls in getPurchasedSubs and
     * handlePurchase; it only logs and does not inspect the response code.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        Log.e("INAPP BILLING", "onAcknowledgePurchaseResponse");
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.e("INAPP BILLING", "onPurchasesUpdated");
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            util.alertbox("Não vá embora :)", "Esperamos que futuramente você possa tornar-se um contribuidor e participante ativo da manutenção do Relatório CCB. Obrigado!");
        } else {
            // Tratar erros
            util.alertbox("Erro ao processar seu pedido de Assinatura", "Tente novamente em instantes;\nVerifique a disponibilidade do seu cartão de crédito;");
        }
    }

    /**
     * Only PURCHASED grants the entitlement and acknowledges the purchase. PENDING only informs
     * the user, since the purchase completes later and arrives in onPurchasesUpdated again. Any
     * other state shows a retry message.
     */
    private void handlePurchase(Purchase purchase) {
        if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            applyPurchase(purchase);

            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }
        }
        else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            util.alertbox("Seu pedido está sendo processado. Retorne mais tarde, ou em instantes, para verificar atualizações na situação.", "O processamento da sua compra está 'Pendente'");
        }
        else
        {
            // If purchase state is "Unspecified"
            util.alertbox("Tente novamente em instantes", "Não foi possível processar seu pedido corretamente");
        }
    }

    /**
     * Maps a purchase SKU to an entitlement. The ads-bar and more-features ids set one-time
     * entitlements; any other valid SKU is treated as a subscription, labelled
     * subscription_semester → Semestral, subscription_year → Anual, anything else → Mensal.
     * configureAdsAndFeatures runs at the end in every case, even when the SKU fails util.isValid.
     */
    private void applyPurchase(Purchase purchase){
        // aplica as features conforme ITEM SKU especificado após o pagamento ser confirmado
        String COMPRA;
        String sku = purchase.getSku();

        if(util.isValid(sku)){
            if(sku.equals(ITEM_SKU_ADSBAR)){
                inAppService.setupUserBoughtInappAdsBar();

                util.alertbox("Versão Premium ativa com sucesso! :)", "Bem-vindo de volta! Os anúncios serão bloqueados. Reinicie o aplicativo para remoção definitiva dos anúncios");
            }
            else if(sku.equals(ITEM_SKU_MOREFEATURES)){
                inAppService.setupUserBoughtMoreFeatures();

                util.alertbox("Versão Premium ativa com sucesso! :)", "Bem-vindo de volta! Todos os recursos estão abertos para você. Reinicie o aplicativo para remoção definitiva dos anúncios");
            }
            else {

                if(sku.equals(ITEM_SKU_SUBSCRIPTION_SEMESTER)){
                    COMPRA = "Semestral";
                }
                else if(sku.equals(ITEM_SKU_SUBSCRIPTION_YEAR)){
                    COMPRA = "Anual";
                }
                else{
                    COMPRA = "Mensal";
                }

                // If anything in the try block throws, the catch saves the subscription and posts
                // it again, skipping the alert and the visibility refresh.
                try{
                    // mensagem apenas quando a assinatura ainda não estava ativa localmente
                    if(!sessionApp.isSubscribed()){
                        util.alertbox("Inscrição " + COMPRA + " ativa com sucesso! :)", "Obrigado por participar da manutenção deste aplicativo! Todos os recursos estão abertos para você! Reinicie o aplicativo para remoção definitiva dos anúncios");
                    }

                    inAppService.setupUserSubscription(purchase, COMPRA);
                    inAppService.setupViewVisibility();

                    // The purchase is posted through CcbAppsApi only after it has been stored
                    // locally.
                    CcbAppsApi ccbAppsApi = new CcbAppsApi(sessionApp, this, 1);
                    ccbAppsApi.postSubscription(purchase, 1);
                }
                catch (Exception ex){
                    inAppService.setupUserSubscription(purchase, COMPRA);

                    CcbAppsApi ccbAppsApi = new CcbAppsApi(sessionApp, this, 1);
                    ccbAppsApi.postSubscription(purchase, 1);
                }

            }

        }

        sessionApp.configureAdsAndFeatures();
    }


    /**
     * Subscriptions are not cancelled from inside the app; the dialog explains the steps in the
     * store app, and its positive button opens the store's subscription page with an ACTION_VIEW
     * intent.
     */
    public void onclickCancel(View v){

        new MaterialAlertDialogBuilder(this)
                .setTitle("Você precisa ir? :(")
                .setMessage("Sua contribuição ajuda a continuidade do app!" +
                        "\n\nPara cancelar ou pausar:" +
                        "\n\nAbra o app da PlayStore, no menu lateral clique em 'Assinaturas', procure o Relatório CCB e clique em 'Cancelar'")
                .setPositiveButton("Inscrições/PlayStore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any exception from starting the activity, such as no app being able to
                        // handle the intent, is dropped and the dialog simply closes.
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/account/subscriptions"));
                            startActivity(intent);
                        } catch(Exception e){ }
                    }
                }).setNegativeButton("Agora não", null).show();
    }

    /**
     * Writes store prices onto the plan buttons and does nothing when the client is not ready.
     * There is no null check because it is reached only from the setup callback or
     * getPurchasedSubs, both of which run after the client exists.
     */
    private void getAvailableSubs() {

        if(mBillingClient.isReady()) {

            // Subscription
            SkuDetailsParams params = SkuDetailsParams.newBuilder()
                    .setSkusList(mSkuListSubs)
                    .setType(BillingClient.SkuType.SUBS)
                    .build();
            mBillingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null){
                                for(SkuDetails skuDetails: skuDetailsList){
                                    // put all the fetched sku details
                                    // settext to button with price

                                    switch (skuDetails.getSku()){
                                        // Example: details for subscription_semester with the
                                        // store-formatted price P become "Semestre/P" on
                                        // btnSignatureSemester; SKUs not listed in the switch are
                                        // ignored.
                                        case ITEM_SKU_SUBSCRIPTION: btnSignature.setText("Mês/" + skuDetails.getPrice());
                                            break;
                                        case ITEM_SKU_SUBSCRIPTION_SEMESTER: btnSignatureSemester.setText("Semestre/" + skuDetails.getPrice());
                                            break;
                                        case ITEM_SKU_SUBSCRIPTION_YEAR: btnSignatureYear.setText("Ano/" + skuDetails.getPrice());
                                            break;
                                    }
                                }
                            }
                        }
                    });

        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Looked up on every start; configureText then fills the title and description, and
        // full-screen mode is reapplied from the session setting.
        textViewDescription = findViewById(R.id.text_view_signature_description);
        TextView textViewTitle = findViewById(R.id.text_view_signature_title);

        inAppService.configureText(textViewDescription, textViewTitle);

        if (sessionApp.isFullScreen()) {
            util.setFullScreen();
        }
    }

    /*-------------------------------------------------------------------------------------------*/
    /*-----------------------------------< Compras Únicas >--------------------------------------*/
    /*-----------------------------------------------------------------------------------------*/

    public void onclickRestoreProducts(View v){

        // Same checks as onclickRestoreSubscription except the already-subscribed test, so it
        // queries whenever the client is ready, the device is online and a user is logged in.
        if(mBillingClient != null && mBillingClient.isReady()) {

            if(util.connectedToInternet()){
                if(sessionApp.getUserId() == 0){
                    generic.messageLogin();
                }
                else{
                    getPurchasedProducts();
                }
            }
            else {
                util.alertbox("Sem conexão com a internet", "Ative sua conexão para interagir com assinaturas e restaurar compras");
            }

        } else {
            setupBillingClient();
            util.alertbox("Falha ao conectar com o servidor de pagamento", "Tente novamente em instantes");
        }
    }

    private void getPurchasedProducts() {


        // Owned one-time products are read synchronously. Only acknowledged purchases of the two
        // known SKUs are re-applied, each adding a label for the result message; unacknowledged
        // purchases are skipped and not acknowledged here.
        Purchase.PurchasesResult purchases = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<String> valuableSkus = new ArrayList<>();

        if(purchases.getPurchasesList() != null){
            for (Purchase purchase : purchases.getPurchasesList()) {

                if(purchase.isAcknowledged()){
                    Log.e("INAPP BILLING", purchase.getSku());
                    // Process the result.
                    switch (purchase.getSku()){
                        case ITEM_SKU_ADSBAR:
                            inAppService.setupUserBoughtInappAdsBar();
                            valuableSkus.add("Remoção de Anúncios");
                            break;
                        case ITEM_SKU_MOREFEATURES:
                            inAppService.setupUserBoughtMoreFeatures();
                            valuableSkus.add("Versão Premium");
                            break;
                    }
                }

            }

            // Example: owning both products gives "Remoção de Anúncios, Versão Premium"; only the
            // first two labels are ever joined.
            if(valuableSkus.size() > 0){
                String outputSkus = "";

                if(valuableSkus.size() == 1){
                    outputSkus = valuableSkus.get(0);
                }
                else{
                    outputSkus = valuableSkus.get(0) + ", " + valuableSkus.get(1);
                }

                String displayedText = outputSkus + "<br><br>Reinicie o aplicativo para remoção definitiva dos anúncios";
                util.alertbox("Compra restaurada com sucesso! :)", displayedText);
            }
            else {
                util.alertbox("Não foi possível restaurar", "Verifique se a compra foi finalizada corretamente antes. Confirme se você está com a mesma conta(android) de usuário que realizou a compra. Entre em contato pelo email para esclarecer outras dúvidas");
            }
            // Runs for any non-null list, even when nothing was restored; a null list skips it and
            // shows only the retry message.
            sessionApp.configureAdsAndFeatures();
        }
        else {
            util.alertbox("Não foi possível restaurar", "Tente novamente em instantes");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The help item shows help, and every other item, including the up arrow, finishes the
        // activity; super is still called in both cases.
        if(item.getItemId() == R.id.help) {
            inAppService.helpMessage();
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated back_help menu provides the help item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.back_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

}
