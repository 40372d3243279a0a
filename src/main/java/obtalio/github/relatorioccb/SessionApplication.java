/*
 * Holds the app's process-wide session state in one Application subclass: profile data, search
 * filters, subscription and purchase flags, statistics counters and a shared SQLiteDatabase
 * handle, all kept in memory and reached through plain getters and setters. The constructor seeds
 * defaults and onCreate sets up WorkManager. The flags noAds and hasFeatures are derived values:
 * configureAdsAndFeatures rebuilds them from inappAdsBar, inappMoreFeatures and subscribed, so it
 * must run after those are set. getTypeIdByName and getPaidValue read subscribeType with the same
 * string tests, and the day and shift helpers read the boolean filter arrays.
 */
package obtalio.github.relatorioccb;

import android.database.sqlite.SQLiteDatabase;

import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.WorkManager;

/**
 * Android creates one Application object per process, so every field here lasts only as long as
 * the process and starts again from the constructor's defaults after the process is killed;
 * nothing in this class saves or restores it.
 */
public class SessionApplication extends MultiDexApplication {

    private int versionCode;
    private int cidadeId;

    private boolean runWhenOpenning;
    private boolean weeklyStatistic;

    private String actualSelectedCountryName;

    private String lastLatitude;
    private String lastLongitude;

    private boolean fullScreen;
    private boolean verseDay;

    private boolean rated;

    private int userId;

    private int userSituation;

    private boolean onlyCentral;
    private boolean ondeCongregarOnline;

    private int notificationHour;
    private boolean notificationUpdateDatabase;

    private boolean statisticsUpdated;

    private String profileImage;
    private String profileName;
    private String profileEmail;

    private boolean restartApp;

    private int menuPosition;

    private boolean updateSettingsHome;
    private boolean updateSettingsAddress;

    private boolean withCultToday;
    /**
     * Seven filter slots that start unselected. getDaysOfWeek hands out this same array, so
     * callers change the filter by writing into it, and allDaysOfWeekSelected reads the result.
     */
    private boolean[] daysOfWeek = new boolean[] { false, false, false, false, false, false, false};
    /**
     * Three shift slots with the same shared-array rule as daysOfWeek; needsToIncludeShift reads
     * them.
     */
    private boolean[] dayShift = new boolean[] { false, false, false};

    private boolean withPhoto;

    private boolean skipCriterias;

    private String searchCriteriaLabel;

    private boolean messageGps;

    private boolean acceptImagePolicy;

    private boolean noAds;
    private boolean hasFeatures;

    private int showRating;

    private boolean inappAdsBar;
    private boolean inappMoreFeatures;

    private boolean openMap;

    private int adsHeight;

    private int totalContribution;

    private boolean versionAlreadyChecked;

    private int homeView;

    /**
     * Only stored here. Opening and closing the database is up to whoever calls setDatabase, and
     * getDatabase returns null until then.
     */
    private SQLiteDatabase database;

    private boolean subscribeChecked;
    private int userCcbAppsId;
    private boolean subscribed;
    private String subscribeDate;
    private String subscribeType;

    private boolean canRate;

    private int totalLastChurches;
    private int totalLastImages;
    private int totalVisitedMore;
    private int totalHistory;
    private int totalChurches;
    private int totalVisited;
    private int totalWords;

    private int messageId;

    private boolean pausedCanceled;
    private boolean pausedCanceledNotified;

    private boolean versionUpdated;

    private boolean tempFlag;

    /**
     * Maps the subscription type string to a numeric id by exact, case-sensitive match. For
     * example, "Semestral" gives 2, "Anual" gives 3, and "anual" or any other string gives the
     * fallback 1. subscribeType is never given a value in the constructor, so calling this before
     * setSubscribeType throws a NullPointerException from equals.
     */
    public int getTypeIdByName() {
        if (subscribeType.equals("Semestre") || subscribeType.equals("Semestral")) {
            return 2;
        } else if (subscribeType.equals("Ano") || subscribeType.equals("Anual")) {
            return 3;
        }

        return 1;
    }

    /**
     * Uses the same branches as getTypeIdByName and returns the price as a comma-decimal string.
     * Id 2 matches "24,99", id 3 matches "44,99" and id 1 matches "4,99". If a type string is
     * added to one method but not the other, the id and the price will disagree. A null
     * subscribeType fails here too.
     */
    public String getPaidValue() {
        if (subscribeType.equals("Semestre") || subscribeType.equals("Semestral")) {
            return "24,99";
        } else if (subscribeType.equals("Ano") || subscribeType.equals("Anual")) {
            return "44,99";
        }

        return "4,99";
    }

    /**
     * Any purchase or an active subscription removes ads, but only the more-features purchase or a
     * subscription unlocks features. For example, with inappAdsBar true and the other two false,
     * noAds becomes true and hasFeatures stays false. Any value set earlier through setNoAds or
     * setHasFeatures is overwritten.
     */
    public void configureAdsAndFeatures() {
        noAds = inappAdsBar || inappMoreFeatures || subscribed;

        hasFeatures = inappMoreFeatures || subscribed;
    }

    /**
     * Runs before onCreate. Fields not set here keep Java defaults (false, 0 or null), including
     * subscribeType, the profile strings, the coordinates and database. messageGps and tempFlag
     * are the only flags that start true.
     */
    public SessionApplication() {
        withCultToday = false;
        onlyCentral = false;
        withPhoto = false;
        skipCriterias = false;
        searchCriteriaLabel = "";
        messageGps = true;

        subscribeChecked = false;
        pausedCanceled = false;
        pausedCanceledNotified = false;
        versionUpdated = false;

        acceptImagePolicy = false;

        showRating = 0;

        tempFlag = true;

        statisticsUpdated = false;

        totalContribution = 0;
        totalLastChurches = 0;
        totalLastImages = 0;
        totalVisitedMore = 0;
        totalHistory = 0;
        totalChurches = 0;
        totalVisited = 0;
        totalWords = 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // WorkManager.initialize throws IllegalStateException once WorkManager is already
            // initialized. Catching it lets a second call, or an earlier automatic setup, pass
            // without crashing the app at startup.
            WorkManager.initialize(this, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) { }
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public boolean isInappAdsBar() {
        return inappAdsBar;
    }

    /**
     * Doesn't update noAds or hasFeatures; call configureAdsAndFeatures afterwards for the change
     * to take effect.
     */
    public void setInappAdsBar(boolean inappAdsBar) {
        this.inappAdsBar = inappAdsBar;
    }

    public boolean isInappMoreFeatures() {
        return inappMoreFeatures;
    }

    /**
     * Like setInappAdsBar, it leaves the derived flags stale until configureAdsAndFeatures runs.
     */
    public void setInappMoreFeatures(boolean inappMoreFeatures) {
        this.inappMoreFeatures = inappMoreFeatures;
    }

    public int getCidadeId() {
        return cidadeId;
    }

    public void setCidadeId(int cidadeId) {
        this.cidadeId = cidadeId;
    }

    public boolean isRunWhenOpenning() {
        return runWhenOpenning;
    }

    public void setRunWhenOpenning(boolean runWhenOpenning) {
        this.runWhenOpenning = runWhenOpenning;
    }

    public boolean isWithCultToday() {
        return withCultToday;
    }

    public void setWithCultToday(boolean withCultToday) {
        this.withCultToday = withCultToday;
    }

    /**
     * Returns the live array, not a copy, so writes by the caller change the session filter
     * directly.
     */
    public boolean[] getDaysOfWeek() {
        return daysOfWeek;
    }

    /**
     * Counts the selected days and treats "none selected" the same as "all selected", so an empty
     * filter means every day. For example, 0 or 7 selected gives true, while 3 selected gives
     * false.
     */
    public boolean allDaysOfWeekSelected() {
        boolean allSelected = false;

        int totalSelected = 0;
        for(boolean selected : daysOfWeek) {
            if (selected) {
                totalSelected++;
            }
        }

        // Zero is included so a user who never touched the day filter isn't shown an empty day
        // restriction.
        if ((totalSelected == 7) || (totalSelected == 0)) {
            allSelected = true;
        }

        return allSelected;
    }

    public String getActualSelectedCountryName() {
        return actualSelectedCountryName;
    }

    public void setActualSelectedCountryName(String actualSelectedCountryName) {
        this.actualSelectedCountryName = actualSelectedCountryName;
    }

    public boolean isVerseDay() {
        return verseDay;
    }

    public void setVerseDay(boolean verseDay) {
        this.verseDay = verseDay;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public boolean isWithPhoto() {
        return withPhoto;
    }

    public void setWithPhoto(boolean withPhoto) {
        this.withPhoto = withPhoto;
    }

    public boolean isMessageGps() {
        return messageGps;
    }

    public void setMessageGps(boolean messageGps) {
        this.messageGps = messageGps;
    }

    public int getNotificationHour() {
        return notificationHour;
    }

    public void setNotificationHour(int notificationHour) {
        this.notificationHour = notificationHour;
    }

    public boolean isRestartApp() {
        return restartApp;
    }

    public void setRestartApp(boolean restartApp) {
        this.restartApp = restartApp;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setNotificationUpdateDatabase(boolean notificationUpdateDatabase) {
        this.notificationUpdateDatabase = notificationUpdateDatabase;
    }

    public boolean isOnlyCentral() {
        return onlyCentral;
    }

    public void setOnlyCentral(boolean onlyCentral) {
        this.onlyCentral = onlyCentral;
    }

    public void setOndeCongregarOnline(boolean ondeCongregarOnline) {
        this.ondeCongregarOnline = ondeCongregarOnline;
    }

    public String getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(String lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public String getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(String lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public int getUserSituation() {
        return userSituation;
    }

    public void setUserSituation(int userSituation) {
        this.userSituation = userSituation;
    }

    public String getProfileImage() {
        return profileImage;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getProfileEmail() {
        return profileEmail;
    }

    public void setProfileEmail(String profileEmail) {
        this.profileEmail = profileEmail;
    }

    public int getMenuPosition() {
        return menuPosition;
    }

    public void setMenuPosition(int menuPosition) {
        this.menuPosition = menuPosition;
    }

    public boolean isUpdateSettingsHome() {
        return updateSettingsHome;
    }

    public void setUpdateSettingsHome(boolean updateSettingsHome) {
        this.updateSettingsHome = updateSettingsHome;
    }

    public boolean isUpdateSettingsAddress() {
        return updateSettingsAddress;
    }

    public void setUpdateSettingsAddress(boolean updateSettingsAddress) {
        this.updateSettingsAddress = updateSettingsAddress;
    }

    /**
     * Returns the live shift array; writes by callers are seen by needsToIncludeShift.
     */
    public boolean[] getDayShift() {
        return dayShift;
    }

    /**
     * True only when some but not all of the three shifts are chosen. For example, {true, false,
     * false} gives true, while all false or all true gives false, because choosing every shift
     * restricts nothing.
     */
    public boolean needsToIncludeShift() {
        boolean isFilled = false;

        if (dayShift[0] || dayShift[1] || dayShift[2]) {
            isFilled = true;
        }

        // Must come after the first check: it overrides the true set there when all three shifts
        // are on.
        if (dayShift[0] && dayShift[1] && dayShift[2]) {
            isFilled = false;
        }

        return isFilled;
    }

    public boolean isSkipCriterias() {
        return skipCriterias;
    }

    public void setSkipCriterias(boolean skipCriterias) {
        this.skipCriterias = skipCriterias;
    }

    public String getSearchCriteriaLabel() {
        return searchCriteriaLabel;
    }

    public void setSearchCriteriaLabel(String searchCriteriaLabel) {
        this.searchCriteriaLabel = searchCriteriaLabel;
    }

    public boolean isAcceptImagePolicy() {
        return acceptImagePolicy;
    }

    public void setAcceptImagePolicy(boolean acceptImagePolicy) {
        this.acceptImagePolicy = acceptImagePolicy;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * The caller keeps ownership of the handle; this class never opens, checks or closes it.
     */
    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public int getAdsHeight() {
        return adsHeight;
    }

    public void setAdsHeight(int adsHeight) {
        this.adsHeight = adsHeight;
    }

    public int getTotalContribution() {
        return totalContribution;
    }

    public void setTotalContribution(int totalContribution) {
        this.totalContribution = totalContribution;
    }

    public boolean isVersionAlreadyChecked() {
        return versionAlreadyChecked;
    }

    public int getTotalLastChurches() {
        return totalLastChurches;
    }

    public void setTotalLastChurches(int totalLastChurches) {
        this.totalLastChurches = totalLastChurches;
    }

    public int getTotalLastImages() {
        return totalLastImages;
    }

    public void setTotalLastImages(int totalLastImages) {
        this.totalLastImages = totalLastImages;
    }

    public int getTotalVisitedMore() {
        return totalVisitedMore;
    }

    public void setTotalVisitedMore(int totalVisitedMore) {
        this.totalVisitedMore = totalVisitedMore;
    }

    public boolean isStatisticsUpdated() {
        return statisticsUpdated;
    }

    public void setStatisticsUpdated(boolean statisticsUpdated) {
        this.statisticsUpdated = statisticsUpdated;
    }

    public boolean isOpenMap() {
        return openMap;
    }

    public void setOpenMap(boolean openMap) {
        this.openMap = openMap;
    }

    public int getTotalHistory() {
        return totalHistory;
    }

    public void setTotalHistory(int totalHistory) {
        this.totalHistory = totalHistory;
    }

    public int getTotalChurches() {
        return totalChurches;
    }

    public void setTotalChurches(int totalChurches) {
        this.totalChurches = totalChurches;
    }

    public int getTotalVisited() {
        return totalVisited;
    }

    public void setTotalVisited(int totalVisited) {
        this.totalVisited = totalVisited;
    }

    public boolean isWeeklyStatistic() {
        return weeklyStatistic;
    }

    public void setWeeklyStatistic(boolean weeklyStatistic) {
        this.weeklyStatistic = weeklyStatistic;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public boolean isTempFlag() {
        return tempFlag;
    }

    public void setTempFlag(boolean tempFlag) {
        this.tempFlag = tempFlag;
    }

    public int getTotalWords() {
        return totalWords;
    }

    public void setTotalWords(int totalWords) {
        this.totalWords = totalWords;
    }

    public void setVersionAlreadyChecked(boolean versionAlreadyChecked) {
        this.versionAlreadyChecked = versionAlreadyChecked;
    }

    public int getHomeView() {
        return homeView;
    }

    public void setHomeView(int homeView) {
        this.homeView = homeView;
    }

    public int getUserCcbAppsId() {
        return userCcbAppsId;
    }

    public void setUserCcbAppsId(int userCcbAppsId) {
        this.userCcbAppsId = userCcbAppsId;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    /**
     * Changing the subscription doesn't recompute noAds or hasFeatures; call
     * configureAdsAndFeatures afterwards.
     */
    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public String getSubscribeDate() {
        return subscribeDate;
    }

    public void setSubscribeDate(String subscribeDate) {
        this.subscribeDate = subscribeDate;
    }

    public String getSubscribeType() {
        return subscribeType;
    }

    /**
     * The strings given here are compared exactly by getTypeIdByName and getPaidValue, so spelling
     * and case decide the id and price.
     */
    public void setSubscribeType(String subscribeType) {
        this.subscribeType = subscribeType;
    }

    public boolean isSubscribeChecked() {
        return subscribeChecked;
    }

    public void setSubscribeChecked(boolean subscribeChecked) {
        this.subscribeChecked = subscribeChecked;
    }

    public boolean isPausedCanceled() {
        return pausedCanceled;
    }

    public void setPausedCanceled(boolean pausedCanceled) {
        this.pausedCanceled = pausedCanceled;
    }

    public boolean isHasFeatures() {
        return hasFeatures;
    }

    /**
     * A value set here only lasts until the next configureAdsAndFeatures call, which derives it
     * again from the purchase flags.
     */
    public void setHasFeatures(boolean hasFeatures) {
        this.hasFeatures = hasFeatures;
    }

    public boolean isPausedCanceledNotified() {
        return pausedCanceledNotified;
    }

    public void setPausedCanceledNotified(boolean pausedCanceledNotified) {
        this.pausedCanceledNotified = pausedCanceledNotified;
    }

    public boolean isNoAds() {
        return noAds;
    }

    /**
     * Like setHasFeatures, it is replaced whenever configureAdsAndFeatures runs.
     */
    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }

    public boolean isVersionUpdated() {
        return versionUpdated;
    }

    public void setVersionUpdated(boolean versionUpdated) {
        this.versionUpdated = versionUpdated;
    }

    public boolean isCanRate() {
        return canRate;
    }

    public void setCanRate(boolean canRate) {
        this.canRate = canRate;
    }
}
