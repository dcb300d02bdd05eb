/*
 * Static getters and setters keep the app's user profile, progress, HRV readings and test settings
 * in one private SharedPreferences file. Each value sits under its own key, and its getter returns
 * a fixed default when the key is absent. Every save uses commit(), which writes synchronously
 * before returning. Completed trainings and HRV measures are stored as JSON strings through Gson
 * and read back whole, so adding one item reads, changes and rewrites the full list. When test
 * mode is on, getFirstAppUsage returns DateUtils.fakeExperimentStart instead of the stored value.
 */
package com.alsara.hrvtrain.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import com.alsara.hrvtrain.model.HrvMeasure;
import com.alsara.hrvtrain.model.TrainingDone;
import com.alsara.hrvtrain.utils.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

public class PreferencesHandler {
    /**
     * Every accessor reads and writes this single preference file.
     */
    private static final String MAIN_PREF_FILE ="hrv-umh";

    public static boolean getPrivacyAccepted(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getBoolean("privacyAccepted", false);
    }

    public static void savePrivacyAccepted(Context c, boolean value) {
        getEditor(c, MAIN_PREF_FILE).putBoolean("privacyAccepted", value).commit();
    }

    public static String getUserEmail(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getString("userEmail", "");
    }

    public static void saveUserEmail(Context c, String userEmail) {
        getEditor(c, MAIN_PREF_FILE).putString("userEmail", userEmail).commit();
    }

    public static int getUserId(Context c) {
        // A -1 default means nothing was stored; birth date parts, sex, weight and initial
        // training use the same sentinel.
        return getPreferences(c, MAIN_PREF_FILE).getInt("userId", -1);
    }

    public static void saveUserId(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userId", value).commit();
    }

    public static String getUserRecoverKey(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getString("userRecoverKey", "");
    }

    public static void saveUserRecoverKey(Context c, String key) {
        getEditor(c, MAIN_PREF_FILE).putString("userRecoverKey", key).commit();
    }

    public static int getUserBirthDateYear(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("userBirthDateYear", -1);
    }

    public static void saveUserBirthDateYear(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userBirthDateYear", value).commit();
    }

    public static int getUserBirthDateMonth(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("userBirthDateMonth", -1);
    }

    public static void saveUserBirthDateMonth(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userBirthDateMonth", value).commit();
    }

    public static int getUserBirthDateDay(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("userBirthDateDay", -1);
    }

    public static void saveUserBirthDateDay(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userBirthDateDay", value).commit();
    }

    public static int getUserSex(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("userSex", -1);
    }

    public static void saveUserSex(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userSex", value).commit();
    }

    public static int getUserWeightGrams(Context c) {
        // The key is userWeight, while the method names speak of grams.
        return getPreferences(c, MAIN_PREF_FILE).getInt("userWeight", -1);
    }

    public static void saveUserWeightGrams(Context c, int value) {
        // The weight and its weightDate stamp are written through one editor and one commit, so
        // they change together.
        SharedPreferences.Editor editor = getEditor(c, MAIN_PREF_FILE);
        editor.putInt("userWeight", value);
        editor.putLong("weightDate", DateUtils.getCurrentMs(c));
        editor.commit();
    }

    public static long getLastWeightDate(Context c) {
        // Until a weight date is saved this returns Long.MIN_VALUE, which compares earlier than
        // any real timestamp.
        return getPreferences(c, MAIN_PREF_FILE).getLong("weightDate", Long.MIN_VALUE);
    }

    public static void saveLastWeightDate(Context c, long value) {
        SharedPreferences.Editor editor = getEditor(c, MAIN_PREF_FILE);
        editor.putLong("weightDate", value);
        editor.commit();
    }

    public static int getUserInitialTraining(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("userInitialTraining", -1);
    }

    public static void saveUserInitialTraining(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userInitialTraining", value).commit();
    }

    public static long getFirstAppUsage(Context c) {
        // With test mode off, the default is 0 if no first usage was saved. With test mode on, the
        // stored value is ignored.
        if (!PreferencesHandler.getTestMode(c)) {
            return getPreferences(c, MAIN_PREF_FILE).getLong("firstAppUsage", 0);
        } else
            return DateUtils.fakeExperimentStart().getTimeInMillis();
    }

    public static void saveFirstAppUsage(Context c) {
        long time = DateUtils.getCurrentMs(c);
        getEditor(c, MAIN_PREF_FILE).putLong("firstAppUsage", time).commit();
    }

    public static void updateFirstAppUsage(Context c, long value) {
        getEditor(c, MAIN_PREF_FILE).putLong("firstAppUsage", value).commit();
    }

    public static int getUserLevel(Context c) {
        // The level starts at 1, not at a -1 sentinel.
        return getPreferences(c, MAIN_PREF_FILE).getInt("userLevel", 1);
    }

    public static void saveUserLevel(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("userLevel", value).commit();
    }

    public static long getLastLevelUpgradeDate(Context c) {
        // Long.MIN_VALUE / 2 is about -4.6e18: far in the past, yet a current millisecond time
        // minus it stays below Long.MAX_VALUE, so the subtraction does not overflow.
        return getPreferences(c, MAIN_PREF_FILE).getLong("lastUpgradeDate", Long.MIN_VALUE / 2);
    }

    public static void saveLastLevelUpgradeDate(Context c, long value) {
        getEditor(c, MAIN_PREF_FILE).putLong("lastUpgradeDate", value).commit();
    }

    public static ArrayList<TrainingDone> getTrainingsDone(Context c) {
        String j = getPreferences(c, MAIN_PREF_FILE).getString("trainingsDone", "[]");
        Gson gson = new Gson();
        // The TypeToken lets Gson rebuild an ArrayList of TrainingDone; the "[]" default gives an
        // empty list.
        return gson.fromJson(j, new TypeToken<ArrayList<TrainingDone>>(){}.getType());
    }

    public static void saveTrainingsDone(Context c, ArrayList<TrainingDone> list) {
        Gson gson = new Gson();
        String j = gson.toJson(list);
        getEditor(c, MAIN_PREF_FILE).putString("trainingsDone", j).commit();
    }

    public static void addTrainingDone(Context c, TrainingDone value) {
        // The whole stored list is read, appended to and saved back as one JSON string.
        ArrayList<TrainingDone> list = getTrainingsDone(c);
        list.add(value);
        saveTrainingsDone(c, list);
    }

    public static int getStdRangeOption(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("stdRangeOption", 0);
    }

    public static void saveStdRangeOption(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("stdRangeOption", value).commit();
    }

    public static boolean getTestMode(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getBoolean("testMode", false);
    }

    public static void saveTestMode(Context c, boolean value) {
        getEditor(c, MAIN_PREF_FILE).putBoolean("testMode", value).commit();
    }

    public static long getFakeDateMs(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getLong("fakeDateMs", -1);
    }

    public static void saveFakeDateMs(Context c, long value) {
        getEditor(c, MAIN_PREF_FILE).putLong("fakeDateMs", value).commit();
    }

    public static String getPolarDeviceId(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getString("polarDeviceID", "");
    }

    public static void savePolarDeviceId(Context c, String deviceId) {
        getEditor(c, MAIN_PREF_FILE).putString("polarDeviceID", deviceId).commit();
    }

    // Returns the stored HRV value only if it was recorded earlier on the current day.
    public static int getTodayHrvValue(Context c) {
        // A reading counts as today's only if hrvDate is not in the future and lies less than the
        // time elapsed since midnight before now. At 10:30:15 that is 37815 s, or 37,815,000 ms. A
        // reading at 08:00 is 9,015,000 ms back and is returned, while one from 23:00 yesterday is
        // 41,415,000 ms back and gives -1.
        Calendar cwd = Calendar.getInstance();
        cwd.setTimeInMillis(DateUtils.getCurrentMs(c));
        // Milliseconds are dropped, so during the first second after midnight the window is 0 and
        // every reading gives -1.
        int secondsOfCurrentDay = cwd.get(Calendar.SECOND)
                + cwd.get(Calendar.MINUTE) * 60
                + cwd.get(Calendar.HOUR_OF_DAY) * 3600;
        long hrvDateMs = getPreferences(c, MAIN_PREF_FILE).getLong("hrvDate", 0);
        if ((cwd.getTimeInMillis() < hrvDateMs)
                || ((cwd.getTimeInMillis() - hrvDateMs) >= (secondsOfCurrentDay * 1000)))
            return -1;
        return getPreferences(c, MAIN_PREF_FILE).getInt("hrvMilliseconds", -1);
    }

    public static void saveTodayHrvValue(Context c, int value) {
        SharedPreferences.Editor editor = getEditor(c, MAIN_PREF_FILE);
        editor.putInt("hrvMilliseconds", value);
        // hrvDate is the stamp that getTodayHrvValue compares against the current time.
        editor.putLong("hrvDate", DateUtils.getCurrentMs(c));
        editor.commit();
    }

    public static void updateTodayHrvValue(Context c, int value, long timestamp) {
        SharedPreferences.Editor editor = getEditor(c, MAIN_PREF_FILE);
        editor.putInt("hrvMilliseconds", value);
        // The caller sets the timestamp here; one from an earlier day makes getTodayHrvValue
        // return -1.
        editor.putLong("hrvDate", timestamp);
        editor.commit();
    }

    public static void removeTodayHrv(Context c) {
        SharedPreferences.Editor editor = getEditor(c, MAIN_PREF_FILE);
        // Clearing writes the same values the getters use as defaults: -1 for the value and 0 for
        // the date.
        editor.putInt("hrvMilliseconds", -1);
        editor.putLong("hrvDate", 0);
        editor.commit();
    }

    public static ArrayList<HrvMeasure> getHrvValueList(Context c) {
        String j = getPreferences(c, MAIN_PREF_FILE).getString("hrvValueList", "[]");
        Gson gson = new Gson();
        return gson.fromJson(j, new TypeToken<ArrayList<HrvMeasure>>(){}.getType());
    }

    public static void saveHrvValueList(Context c, ArrayList<HrvMeasure> list) {
        Gson gson = new Gson();
        String j = gson.toJson(list);
        getEditor(c, MAIN_PREF_FILE).putString("hrvValueList", j).commit();
    }

    public static void addHrvValueToList(Context c, HrvMeasure value) {
        ArrayList<HrvMeasure> list = getHrvValueList(c);
        // filterAndAdd builds a new list, and that list replaces the stored one.
        list = filterAndAdd(list, value);
        Gson gson = new Gson();
        String j = gson.toJson(list);
        getEditor(c, MAIN_PREF_FILE).putString("hrvValueList", j).commit();
    }

    // Keeps measures from other days within the last 36 days, then appends the new one.
    private static ArrayList<HrvMeasure> filterAndAdd(ArrayList<HrvMeasure> list, HrvMeasure value) {
        ArrayList<HrvMeasure> returnList = new ArrayList<>();
        // With a new measure on day 100, entries from day 100 are dropped, day 65 is kept
        // (difference 35), and day 64 is dropped (difference 36). Days above 100 give a negative
        // difference and are kept.
        int currentDay = value.getDay();
        for (HrvMeasure val: list)
            if ((val.getDay() != currentDay) && (currentDay - val.getDay()) < 36)
                returnList.add(val);
        // The new measure is always last, after the kept older ones.
        returnList.add(value);
        return returnList;
    }

    public static int getExperimentTimeSeconds(Context c) {
        // The experiment time defaults to 60 seconds and the image percentage to 75.
        return getPreferences(c, MAIN_PREF_FILE).getInt("experimentTimeSeconds", 60);
    }

    public static void saveExperimentTimeSeconds(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("experimentTimeSeconds", value).commit();
    }

    public static int getImagePercentage(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getInt("imagePercentage", 75);
    }

    public static void saveImagePercentage(Context c, int value) {
        getEditor(c, MAIN_PREF_FILE).putInt("imagePercentage", value).commit();
    }

    public static long getLastRestoreMs(Context c) {
        return getPreferences(c, MAIN_PREF_FILE).getLong("lastRestoreMs", -1);
    }

    public static void saveLastRestoreMs(Context c) {
        // This stamp uses the device clock directly, not DateUtils.getCurrentMs as the other
        // timestamps in this class do.
        long current = Calendar.getInstance().getTimeInMillis();
        getEditor(c, MAIN_PREF_FILE).putLong("lastRestoreMs", current).commit();
    }

    /**
     * Each call returns a fresh Editor. To save several keys together, put them through one
     * editor, as the weight and HRV saves do.
     */
    public static SharedPreferences.Editor getEditor(Context c, String file) {
        return c.getSharedPreferences(file, Context.MODE_PRIVATE).edit();
    }

    public static SharedPreferences getPreferences(Context c, String file) {
        return c.getSharedPreferences(file, Context.MODE_PRIVATE);
    }
}
