/*
 * Keeps the driver app's state across restarts in three places: flags, ids and times in the
 * private SharedPreferences file "koiPreference", the logged-in driver and current trip as
 * Java-serialized private files, and per-journey location and tollgate text in files named with an
 * id prefix, each also copied under ZalviVikPath. Every preference write uses commit, so the value
 * is on disk before the method returns. saveTrip links the trip file to the journey files through
 * the stored journey id: it records the id of each trip it saves and, for a null trip, deletes
 * that id's files and resets it to 0. I/O failures are logged or printed, not thrown.
 */
package com.zalvivik.dubai.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvivik.dubai.application.KoiApplication;
import com.zalvivik.dubai.models.ZalviVik;
import com.zalvivik.dubai.models.KoiTrip;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStreamWriter;
import java.io.StreamCorruptedException;
import java.util.Date;

public class KoiPersistenceStoreUtil {

    private static final String KOI_PREFERENCE_KEY = "koiPreference";
    private static final String IS_ONLINE_KEY = "isOnline";
    private static final String HAS_LOGGED_IN_KEY = "loggedIn";
    private static final String JOURNEY_ID_KEY = "journeyId";
    private static final String TIME_DIFFERENCE_KEY = "time_diff_in_server";
    private static final String VERSION_NAME_KEY = "version_name";

    private static final String FILE_NAME_USER = "user_file";
    private static final String FILE_NAME_TRIP = "trip_file";
    /**
     * Files are named with an id prefix, so id 42 gives "42_locations_file.txt" and
     * "42_tollgates_file.txt".
     */
    private static final String FILE_NAME_LOCATIONS = "locations_file.txt";

    private static final String FILE_NAME_TOLLGATES = "tollgates_file.txt";

    /**
     * The trip start is kept as a string of epoch milliseconds, not as a long.
     */
    private static final String TRIP_STARTED_TIME = "tripStartedTime";

    private static final String OFFLINE_MODE_KEY = "offline_mode_key";
    private static final String MANUALLY_OFFLINE_KEY = "manually_offline_key";
    private static final String UPDATE_OFFLINE_NOTIFICATION_KEY = "update_offline_notification_key";

    /**
     * Every accessor here reads and writes this one private preferences file through the
     * application context.
     */
    private static SharedPreferences getSharedPreferences() {
        return KoiApplication.applicationContext.getSharedPreferences(
                KOI_PREFERENCE_KEY, Context.MODE_PRIVATE);
    }

    public static void setUserLoggedIn(boolean hasLoggedIn) {

        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(HAS_LOGGED_IN_KEY, hasLoggedIn);
        editor.commit();
    }

    /**
     * Stores the driver with Java serialization, so ZalviVik and its fields must stay
     * serializable and compatible with files already saved. The in-memory logged-in driver is
     * updated even when the write fails.
     */
    public static void saveDriver(ZalviVik driver) {
        try {

            // MODE_PRIVATE replaces any earlier user_file, so only the latest driver is kept.
            FileOutputStream fos = KoiApplication.applicationContext.openFileOutput(
                    FILE_NAME_USER, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(driver);
            os.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        KoiApplication.setLoggedInDriver(driver);
    }

    /**
     * Returns the driver saveDriver stored, or null when the file is absent or cannot be
     * deserialized; each failure is only printed.
     */
    public static ZalviVik getSavedDriver() {
        ZalviVik zalviVik = null;
        try {
            FileInputStream fis = KoiApplication.applicationContext.openFileInput(
                    FILE_NAME_USER);
            ObjectInputStream is = new ObjectInputStream(fis);
            zalviVik = (ZalviVik) is.readObject();
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return zalviVik;
    }

    /**
     * Stores the trip (null too) for getSavedTrip, with Java serialization like saveDriver.
     * A trip with status other than 6 has its journey's locations and tollgates files deleted, so
     * only status 6 keeps the recorded path. A null trip clears the current journey's files and
     * resets the id to 0. A trip without a journey, or with journey id 0, changes no file beyond
     * the trip's own.
     */
    public static void saveTrip(KoiTrip trip) {
        try {
            FileOutputStream fos = KoiApplication.applicationContext.openFileOutput(
                    FILE_NAME_TRIP, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(trip);
            os.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only a journey id other than 0 updates the stored id; the placeholder journey from
        // KoiParseUtil carries the request's id, so it qualifies whenever that id is nonzero.
        if (trip != null && trip.getJourneyData() != null && trip.getJourneyData().getId() != 0) {

            if (trip.getStatus() != KoiTrip.TRIP_STATUS_STARTED) {
                deleteLocations(trip.getJourneyData().getId());
                deleteTollGates(trip.getJourneyData().getId());
            }
            // The id is stored even when its files were just deleted, so a later saveTrip(null)
            // cleans up under this id.
            saveCurrentJourneyId(trip.getJourneyData().getId());
        }

        // Files are deleted before the id is reset, since getCurrentJourneyId supplies their
        // names; with no id ever saved it returns -1, so the deletes target "-1_" names and remove
        // nothing unless such files exist.
        if (trip == null) {
            deleteLocations(getCurrentJourneyId());
            deleteTollGates(getCurrentJourneyId());
            saveCurrentJourneyId(0);

        }
    }

    /**
     * Same recovery as getSavedDriver: null when the file is missing or unreadable, and also when
     * null was the trip saved.
     */
    public static KoiTrip getSavedTrip() {
        KoiTrip trip = null;
        try {
            FileInputStream fis = KoiApplication.applicationContext.openFileInput(
                    FILE_NAME_TRIP);
            ObjectInputStream is = new ObjectInputStream(fis);
            trip = (KoiTrip) is.readObject();
            is.close();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return trip;
    }

    /**
     * Reads false until setUserLoggedIn has run.
     */
    public static boolean hasLoggedIn() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(HAS_LOGGED_IN_KEY, false);
    }

    public static void setOnline(boolean goOnline) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(IS_ONLINE_KEY, goOnline);
        editor.commit();
    }

    /**
     * Reads false by default, so a fresh install starts offline.
     */
    public static boolean isOnline() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(IS_ONLINE_KEY, false);
    }

    public static void saveCurrentJourneyId(int journeyId) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(JOURNEY_ID_KEY, journeyId);
        editor.commit();
    }

    /**
     * The two empty values differ: -1 means no id was ever saved, 0 means saveTrip(null) cleared
     * it.
     */
    public static int getCurrentJourneyId() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getInt(JOURNEY_ID_KEY, -1);
    }

    /**
     * The value is stored as given; nothing here converts units, and the read default is 0.
     */
    public static void saveTimeDifference(long diffInSeconds) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(TIME_DIFFERENCE_KEY, diffInSeconds);
        editor.commit();
    }

    public static long getTimeDifference() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getLong(TIME_DIFFERENCE_KEY, 0);
    }

    public static void saveVersionName(String versionName) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(VERSION_NAME_KEY, versionName);
        editor.commit();
    }

    /**
     * Null until saveVersionName has stored a value.
     */
    public static String getVersionName() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getString(VERSION_NAME_KEY, null);
    }

    /**
     * Replaces the whole "<id>_locations_file.txt" with the string, and null is written as "",
     * which empties the file; saveTrip's cleanup deletes by journey id, so it reaches only files
     * written under that id.
     */
    public static void writeLocations(String locations, int requestId) {
        if (locations == null) {
            locations = "";
        }
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(KoiApplication.applicationContext.openFileOutput(requestId + "_" + FILE_NAME_LOCATIONS, Context.MODE_PRIVATE));
            outputStreamWriter.write(locations);
            outputStreamWriter.close();
            // The copy in ZalviVikPath is shared with writeTollgates, so it holds whichever of
            // the two was written last.
            writeToFile("zalviVikLocationPath", locations);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * A null date stores null, which SharedPreferences treats as removing the key, so
     * getTripStartedTime then falls back to the current time.
     */
    public static void saveTripStartedTime(Date date) {
        String dateStr = null;
        if (date != null) {
            dateStr = Long.toString(date.getTime());
        }
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(TRIP_STARTED_TIME, dateStr);
        editor.commit();
    }

    public static long getTripStartedTime() {
        SharedPreferences sharedPref = getSharedPreferences();
        String timeInMillis = sharedPref.getString(TRIP_STARTED_TIME, null);
        // Example: a stored "12345" returns 12345; a missing or blank value returns now, so an
        // elapsed time measured from it starts at about 0.
        return (timeInMillis == null || timeInMillis.trim().length() <= 0) ? new Date().getTime() : Long.parseLong(timeInMillis);
    }

    /**
     * Creates "ZalviVikPath" under the files directory if needed and overwrites "<fileName>.txt"
     * with body in the default charset.
     */
    public static void writeToFile(String fileName, String body) {
        try {
            File dir = new File(KoiApplication.applicationContext.getFilesDir(), "ZalviVikPath");
            // The result of mkdirs is not checked; if the directory cannot be made, the failure
            // shows up as an IOException below and is only printed.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File myFile = new File(dir, fileName + ".txt");
            if (!myFile.exists()) {
                myFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(myFile);
            fos.write(body.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the file's lines joined with no separator, since readLine drops line endings, so
     * "a\nb" reads back as "ab"; a missing file is logged and gives "".
     */
    public static String readLocations(int requestId) {
        String locationsString = "";

        try {
            InputStream inputStream = KoiApplication.applicationContext.openFileInput(requestId + "_" + FILE_NAME_LOCATIONS);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                locationsString = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return locationsString;
    }

    /**
     * deleteFile returns false for an absent file rather than throwing, so a journey with no saved
     * path is simply skipped.
     */
    private static void deleteLocations(int journeyId) {
        try {
            // the file lives in the app's private files directory
            KoiApplication.applicationContext.deleteFile(journeyId + "_" + FILE_NAME_LOCATIONS);
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * Same contract as writeLocations for "<id>_tollgates_file.txt": null becomes "", the file is
     * replaced whole, and the ZalviVikPath copy is overwritten as well.
     */
    public static void writeTollgates(String tollgates, int requestId) {
        if (tollgates == null) {
            tollgates = "";
        }
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(KoiApplication.applicationContext.openFileOutput(requestId + "_" + FILE_NAME_TOLLGATES, Context.MODE_PRIVATE));
            outputStreamWriter.write(tollgates);
            outputStreamWriter.close();
            writeToFile("zalviVikLocationPath", tollgates);
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Reads like readLocations: lines joined without separators, and "" when the file is absent or
     * unreadable.
     */
    public static String readTollgates(int requestId) {
        String tollGateString = "";
        try {
            InputStream inputStream = KoiApplication.applicationContext.openFileInput(requestId + "_" + FILE_NAME_TOLLGATES);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                tollGateString = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return tollGateString;
    }

    private static void deleteTollGates(int journeyId) {
        try {
            // the file lives in the app's private files directory
            KoiApplication.applicationContext.deleteFile(journeyId + "_" + FILE_NAME_TOLLGATES);
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    /**
     * The automatic and manual offline flags are separate keys; setting one never clears the
     * other, and both read false until written.
     */
    public static void setDriverOfflineAutomatically(boolean automaticallyGoneOffline) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(OFFLINE_MODE_KEY, automaticallyGoneOffline);
        editor.commit();
    }

    public static boolean hasDriverGoneOfflineAutomatically() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(OFFLINE_MODE_KEY, false);
    }

    public static void setDriverOfflineManually(boolean manually) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(MANUALLY_OFFLINE_KEY, manually);
        editor.commit();
    }

    public static boolean hasDriverGoneOfflineManually() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(MANUALLY_OFFLINE_KEY, false);
    }

    public static void setUpdateOfflineNotification(boolean update) {
        SharedPreferences sharedPref = getSharedPreferences();
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(UPDATE_OFFLINE_NOTIFICATION_KEY, update);
        editor.commit();
    }

    /**
     * An independent flag that reads false until setUpdateOfflineNotification stores true.
     */
    public static boolean needToUpdateOfflineNotification() {
        SharedPreferences sharedPref = getSharedPreferences();
        return sharedPref.getBoolean(UPDATE_OFFLINE_NOTIFICATION_KEY, false);
    }
}
