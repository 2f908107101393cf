/*
 * Captures device logcat output into logcat.txt in the app's files directory and uploads it on a
 * later call. A static AdbLogcatMode controls this, and it is None here, so InitAdbAndUploadLog
 * does nothing. When enabled, a call uploads any existing file, then in DeleteFileAfterUpload mode
 * empties and deletes it. Finally it starts a logcat process writing into a recreated file for the
 * next call to send. The two static helpers turn a stream or file into newline-joined text.
 */
package com.solvalin.riskywars;

import android.app.Activity;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AdbLogcatUploader {
    // Use this only for specific programmer DEBUG, never in PRODUCTION!!!!!
    private static AdbLogcatMode ADB_LOG_USAGE_STRICTLY_ONLY_FOR_DEBUG_BUILDS_NEVER_PRODUCION = AdbLogcatMode.None;

    /**
     * Appends \n after every line, so \r\n becomes \n and non-empty input always ends with a
     * newline: "a\r\nb" yields "a\nb\n". It uses the default charset, and closing the reader also
     * closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append("\n");
        }
        reader.close();
        return out.toString();
    }

    public static String getStringFromFile(File f) throws IOException {
        FileInputStream fin = new FileInputStream(f);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    public void InitAdbAndUploadLog(Activity activity) {
        // This code is here for debug purpose!
        if (ADB_LOG_USAGE_STRICTLY_ONLY_FOR_DEBUG_BUILDS_NEVER_PRODUCION != AdbLogcatMode.None) {
            // Any exception from here on is caught and logged under tag VA, so callers never see a
            // failure.
            try {
                String filename = "logcat.txt";
                String folder = activity.getFilesDir().getAbsolutePath();
                File outputFile = new File(folder, filename);

                // Load previous log file and upload it
                if (outputFile.exists()) {
                    StringBuilder s = new StringBuilder();

                    // Only DeleteFileAfterUpload dumps the current buffer with logcat -d, which
                    // exits after dumping. It puts that dump and the banner before the old file's
                    // text, so the current log sits above the previous one. In the other enabled
                    // mode s holds just the file.
                    if (ADB_LOG_USAGE_STRICTLY_ONLY_FOR_DEBUG_BUILDS_NEVER_PRODUCION == AdbLogcatMode.DeleteFileAfterUpload) {
                        Process process = Runtime.getRuntime().exec("logcat -d");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            s.append(line);
                            s.append("\n");
                        }

                        s.append("\n\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        s.append("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                        s.append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n");
                        s.append("ABOVE CURRENT LOG    <---->    BELOW PREVIOUS CAPTURED LOG\n");
                        s.append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
                        s.append("\n+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                        s.append("\n!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!\n\n\n");
                    }

                    s.append(getStringFromFile(outputFile));

                    String uploadLogFileUrl =
                            "https://dev.gamestudio.example/services.php?action=upload&filename=logcat_device_" + FirebaseCrashlyticsManager.getDeviceID(activity) + ".txt&token=YOUR_UPLOAD_TOKEN";
                    String result = new UploadFile().execute(uploadLogFileUrl, s.toString()).get();

                    // Truncating before deleting means a failed delete still leaves an empty file,
                    // and createNewFile below keeps an existing file as it is.
                    if (ADB_LOG_USAGE_STRICTLY_ONLY_FOR_DEBUG_BUILDS_NEVER_PRODUCION == AdbLogcatMode.DeleteFileAfterUpload) {
                        //Delete adb log file so it is fresh always.
                        FileWriter fw = new FileWriter(outputFile);
                        fw.close();

                        if(!outputFile.delete()) {
                            Log.i("VA", "Error deleting file "+outputFile.getAbsolutePath());
                        }
                    }
                }

                // Make sure we create a new one
                outputFile.createNewFile();

                // Create log file!
                String command = "logcat ";
                // Runtime.exec splits on whitespace, so the doubled spaces are harmless. In the
                // developer mode the command becomes logcat VA:D *:S -f <path>, keeping tag VA at
                // debug and above and silencing all other tags.
                if (ADB_LOG_USAGE_STRICTLY_ONLY_FOR_DEBUG_BUILDS_NEVER_PRODUCION == AdbLogcatMode.KeepFileForDebuggingPurposeDeveloperMode) {
                    command += " VA:D *:S ";
                }
                command += "-f " + outputFile.getAbsolutePath();
                // The process is not waited on, so logcat keeps filling the file after this method
                // returns.
                Runtime.getRuntime().exec(command);
            } catch (Exception ex) {
                Log.e("VA", ex.getMessage(), ex);
            }
        }
    }
}
