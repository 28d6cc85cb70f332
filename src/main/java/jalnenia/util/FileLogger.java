package jalnenia.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to a log file in the app's storage, to be sent as a debug log. The
 * first call with a context fixes the file; calls without one append to it once it is known.
 */
public final class FileLogger {

    private static final String LOG_FILE_NAME = "debug.log";
    private static File sLogFile = null;

    private FileLogger() {
    }

    public static synchronized void log(Context context, String message) {
        if (sLogFile == null && context != null) {
            File dir = context.getApplicationContext().getExternalFilesDir(null);
            sLogFile = new File(dir != null ? dir : context.getApplicationContext().getFilesDir(), LOG_FILE_NAME);
        }
        if (sLogFile == null) {
            return;
        }

        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(sLogFile, true)) {
            writer.write(time + " " + message + "\n");
        } catch (IOException e) {
            Log.w(FileLogger.class.getSimpleName(), "Failed to write the log file: " + e);
        }
    }

    /**
     * The log file, or null before the first log call with a context.
     */
    public static File logFile() {
        return sLogFile;
    }
}
