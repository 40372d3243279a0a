/*
 * Loads app settings from one private SharedPreferences file (name from a string resource) into
 * the shared SessionApplication, and writes single values or the profile back to it. setupSettings
 * fills the session first. secondarySetupSettings then reads the version code from the session to
 * decide whether to rebuild the daily-verse and weekly-statistic notifications. Every writer uses
 * Editor.apply, which updates the in-memory preferences at once and saves to disk in the
 * background.
 */
package obtalio.github.relatorioccb.operation;

import obtalio.github.relatorioccb.R;
import obtalio.github.relatorioccb.SessionApplication;
import obtalio.github.relatorioccb.SettingsActivity;
import obtalio.github.relatorioccb.service.AdmobService;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingOperations {
    /**
     * Reads every stored key into the session, using defaults (0, false, empty string or null) for
     * keys never written, so a first launch gets a blank session.
     */
    public void setupSettings(SessionApplication sessionApplication, Context context) {
        SharedPreferences setting = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);

        sessionApplication.setVersionCode(setting.getInt("versionCode", 10));
        sessionApplication.setVersionCode(setting.getInt("versionCode", 0));
        sessionApplication.setRunWhenOpenning(setting.getBoolean("runWhenOpen", false));
        sessionApplication.setAdsHeight(setting.getInt("adsHeight", 0));
        sessionApplication.setInappAdsBar(setting.getBoolean("inAppAdBar", false));
        sessionApplication.setInappMoreFeatures(setting.getBoolean("inAppMoreFeatures", false));
        sessionApplication.setSubscribed(setting.getBoolean("subscribed", false));
        sessionApplication.setPausedCanceled(setting.getBoolean("pausedCanceled", false));
        sessionApplication.setPausedCanceledNotified(setting.getBoolean("pausedCanceledNotified", false));
        sessionApplication.setSubscribeDate(setting.getString("subscribeDate", ""));
        sessionApplication.setSubscribeType(setting.getString("subscribeType", ""));
        // Called only after the ad, purchase and subscription values above are in the session, so
        // it works from the stored values rather than setter defaults.
        sessionApplication.configureAdsAndFeatures();

        sessionApplication.setTotalContribution(setting.getInt("totalContribution", 0));
        sessionApplication.setTotalLastChurches(setting.getInt("totalLastChurches", 0));
        sessionApplication.setTotalLastImages(setting.getInt("totalLastImages", 0));
        sessionApplication.setTotalVisitedMore(setting.getInt("totalVisitedMore", 0));
        sessionApplication.setTotalHistory(setting.getInt("totalHistory", 0));

        // A height of 0 means none was stored, so it is measured once through AdmobService and
        // saved; later launches read the saved value and skip the measurement.
        if (sessionApplication.getAdsHeight() == 0) {
            AdmobService admobService = new AdmobService();
            sessionApplication.setAdsHeight(admobService.getAdHeight(context));
            SharedPreferences.Editor editor = setting.edit();
            editor.putInt("adsHeight", sessionApplication.getAdsHeight());
            editor.apply();
        }

        // These five profile keys are the same ones written by setupProfile and reset by
        // cleanUpProfile.
        sessionApplication.setUserId(setting.getInt("profileUserId", 0));
        sessionApplication.setProfileImage(setting.getString("profileImage", ""));
        sessionApplication.setProfileName(setting.getString("profileName", ""));
        sessionApplication.setProfileEmail(setting.getString("profileEmail", ""));
        sessionApplication.setUserCcbAppsId(setting.getInt("userCcbAppsId", 0));

        sessionApplication.setHomeView(setting.getInt("homeView", 0));
        sessionApplication.setFullScreen(setting.getBoolean("fullScreen", false));
        // Coordinates default to null, not empty, which getCoordinates uses to tell whether a
        // location was ever stored.
        sessionApplication.setLastLatitude(setting.getString("lastLatitude", null));
        sessionApplication.setLastLongitude(setting.getString("lastLongitude", null));
        sessionApplication.setRated(setting.getBoolean("rated", false));
        sessionApplication.setTempFlag(setting.getBoolean("tempFlag", true));
        sessionApplication.setMessageId(setting.getInt("messageId", 0));
    }

    /**
     * Expects setupSettings to have run first, since the version checks below read the version
     * code already in the session.
     */
    public void secondarySetupSettings(Context context, SessionApplication sessionApplication) {
        SharedPreferences setting = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        SettingsActivity settingsActivity = new SettingsActivity();

        sessionApplication.setNotificationHour(setting.getInt("notificationHour", 6));

        // If the key exists, the saved choice is kept and the notification is rebuilt only when
        // the stored version is below 112. If the key is absent, the feature is switched on and
        // saved, and the notification is built.
        if (setting.contains("verseDay")) {
            sessionApplication.setVerseDay(setting.getBoolean("verseDay", true));
            if (sessionApplication.getVersionCode() < 112) settingsActivity.buildNotification(context);
        } else {
            editor.putBoolean("verseDay", true);
            editor.apply();
            sessionApplication.setVerseDay(true);
            settingsActivity.buildNotification(context);
        }

        // Same rule as the daily verse: a stored choice is kept, and a missing key turns the
        // feature on and builds its notification.
        if (setting.contains("weeklyStatistic")) {
            sessionApplication.setWeeklyStatistic(setting.getBoolean("weeklyStatistic", true));
            if (sessionApplication.getVersionCode() < 112)
                settingsActivity.buildNotificationWeeklyStatistic(context);
        } else {
            editor.putBoolean("weeklyStatistic", true);
            editor.apply();
            sessionApplication.setWeeklyStatistic(true);
            settingsActivity.buildNotificationWeeklyStatistic(context);
        }
    }

    /**
     * Keeps the session and the stored file in step, so the next setupSettings and the version
     * checks see the same number.
     */
    public void updateVersionCode(Context context, SessionApplication sessionApplication, int versionCode) {
        sessionApplication.setVersionCode(versionCode);
        SharedPreferences setting = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        editor.putInt("versionCode", versionCode);
        editor.apply();
    }

    /**
     * Writes one key without touching the session, so the session is stale for that key until the
     * next setupSettings.
     */
    public void genericUpdateBoolean(Context context, String propertyName, boolean value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(propertyName, value);
        editor.apply();
    }

    public void genericUpdateString(Context context, String propertyName, String value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(propertyName, value);
        editor.apply();
    }

    public void genericUpdateInt(Context context, String propertyName, int value) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(propertyName, value);
        editor.apply();
    }

    /**
     * Reads from storage, not the session, and defaults to false, so it reports inactive until
     * secondarySetupSettings has written the key.
     */
    public boolean isNotificationActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        return preferences.getBoolean("verseDay", false);
    }

    public boolean isWeeklyStatisticActive(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        return preferences.getBoolean("weeklyStatistic", false);
    }

    /**
     * Resets the profile keys to the defaults setupSettings uses, so a reload gives an empty
     * profile. The session object itself is left unchanged.
     */
    public void cleanUpProfile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("profileUserId", 0);
        editor.putInt("userCcbAppsId", 0);
        editor.putString("profileName", "");
        editor.putString("profileImage", "");
        editor.putString("profileEmail", "");
        editor.apply();
    }

    /**
     * Copies the five profile values from the session into storage, mirroring cleanUpProfile's
     * keys.
     */
    public void setupProfile(Context context, SessionApplication sessionApplication) {
        SharedPreferences settings = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("profileUserId", sessionApplication.getUserId());
        editor.putInt("userCcbAppsId", sessionApplication.getUserCcbAppsId());
        editor.putString("profileName", sessionApplication.getProfileName());
        editor.putString("profileImage", sessionApplication.getProfileImage());
        editor.putString("profileEmail", sessionApplication.getProfileEmail());
        editor.apply();
    }

    /**
     * Returns "latitude,longitude", e.g. "-23.5" and "-46.6" give "-23.5,-46.6", or an empty
     * string when no latitude is known. It reads storage when there is no session and the session
     * otherwise.
     */
    public String getCoordinates(Context context, SessionApplication sessionApplication) {
        String coordinates = "";

        if (sessionApplication == null) {
            SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
            String lastLatitude = preferences.getString("lastLatitude", null);
            String lastLongitude = preferences.getString("lastLongitude", null);
            // Only a null latitude is checked here; an empty stored latitude still produces a
            // result.
            if (lastLatitude != null) coordinates = lastLatitude + "," + lastLongitude;
        } else {
            // The session path also treats an empty latitude as missing.
            if (sessionApplication.getLastLatitude() != null
                    && !sessionApplication.getLastLatitude().isEmpty()) {
                coordinates = sessionApplication.getLastLatitude() + ","
                        + sessionApplication.getLastLongitude();
            }
        }

        return coordinates;
    }

    /**
     * Returns an empty string when no database filename was stored.
     */
    public String getDbFilename(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.preferencesFileName), Context.MODE_PRIVATE);
        return preferences.getString("dbFileName", "");
    }
}
