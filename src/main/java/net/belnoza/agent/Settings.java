/*
 * Stores two boolean preferences, autostart and activity display, as one-character files in the
 * app's private files directory. Every setter goes through saveFlagToSafeFile, which writes the
 * value to a primary file and then to a copy with the backup suffix. Every getter goes through
 * loadFlagFromSafeFile, which falls back to that copy when the primary cannot be read, and returns
 * true when neither can. The Context given to the constructor supplies the directory, so it must
 * be non-null before any read or write.
 */
package net.belnoza.agent;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Settings {

    private static final String TAG = "BelnozaQTSettings";

    /**
     * Primary file names. The backup of each is the same name plus backUpSuffix, e.g.
     * "autostartSettings.bin.bkp".
     */
    private static final String activitySettings = "activitySettings.bin";
    private static final String autostartSettings = "autostartSettings.bin";

    private static final String backUpSuffix = ".bkp";

    Context context = null;

    private static final String fileName = "activitySettings.bin";

    public Settings(Context context) {
        this.context = context;
    }

    public void setAutostart(boolean isOn) {
        Log.d(TAG, "Set autostart to " + isOn);
        saveFlagToSafeFile(autostartSettings, isOn);
    }

    public void setShowActivity(boolean isShow) {
        Log.d(TAG, "Set show activity to " + isShow);
        saveFlagToSafeFile(activitySettings, isShow);
    }

    public boolean autostart() {
        boolean flag = loadFlagFromSafeFile(autostartSettings);
        Log.d(TAG, "Autostart: " + flag);
        return flag;
    }

    public boolean showActivity() {
        boolean flag = loadFlagFromSafeFile(activitySettings);
        Log.d(TAG, "Show activity: " + flag);
        return flag;
    }

    /**
     * Returns true only when the first line is exactly "1"; any other content gives false. A
     * missing file is turned into an IOException after the reader is closed. So is an empty one,
     * where readLine yields null and the equals call throws.
     */
    private boolean loadFlagFromFile(String fileName) throws IOException {
        String path = context.getFilesDir() + "/" + fileName;
        Log.d(TAG, "Read from file " + path);
        BufferedReader in = null;
        boolean res = false;
        boolean success = true;
        try {
            try {
                in = new BufferedReader(new FileReader(path));
                res = in.readLine().equals("1");
            } catch (Exception ex) {
                Log.e(TAG, "Can't read file");
                ex.printStackTrace();
                success = false;
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (success) {
            return res;
        } else {
            throw new IOException();
        }
    }

    /**
     * Tries three sources in order: primary file, then backup, then the default true. E.g. a
     * missing primary and a backup holding "0" give false; both missing give true.
     */
    private boolean loadFlagFromSafeFile(String fileName) {
        boolean res = false;
        boolean success = true;
        try {
            res = loadFlagFromFile(fileName);
        } catch (Exception ex) {
            Log.i(TAG, "Try load from backup");
            success = false;
        }
        if (!success) {
            try {
                res = loadFlagFromFile(fileName + backUpSuffix);
            } catch (Exception ex) {
                res = true;
                Log.e(TAG, "Load from backup failed. Return default value (" + res + ")");
            }
        }
        return res;
    }

    /**
     * Overwrites the file with a single "1" or "0" and no newline. Write failures are only logged,
     * so callers cannot tell whether the value was stored.
     */
    private void saveFlagToFile(String fileName, boolean flag) {
        String path = context.getFilesDir() + "/" + fileName;
        Log.d(TAG, "Save to file " + path);
        BufferedWriter out = null;
        try {
            try {
                out = new BufferedWriter(new FileWriter(path));
                if (flag) {
                    out.write("1");
                } else {
                    out.write("0");
                }
            } catch (Exception ex) {
                Log.e(TAG, "Can't write to file " + path);
                ex.printStackTrace();
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The primary is written first and the backup second, so a later read that fails on the
     * primary still finds the same value in the backup.
     */
    private void saveFlagToSafeFile(String fileName, boolean flag) {
        saveFlagToFile(fileName, flag);
        saveFlagToFile(fileName + backUpSuffix, flag);
    }
}
