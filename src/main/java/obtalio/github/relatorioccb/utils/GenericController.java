/*
 * Shared helper that one screen creates with its own Activity and the app-wide SessionApplication,
 * so that every intent, dialog, view lookup and preference write goes through that Activity rather
 * than through this class's own Activity base. It opens other screens with the extras they read,
 * gates actions behind login and connectivity checks, and fills the navigation drawer header and
 * badge counters from session values. getStatistics pulls totals from the server into the session
 * and settings, and updateAllMenuData later shows those same totals as drawer badges. A separate
 * apps check loads the stored ApiApps record with getApiApps. isDateValidToCheckAppsData and
 * isValidRandomize decide whether enough days have passed and whether a random draw allows a
 * check. checkAppsCentralMessages then parses the server reply, stores it again and shows at most
 * one dialog.
 */
package obtalio.github.relatorioccb.utils;

import obtalio.github.relatorioccb.AboutActivity;
import obtalio.github.relatorioccb.AddressCreation;
import obtalio.github.relatorioccb.AddressEdit;
import obtalio.github.relatorioccb.AdvancedSearchActivity;
import obtalio.github.relatorioccb.AppsActivity;
import obtalio.github.relatorioccb.ChurchesController;
import obtalio.github.relatorioccb.ContributionActivity;
import obtalio.github.relatorioccb.EnderecoController;
import obtalio.github.relatorioccb.HistoryChurchActivity;
import obtalio.github.relatorioccb.InAppController;
import obtalio.github.relatorioccb.LastChurchesActivity;
import obtalio.github.relatorioccb.LastImagesActivity;
import obtalio.github.relatorioccb.Login;
import obtalio.github.relatorioccb.NoteWordActivity;
import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.SettingsActivity;
import obtalio.github.relatorioccb.VisitedController;
import obtalio.github.relatorioccb.VisitedMoreActivity;
import obtalio.github.relatorioccb.WordsActivity;
import obtalio.github.relatorioccb.api.CcbAppsApi;
import obtalio.github.relatorioccb.interfaces.AsyncResponseJsonObject;
import obtalio.github.relatorioccb.model.Address;
import obtalio.github.relatorioccb.model.ApiApps;
import obtalio.github.relatorioccb.operation.CidadeOperations;
import obtalio.github.relatorioccb.operation.CongregacaoOperations;
import obtalio.github.relatorioccb.operation.SettingOperations;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import io.paperdb.Paper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericController extends Activity {

    /**
     * Session state shared across screens: user id and situation, profile data, search filters and
     * the menu totals, some of which getStatistics overwrites.
     */
    private SessionApplication sessionApp;
    /**
     * Context for every intent, dialog, Glide load and findViewById here, so the helper only works
     * while this Activity is alive and has the expected layout.
     */
    private Activity classActivity;
    private Util util;

    // -----------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    // CONSTRUCTOR

    /**
     * Constructor
     * @param sessionApp Variable with the SessionApplication class
     * @param activity Variable with the Activity class
     */
    public GenericController(SessionApplication sessionApp, Activity activity) {
        this.sessionApp = sessionApp;
        this.classActivity = activity;
        // Built on the same Activity, so toasts, snackbars, alert boxes, connectivity checks and
        // app downloads all belong to that screen.
        util = new Util(classActivity);
    }

    // -----------------------------------------------------------------------------------------------------------------
    // -----------------------------------------------------------------------------------------------------------------

    // SKELETON

    // APIs skeleton

    public void getStatistics(AsyncResponseJsonObject delegate){
        // The callback reads all three counters before storing anything, so a missing or
        // non-integer key throws, the empty catch swallows it, and the session, the settings, the
        // flags and the delegate are all left untouched.
        new CcbAppsApi(sessionApp, classActivity, 0).getStatistics(new AsyncResponseJsonObject(){
            @Override
            public void processFinish(JSONObject response) {
                try {
                    int lastChurchesTotal = response.getInt("updated_created");
                    int lastImagesTotal = response.getInt("qty_images");
                    int visitedMoreTotal = response.getInt("qty_visited");

                    //Set new values
                    sessionApp.setTotalLastChurches(lastChurchesTotal);
                    sessionApp.setTotalLastImages(lastImagesTotal);
                    sessionApp.setTotalVisitedMore(visitedMoreTotal);

                    //Save in database
                    new SettingOperations().genericUpdateInt(classActivity, "totalLastChurches", sessionApp.getTotalLastChurches());
                    new SettingOperations().genericUpdateInt(classActivity, "totalLastImages", sessionApp.getTotalLastImages());
                    new SettingOperations().genericUpdateInt(classActivity, "totalVisitedMore", sessionApp.getTotalVisitedMore());
                    // These flags are raised only after all three settings writes return without
                    // throwing.
                    sessionApp.setStatisticsUpdated(true);

                    sessionApp.setUpdateSettingsAddress(true);
                    sessionApp.setUpdateSettingsHome(true);

                    // The delegate gets the raw response only on the fully successful path; on
                    // failure it is never called at all.
                    delegate.processFinish(response);
                } catch (Exception e){ }
            }
        }, classActivity);
    }

    // Navigators skeleton
    public void navigateToAddress(String idCidade, String ruaBairro, String nomeCidade, boolean noFilter){
        // Opens EnderecoController with neighborhood, city id and city name as strings; any
        // exception while building or starting the intent is printed to standard output and
        // swallowed.
        try {
            Intent it = new Intent(classActivity.getApplicationContext(), EnderecoController.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("bairro", ruaBairro);
            it.putExtra("cidade", idCidade);
            it.putExtra("nomeCidade", nomeCidade);
            // The noFilter extra is only added when true, so a false value and an omitted extra
            // look the same to the receiving screen.
            if (noFilter) it.putExtra("noFilter", noFilter);
            classActivity.startActivity(it);

        } catch (Exception e){
            System.out.println(" ERROR ---------------------");
            System.out.println(e);
        }
    }

    // Navigators skeleton for NotesController
    public void openNewNote(int congregacaoId, boolean tempNote){
        // Always starts a note at the same passage: book ordinal 0, chapter 1, verses 1 to 1, with
        // the last verse and last chapter limits sent alongside.
        Intent it = new Intent(classActivity.getApplicationContext(), NoteWordActivity.class);
        it.putExtra("bookName", "Gênesis");
        it.putExtra("bookOrdination", 0);
        it.putExtra("chapter", 1);
        it.putExtra("versicleFrom", 1);
        it.putExtra("versicleTo", 1);
        it.putExtra("lastVersicle", 31);
        it.putExtra("bookLastChapter", 50);
        // A church id of 0 means no church is linked, so the extra is left out rather than sent as
        // 0.
        if (congregacaoId != 0) it.putExtra("idCcbapps", congregacaoId);
        if (tempNote) it.putExtra("tempMessage", true);
        classActivity.startActivity(it);
    }

    /**
     * List the churches for a address. When it has a option for nobody church
     * @param address Variable with Address class
     * @param noFilter Using criterias or not
     */
    public void openAddress(Address address, boolean noFilter){
        // Sends the same three extras as navigateToAddress, taken from an Address; the city id is
        // turned into a String so the receiver reads the same type both ways. A null address
        // throws inside the try and is only printed.
        try {
            Intent it = new Intent(classActivity.getApplicationContext(), EnderecoController.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("bairro", address.getNeighbor());
            it.putExtra("cidade", String.valueOf(address.getCityId()));
            it.putExtra("nomeCidade", address.getCityName());
            if (noFilter) it.putExtra("noFilter", noFilter);
            classActivity.startActivity(it);

        } catch (Exception e){
            System.out.println(" ERROR ---------------------");
            System.out.println(e);
        }
    }

    /**
     * List the churches in a address from a single church got by id
     * @param idCongregacao Variable with the id to be used in database
     * @param cityName city name to search
     */
    public void openAddressById(int idCongregacao, String cityName){
        // Sends only a church id (as a String) and a city name, without neighborhood or city id,
        // so the receiving screen has to locate the address from the church.
        try {
            Intent it = new Intent(classActivity.getApplicationContext(), EnderecoController.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("congregacaoId", String.valueOf(idCongregacao));
            it.putExtra("nomeCidade", cityName);
            classActivity.startActivity(it);

        } catch (Exception e){
            System.out.println(" ERROR ---------------------");
            System.out.println(e);
        }
    }

    /**
     * Edit a address to the server
     * @param context Contextof Activity
     * @param idCidade id to the city
     * @param ruaBairro street or square name
     * @param nomeCidade name of city
     */
    public void navigateToAddressEdit(Context context, String idCidade, String ruaBairro, String nomeCidade){
        // Unlike the other navigators, this one uses the caller's Context instead of
        // classActivity, both to build the intent and to start it.
        try {
            Intent it = new Intent(context.getApplicationContext(), AddressEdit.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            it.putExtra("bairro", ruaBairro);
            it.putExtra("cidade", idCidade);
            it.putExtra("nomeCidade", nomeCidade);
            context.startActivity(it);

        } catch (Exception e){
            System.out.println(" ERROR ---------------------");
            System.out.println(e);
        }
    }

    /**
     * Create a new address
     * @param stateId id of the state
     * @param cityName name of the city
     */
    public void navigateToAddressCreation(String stateId, String cityName){
        // Null or empty arguments are simply not added as extras; the drawer's edit entry calls
        // this with two nulls, so AddressCreation then opens with neither value.
        try {
            Intent it = new Intent(classActivity.getApplicationContext(), AddressCreation.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if(cityName != null && !cityName.isEmpty()) it.putExtra("cityName", cityName);
            if(stateId != null && !stateId.isEmpty()) it.putExtra("stateId", stateId);
            classActivity.startActivity(it);

        } catch (Exception e){
            System.out.println(" ERROR ---------------------");
            System.out.println(e);
        }
    }

    /**
     * List the churches in a array dialog for to choose the church
     * @param stateID id of the state
     * @param cityName city name to search
     * @param activity Variable with the Activity class
     * @param sessionApp Variable with the SessionApplication class
     * @return true case find some church
     */
    public boolean searchAndlistChurchesDialog(String stateID, String cityName, Activity activity, SessionApplication sessionApp) {
        // cityName must not be null: isEmpty is called on it outside any try. An empty name leaves
        // the condition empty and searches by state alone.
        final CidadeOperations co = new CidadeOperations(sessionApp);
        final CongregacaoOperations db = new CongregacaoOperations(sessionApp);
        String condition = "";

        if(!cityName.isEmpty()){
            condition = co.getCidadePorNome(cityName, stateID);
        }

        // The map's keys are the labels shown in the dialog and its values are church ids; sorting
        // by key fixes the display order.
        final Map<String, String> churchesDic = Util.sortThisByKey(db.getAllCongregacoesAsDic(condition, stateID));

        // Returns false without showing anything when no church matches, leaving the caller to
        // report the empty result.
        if(churchesDic.isEmpty())
            return false;

        // Display a message as summary
        String summary = "";
        String criterias = "";
        // The dialog items come from the sorted keys, so the click index which maps back to the
        // same key in churchesDic.
        List<String> values = new ArrayList<>(churchesDic.keySet());
        final CharSequence items[] = values.toArray(new CharSequence[values.size()]);
        // Example title: with city Campinas, 12 matches and only the cult-today filter on, it
        // reads "Campinas: 12 Congregações;  / Com culto hoje". With no city, the selected country
        // name takes the city's place.
        summary = cityName.isEmpty() ? sessionApp.getActualSelectedCountryName() : cityName;
        summary += ": " + churchesDic.size() + " Congregações; ";

        // log criterias applied in search
        criterias = messageCriteriasInSearch();
        summary += criterias;

        new MaterialAlertDialogBuilder(activity)
                .setTitle(summary)
                .setItems(items, new DialogInterface.OnClickListener() { // Build the dialog
                    public void onClick(DialogInterface dialog, int which) {
                        // The click resolves the church id for the chosen label, then its city id,
                        // then the city name, and opens the address list with filters still
                        // applied (noFilter false).
                        String congregacao  = String.valueOf(churchesDic.get(items[which]));
                        String cidadeId = db.getCidadeId(congregacao);
                        String nomeCidade = co.getCidadeNomePorId(cidadeId);
                        String neighbor = (String) items[which];
                        navigateToAddress(cidadeId, neighbor, nomeCidade, false);
                    }
                }).show();

        // True means the dialog was shown; the navigation itself happens later, only if the user
        // picks an item.
        return true;
    }

    /**
     * Warning method to use with Premium Version
     * @param dialogClickListener Variable with the dialogs options
     */
    public void buildPremiumVersionInfo(DialogInterface.OnClickListener dialogClickListener){
        // One listener handles both buttons, so it has to tell them apart by the which argument;
        // Html.fromHtml turns the <br> tags into line breaks.
        new MaterialAlertDialogBuilder(classActivity)
                .setTitle("Versão Premium")
                .setMessage(Html.fromHtml("Adquirindo a Versão Premium você ajuda o Relatório CCB e tem acesso a mais recursos:<br><br>- Remoção de anúncios;" +
                        "<br><br>- Marcar igreja como 'Já visitada'(Na visualização dos dados da igreja);" +
                        "<br><br>- Ver lista de igrejas visitadas, acessando no menu lateral;" +
                        "<br><br>- E no menu de configurações;" +
                        "<br><br>- Opção de Navegação informativa na busca;(veja a quantidade de igrejas em mensagens especiais)" +
                        "<br><br>- Opção de Navegação rápida na busca;(clique automático no botão buscar);" +
                        "<br><br>- A versão premium é vitalícia e te dá direito aos futuros recursos premium implementados!<br><br>"))
                .setPositiveButton("Adquirir", dialogClickListener)
                .setNegativeButton("Mais tarde", dialogClickListener).show();
    }

    /**
     * Navigate to another Activity using just a single call
     * @param activity activity to navigate
     **/
    public void navigateToController(Class activity){
        // Starts any Activity class with no extras, using the NEW_TASK flag like the other
        // navigators.
        Intent it = new Intent(classActivity, activity);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        classActivity.startActivity(it);
    }

    /**
     * Navigate to Church listing from another Activity using just a single call
     **/
    public void navigateToChurches(String stateId, String cityName, int cityId){
        // A cityId of 0 is treated as no city, so the extra is omitted and the receiver only gets
        // the state id and city name.
        Intent it = new Intent(classActivity, ChurchesController.class);
        it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.putExtra("idEstado", stateId);
        it.putExtra("cityName", cityName);
        if(cityId != 0) it.putExtra("cityId", cityId);
        classActivity.startActivity(it);
    }

    /**
     * Driven to configure the posts and days of worship in big search
     * @return summary
     **/
    public String messageCriteriasInSearch(){
        // Builds the filter suffix used in dialog titles: each active filter adds " / label", and
        // it returns an empty string when no filter is on.
        String criterias = "";
        if(sessionApp.isWithCultToday()) criterias += " / Com culto hoje";
        if(sessionApp.isWithPhoto()) criterias += " / Apenas com foto";
        if(sessionApp.isOnlyCentral()) criterias += " / Apenas Central";

        //criterias for days of week
        boolean daysOfWeek[] = sessionApp.getDaysOfWeek();
        String days = "";
        // Index 0 is Sunday through index 6 Saturday; an index past 6 matches no case and adds
        // nothing. Example: Monday and Wednesday set gives "Seg;Qua;".
        for(int i = 0; i < daysOfWeek.length; i++){
            if(daysOfWeek[i]){
                switch (i){
                    case 0:
                        days += "Dom;";
                        break;
                    case 1:
                        days += "Seg;";
                        break;
                    case 2:
                        days += "Ter;";
                        break;
                    case 3:
                        days += "Qua;";
                        break;
                    case 4:
                        days += "Qui;";
                        break;
                    case 5:
                        days += "Sex;";
                        break;
                    case 6:
                        days += "Sab;";
                        break;
                }

            }
        }
        // The day and shift groups are each added only when at least one entry is set. Example:
        // photo filter, Monday, Wednesday and night give " / Apenas com foto / Seg;Qua; / Noite;".
        if(!days.isEmpty())
            criterias += " / " + days;


        //criterias for day shift
        boolean dayShift[] = sessionApp.getDayShift();
        String shift = "";
        for(int i = 0; i < dayShift.length; i++){
            if(dayShift[i]) {
                switch(i){
                    case 0:
                        shift += "Manhã;";
                        break;
                    case 1:
                        shift += "Tarde;";
                        break;
                    case 2:
                        shift += "Noite;";
                        break;
                }
            }
        }
        if(!shift.isEmpty())
            criterias += " / " + shift;

        return criterias;
    }

    /**
     * Opens the app's own store page, which alertCheckAppVersionCode also uses as its update path.
     */
    public void rateRelatorio (){
        // Open the app page in the store
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=obtalio.github.relatorioccb&hl=pt_BR"));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The market scheme needs a store app to handle it; without one ActivityNotFoundException
        // is thrown and the web address is tried instead. That second start is not guarded.
        try {
            classActivity.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent it =  new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=obtalio.github.relatorioccb&hl=pt_BR"));
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            classActivity.startActivity(it);
        }
    }

    /**
     * Fixed legend text for the abbreviations; entries are separated with <br> tags rather than
     * newlines.
     */
    public void modalLegends(){
        // Display Modal
        util.alertbox("Legendas", "- D => Domingo<br>" +
                "- 2 => Segunda<br>" +
                "- 3 => Terça<br>" +
                "- 4 => Quarta<br>" +
                "- 5 => Quinta<br>" +
                "- 6 => Sexta<br>" +
                "- S => Sábado<br>" +
                "- T => Tarde<br>" +
                "- M => Manhã<br>" +
                "- N => Noite<br>" +
                "- RJM => Reunião Para Jovens e Menores<br>" +
                "- T.S.D.A. => Tradução Simultânea para Deficiêntes Auditivos<br>" +
                "- I.P. => Imóvel  Próprio<br>" +
                "- C.P. => Construção Própria<br>");
    }

    /**
     * Creating options for Menu - Nav drawer
     * @param item value of clicked item in the nav drawer
     */
    public void navigateByMenuDrawer(final int item){
        //Delay to display better the animation of nav drawer
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // -1 is the sentinel for the search button and goes straight to the advanced
                // search; an id that matches no case does nothing. The no-argument Handler uses
                // the calling thread's Looper, so this must be called from a thread that has one,
                // such as the UI thread.
                if(item != -1) {
                    switch (item) {
                        case R.id.nav_search: //Advanced Search
                            navigateToController(AdvancedSearchActivity.class);
                            break;
                        case R.id.nav_premium:
                            navigateToController(InAppController.class);
                            break;
                        case R.id.nav_header: //Go to login/profile
                            navigateToController(Login.class);
                            break;
                        case R.id.nav_about: //Go to about
                            navigateToController(AboutActivity.class);
                            break;
                        case R.id.nav_contribution:
                            navigateToController(ContributionActivity.class);
                            break;
                        case R.id.nav_apps:
                            navigateToController(AppsActivity.class);
                            break;
                        case R.id.nav_edit: //Go to address creation
                            navigateToAddressCreation(null, null);
                            break;
                        case R.id.nav_bible: // Download Bible App
                            // Passes another app's package name to Util.downloadApp instead of
                            // opening a screen in this app.
                            util.downloadApp("com.github.acosme.bibliaccb");
                            break;
                        case R.id.nav_visited: //Go to list of visited churches by user
                            navigateToController(VisitedController.class);
                            break;
                        case R.id.nav_history: //Go to HistoryChurchActivity
                            navigateToController(HistoryChurchActivity.class);
                            break;
                        case R.id.nav_settings: //Go to SettingsActivity
                            navigateToController(SettingsActivity.class);
                            break;
                        case R.id.nav_word: //Go to list of Words/ books used outside of worship
                            navigateToController(WordsActivity.class);
                            break;
                        case R.id.nav_visited_more: //Go to Most visited controller
                            navigateToController(VisitedMoreActivity.class);
                            break;
                        case R.id.nav_last_churches: //Go to last updated churches
                            navigateToController(LastChurchesActivity.class);
                            break;
                        case R.id.nav_last_images: // Go to last added images
                            navigateToController(LastImagesActivity.class);
                            break;
                        case R.id.nav_share: //Starts option to "Share App"
                            // Sharing is delegated to AboutActivity through the startShare extra
                            // rather than started here.
                            Intent intent = new Intent(classActivity, AboutActivity.class);
                            intent.putExtra("startShare", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            classActivity.startActivity(intent);
                            break;
                    }
                } else { //Button search is activated
                    navigateToController(AdvancedSearchActivity.class);
                }
            }
        }, 175);
    }

    /**
     * Updating views in button menu in left side
     * @param headerLayout view of header of navigation view
     */
    public void updateMenuLogin(View headerLayout){

        // When no header is passed, it is taken from the navView in classActivity's layout; a
        // screen without that view would throw a NullPointerException here.
        if(headerLayout == null) {
            NavigationView navigationView = classActivity.findViewById(R.id.navView);
            headerLayout = navigationView.getHeaderView(0);
        }

        ImageView profileImage = headerLayout.findViewById(R.id.nav_header_imageView);
        TextView profileName = headerLayout.findViewById(R.id.nav_header_textView);

        // A null or empty profile name counts as logged out, whatever the user id is, and the
        // header shows the login prompt with the default icon.
        if(sessionApp.getProfileName() == null || sessionApp.getProfileName().isEmpty()){
            //No profile logged in, show the login option
            profileName.setText("Fazer Login/ Cadastrar-se");
            profileImage.setImageDrawable(ContextCompat.getDrawable(classActivity.getApplicationContext(), R.drawable.icon_ccb));
        } else{
            //everything is okay
            profileName.setText(sessionApp.getProfileName() + " / " + sessionApp.getProfileEmail());

            // Glide loads the profile image asynchronously as a 150x150 circle with full disk
            // caching; any exception here is ignored and the ImageView keeps whatever it showed
            // before.
            try{
                // Download and save image
                Glide.with(classActivity).load(sessionApp.getProfileImage()).
                        override(150, 150).
                        fitCenter().
                        diskCacheStrategy(DiskCacheStrategy.ALL).
                        circleCrop().
                        into(profileImage);

            } catch (Exception e){
                //Nothing to do for now
            }

        }
    }

    /**
     * Updating views in badges in right side
     */
    public void updateAllMenuData(){
        // Each menu item must have a TextView action view; a missing view or another type throws
        // and nothing here catches it.
        NavigationView navigationView = classActivity.findViewById(R.id.navView);
        TextView nav_visited_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_visited).getActionView();
        nav_visited_total.setText(String.valueOf(sessionApp.getTotalVisited()));

        TextView nav_edit_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_edit).getActionView();
        nav_edit_total.setText(String.valueOf(sessionApp.getTotalChurches()));

        TextView nav_contribution_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_contribution).getActionView();
        nav_contribution_total.setText(String.valueOf(sessionApp.getTotalContribution()));

        TextView nav_history_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_history).getActionView();
        nav_history_total.setText(String.valueOf(sessionApp.getTotalHistory()));

        // The three "+" badges are only written when their total is above zero, so a total that
        // drops to zero leaves the old text on screen; the four plain counters above are always
        // rewritten.
        if(sessionApp.getTotalLastChurches() > 0){
            TextView nav_last_churches = (TextView) navigationView.getMenu().
                    findItem(R.id.nav_last_churches).getActionView();
            nav_last_churches.setText("+" + sessionApp.getTotalLastChurches());
        }

        if(sessionApp.getTotalLastImages() > 0){
            TextView nav_last_images = (TextView) navigationView.getMenu().
                    findItem(R.id.nav_last_images).getActionView();
            nav_last_images.setText("+" + sessionApp.getTotalLastImages());
        }

        if(sessionApp.getTotalVisitedMore() > 0){
            TextView nav_visited_more = (TextView) navigationView.getMenu().
                    findItem(R.id.nav_visited_more).getActionView();
            nav_visited_more.setText("+" + sessionApp.getTotalVisitedMore());
        }
    }

    /**
     * Warning to increase visited churches in menu
     */
    public void updateMenuVisited(){
        // Refreshes only the visited badge, using the same lookup as updateAllMenuData, after the
        // session total changes.
        NavigationView navigationView = classActivity.findViewById(R.id.navView);
        TextView nav_visited_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_visited).getActionView();
        nav_visited_total.setText(String.valueOf(sessionApp.getTotalVisited()));
    }

    /**
     * Warning to increase contributions churches in menu
     */
    public void updateMenuContributions(){
        // Refreshes only the contributions badge, again reading the total from the session.
        NavigationView navigationView = classActivity.findViewById(R.id.navView);
        TextView nav_contribution_total = (TextView) navigationView.getMenu().
                findItem(R.id.nav_contribution).getActionView();
        nav_contribution_total.setText(String.valueOf(sessionApp.getTotalContribution()));
    }

    /**
     * Build of adapter to display icons in a dialog
     * @param items icons
     * @return Variable with AdapterView object
     */
    public ListAdapter adapterDialog(ObjectDrawerItem[] items){
        // Uses the platform dialog row layout and then, in getView, replaces the text and sets the
        // icon; items is captured by the anonymous class, so it has to stay effectively final.
        ListAdapter adapter = new ArrayAdapter<ObjectDrawerItem>(classActivity,
                android.R.layout.select_dialog_item, android.R.id.text1, items){
            public View getView(int position, View convertView, ViewGroup parent) {
                //Use super class to create the View
                View v = super.getView(position, convertView, parent);
                TextView tv = v.findViewById(android.R.id.text1);

                // The icon field is used as a drawable resource id placed on the left of the text;
                // 0 in the other slots means no drawable there.
                tv.setCompoundDrawablesWithIntrinsicBounds(items[position].icon, 0, 0, 0);
                tv.setText(items[position].name);
                // Converts 5dp to pixels with rounding: at density 2.0 that is 5*2+0.5 = 10.5,
                // truncated to 10 px; at density 1.5 it is 8.0, giving 8 px.
                int dp5 = (int)(5* classActivity.getResources().getDisplayMetrics().density + 0.5f);
                tv.setCompoundDrawablePadding(dp5);

                return v;
            }
        };

        return adapter;
    }

    public void showInterstitial(final InterstitialAd mInterstitialAd){
        // Shows the interstitial 500 ms later on the calling thread's Looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
               mInterstitialAd.show();
            }
        }, 500);
    }

    /**
     * Computing the size needed for display the list of churches
     * @param FAB smart button
     **/
    public void setFabMarginBottom(ExtendedFloatingActionButton FAB){
        // Pins the button to the bottom-right corner of a RelativeLayout parent, with a bottom
        // margin equal to the ad height stored in the session; the margins are raw pixels. Any
        // exception is ignored.
        try {
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params1.setMargins(0, 0, 15, sessionApp.getAdsHeight());
            FAB.setLayoutParams(params1);

        }catch (Exception e){ }
    }

    /**
     * Usefull to put a margin in table (listView)
     * @param tableView variable with listview activity
     * @param qt margin
     **/
    public void setTableMarginBottom(ListView tableView, int qt){
        try {
            // Only works when the ListView's parent supplies margin-capable layout params; a
            // failed cast or a null is caught and logged instead of applied.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) tableView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, qt);
            tableView.setLayoutParams(layoutParams);
        } catch (Exception e) {
            Log.i("fail", e.getMessage());
        }
    }

    /**
     * The checks run in order: id 0 means nobody is logged in and shows the login dialog; 99999
     * asks for a fresh login; situation 2 means a blocked profile. Only a user who passes all
     * three gets true.
     */
    public boolean isUserValid(){

        if (sessionApp.getUserId() == 0) {
            new MaterialAlertDialogBuilder(classActivity)
                    .setTitle("Necessário Login")
                    .setMessage("Faça login para continuar")
                    .setPositiveButton("Fazer Login", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            navigateToController(Login.class);
                        }
                    })
                    .setNeutralButton("Obrigado, depois", null).show();
            return false;

        } else if(sessionApp.getUserId() == 99999){
            util.messageCenter("Atenção! faça login novamente para reconectar com o servidor ou tente novamente mais tarde!", Toast.LENGTH_LONG);
            return false;
        } else if (sessionApp.getUserSituation() == 2){
            util.messageCenter("Este usuário logado está com o perfil Bloqueado devido a infrações identificadas.", Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Like isUserValid but without the blocked-profile check, and it uses messageLogin (negative
     * button) instead of the neutral-button dialog.
     */
    public boolean isUserLogged(){
        if (sessionApp.getUserId() == 0) { //Display login modal
            messageLogin();
            return false;

        } else if(sessionApp.getUserId() == 99999){ //Request new login
            util.messageCenter("Atenção! faça login novamente para reconectar com o servidor ou tente novamente mais tarde!", Toast.LENGTH_LONG);
            return false;
        }

        return true;
    }

    /**
     * Used in case login is necessary to make some operation
     * @return true case the user is online
     */
    public boolean isLoggedAndConnected(View view){
        // Connectivity is checked first: offline shows a snackbar on the given view and returns
        // false. Online, any nonzero id passes, including 99999, which the other two checks
        // reject.
        if(util.connectedToInternet()){

            if(sessionApp.getUserId() != 0)
                return true;

            //Alert message to make login
            messageLogin();

        } else {

            util.snackBar(view, "Necessário conexão com a internet para acessar a Nuvem");

        }

        return false;
    }

    /**
     * Login prompt shared by isUserLogged and isLoggedAndConnected; its positive button opens the
     * Login screen and its negative button only closes the dialog.
     */
    public void messageLogin(){
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(classActivity);
        builder.setTitle("Necessário Login");
        builder.setMessage("Faça login para continuar e acessar a Nuvem");
        builder.setPositiveButton("Fazer Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                navigateToController(Login.class);
            }
        }).setNegativeButton("Obrigado, depois", null).show();
    }

    /**
     * Got the parses for query in api
     * @param jsonObject return to api
     * @param api stored apps data
     */
    public void checkAppsCentralMessages(JSONObject jsonObject, ApiApps api){
        // Any missing key throws before the write to Paper, so a malformed reply stores nothing
        // and shows no dialog; the empty catch hides this.
        try {
            JSONArray apps = jsonObject.getJSONArray("apps");
            int randomize = jsonObject.getInt("random");
            List<Integer> appsAvailable = new ArrayList<>();

            List<Integer> ids = api.getMessagesIds();
            JSONObject messageData = null;
            JSONObject infoApp = null;

            for (int i = 0; i < apps.length(); i++) {
                JSONObject values = apps.getJSONObject(i);
                //for App = Relatório get cases
                if(values.getInt("id") == 1){
                    JSONArray messages = values.getJSONArray("central_messages");
                    if(messages.length() > 0) {
                        // Takes the first message whose id is not yet stored and stops there.
                        // Example: stored ids [3,5] and server ids [3,5,7,8] give ids [3,5,7] and
                        // a dialog for 7; id 8 waits for a later check.
                        for (int j = 0; j < messages.length(); j++) {
                            JSONObject message = messages.getJSONObject(j);
                            int id = message.getInt("id");

                            //check if message is available in device
                            if (ids.indexOf(id) == -1) {
                                ids.add(id);
                                messageData = message;
                                break;
                            }
                        }
                    } else ids = new ArrayList<>(); //clear changes

                    infoApp = values;
                }

                appsAvailable.add(values.getInt("id"));
            }

            // Everything is stored before any dialog is shown, so a message counts as seen even if
            // its dialog then fails to show.
            sessionApp.setVersionAlreadyChecked(true); //avoid call this method in subsequent times
            api.setMessagesIds(ids);
            api.setAvailableAppsIds(appsAvailable);
            api.setRandom(randomize);
            api.updateDateLastCheck();
            Paper.book().write("api_apps", api);

            //Avoid showing more than 1 alert
            if(messageData != null) alertNewApiMessage(messageData);
            else if(infoApp != null) alertCheckAppVersionCode(infoApp);

        } catch (Exception e) { }
    }
    /**
     * Check if api has been used to check if has update
     **/
    public ApiApps getApiApps(){
       // Reads the stored record, falling back to a new ApiApps when the key is absent. If the
       // read throws, Paper is initialised with the application context and the read is tried once
       // more; a second failure goes to the caller.
       ApiApps apiApps;
        try {
            apiApps = Paper.book().read("api_apps", new ApiApps());
        } catch (Exception e){
            //Init storage
            Paper.init(classActivity.getApplicationContext());
            apiApps = Paper.book().read("api_apps", new ApiApps());
        }

        return apiApps;
    }

    /**
     * Verify if the value is valid as randomly for checking in api
     * @param randomize int
     * @return boolean
     */
    public boolean isValidRandomize(int randomize){
        // 0 always allows the check; a positive n allows it with chance 1 in n (n = 4 gives 25%).
        // A negative value makes nextInt throw IllegalArgumentException, which is not caught.
        if(randomize == 0)
            return true;
        return new Random().nextInt(randomize) == 0;
    }

    /**
     * Check if device can call or not the server
     * @param lastDate string
     * @return boolean
     */
    public boolean isDateValidToCheckAppsData(String lastDate){
        // An empty string means no earlier check, so a check is due; a null argument would throw
        // here.
        if(lastDate.isEmpty())
            return true;
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
        try {

            // Parsing the date
            Date currentDate = formatter.parse(lastDate);

            // Four days ago, without hours, minutes and seconds
            Calendar control = Calendar.getInstance();
            control.set(Calendar.HOUR_OF_DAY, 0);
            control.clear(Calendar.MINUTE);
            control.clear(Calendar.SECOND);
            control.clear(Calendar.MILLISECOND);
            control.add(Calendar.DATE, -4);
            Date comparing = control.getTime();

            return comparing.compareTo(currentDate) > 0;

        } catch (ParseException e) {
            // An unparsable date is only printed and falls through to false, so a bad stored date
            // blocks checks until it is replaced.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Display a new dialog with a central message for users
     * @param obj json with the message data
     */
    public void alertNewApiMessage(JSONObject obj){
        try {
            // title and message are required: if either is missing the exception is caught and no
            // dialog is shown.
            final String title = obj.getString("title");
            final String message = obj.getString("message");

            String externalUrl = "";

            // external_url is optional: a missing or JSON-null value leaves it empty and the
            // dialog has only the Ok button.
            if(!obj.isNull("external_url"))
                externalUrl = obj.getString("external_url");

            //Check for external content
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(classActivity);
            // The dialog cannot be dismissed by back or outside touches, so the user has to press
            // a button.
            builder.setTitle(title)
                    .setMessage(Html.fromHtml(message))
                    .setCancelable(false)
                    .setNeutralButton("Ok", null);

            // With a URL, a positive button opens it through ACTION_VIEW and the neutral button is
            // relabelled "Depois"; it does not close the dialog any differently.
            if(!externalUrl.isEmpty()){
                builder.setMessage(Html.fromHtml(message));
                final String externalUrlFinal = externalUrl;
                builder.setPositiveButton("Abrir agora", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(externalUrlFinal));
                        classActivity.startActivity(i);
                    }
                });
                builder.setNeutralButton("Depois", null);
            }

            builder.show();

        }catch (Exception e){
            System.out.println("teste");
        }

    }

    /**
     * Display a new dialog for user update the app in playstores
     * @param obj json with the message data
     */
    public void alertCheckAppVersionCode(JSONObject obj){
        try {
            int versionCode = 0;
            String versionName = "";
            try {
                // Missing fields fall back to 0 and "", so a reply without a version code never
                // triggers the dialog.
                if(!obj.isNull("version_code")) versionCode = obj.getInt("version_code");
                if(!obj.isNull("version_name")) versionName = obj.getString("version_name");
            } catch (JSONException e) { e.printStackTrace(); }

            // The dialog appears only when the server's code is strictly greater than the
            // installed one from the session; its positive button reuses rateRelatorio to open the
            // store page.
            if(versionCode > sessionApp.getVersionCode()){
                final String message = "Sua versão do Relatório está desatualizada (6.27)\n\n" +
                        "Atualize agora mesmo na PlayStores para a nova versão: " + versionName;

                new MaterialAlertDialogBuilder(classActivity)
                        .setTitle("Versão desatualizada")
                        .setMessage(message)
                        .setPositiveButton("Atualizar Agora", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                rateRelatorio();
                            }
                        })
                        .setNegativeButton("Depois", null)
                        .show();
            }
        }catch (Exception e){
            //none for now
        }
    }

    /**
     * Display a text to alert user regarding possible conditions
     * @return String
     */
    public String defaultMessageNotFound(){
        // Fixed hint text naming the same filters that messageCriteriasInSearch reports, for use
        // when a search finds nothing.
        return "Você marcou opções 'Com culto hoje', 'Central', 'Apenas com foto', " +
                "'dias específicos'? Isso pode limitar os resultados.";
    }
}
