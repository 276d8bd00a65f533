/*
 * Pulls two values from a line-based config file at the given path: the seventh line becomes PIN
 * and the eleventh becomes KEY, while the lines in between are only logged.
 */
package net.belnoza.agent;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class StateOfService {
    String TAG = "BelnozaQTStateOfService";
    String PIN = "";
    String KEY = "";
    public boolean  readConfig(String pathState){
        BufferedReader reader = null;
        try {
            File config = new File(pathState);
            reader = new BufferedReader(new FileReader(config));
            for( int i = 0; i < 6; i++){
                Log.d(TAG, "Read: \"" + reader.readLine() + "\"");
            }
            PIN = reader.readLine();
            Log.d(TAG, "PIN read");

            for( int i = 0; i < 3; i++){
                Log.d(TAG, "Read: \"" + reader.readLine() + "\"");
            }
            KEY = reader.readLine();
            Log.d(TAG, "KEY read");

        } catch (Exception ex) {
            Log.e(TAG, "Failed to read config file");
            // Open or read errors give false. A file that is merely too short leaves null in PIN
            // or KEY and still returns true.
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed to close config file");
                }
            }
        }
        return true;
    }

}
