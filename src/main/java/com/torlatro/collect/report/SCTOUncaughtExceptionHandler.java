/*
 * Writes error reports into an errors file in the export folder and serves as a handler for
 * uncaught exceptions. Both appendToErrorsTxt variants build one text block and append it as UTF-8
 * to the same file. Each block holds a timestamped header, device and build details from
 * addInformation, then either a stack trace or a caller's list of lines, and finally an end
 * marker. The uncaught handler writes a report marked fatal and then passes the crash on to the
 * default handler that existed when it was constructed. Non-fatal throwables are also recorded
 * with Firebase Crashlytics, and failures while building or writing a report are printed and
 * swallowed.
 */
package com.torlatro.collect.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.torlatro.collect.android.R;
import com.torlatro.collect.android.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class SCTOUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String ERRORS_FILENAME = "errors.txt";

    /**
     * Captured at construction, so it is whatever default handler was installed at that moment;
     * every uncaught exception is passed on to it after the report is written.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context context;

    public SCTOUncaughtExceptionHandler(Context c) {
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        context = c;
    }

    @SuppressLint("DeprecatedMethod")
    private static StatFs getStatFs() {
        File path = Environment.getDataDirectory();
        return  new StatFs(path.getPath());
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DeprecatedMethod")
    private static long getAvailableInternalMemorySize(StatFs stat) {
        // Block count times block size in long arithmetic; for example, 1,000,000 blocks of 4096
        // bytes give 4,096,000,000 bytes, more than an int can hold.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return availableBlocks * blockSize;
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DeprecatedMethod")
    private static long getTotalInternalMemorySize(StatFs stat) {
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        return totalBlocks * blockSize;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The report is written before delegating, since the default handler on Android normally
        // ends the process; passing true marks it fatal and keeps it out of Crashlytics here.
        appendToErrorsTxt(e, context, true);

        defaultUEH.uncaughtException(t, e);

    }

    /**
     * For caught errors: writes a non-fatal report, which is also recorded with Crashlytics.
     */
    public static void appendToErrorsTxt(final Throwable error, final Context context) {
        appendToErrorsTxt(error, context, false);
    }

    public static void appendToErrorsTxt(final Throwable error, final Context context,
                                         final boolean isFatalError) {
        // Print to Logcat
        error.printStackTrace();

        // Fatal errors are not recorded here; they go only to the file and then to the previous
        // default handler.
        if (!isFatalError) {
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        try {
            StringBuilder builder = new StringBuilder();

            Date date = new Date();
            builder.append("\nError Report collected on : ").append(date.toString());
            builder.append('\n').append('\n');
            // The banner appears only in fatal reports, so crashes can be told apart from caught
            // errors in the file.
            if (isFatalError) {
                builder.append('\n').append("************ !!! THIS IS A FATAL ERROR THAT CAUSED AN APPLICATION CRASH !!! *************").append('\n');
            }

            builder.append("Information :").append('\n');
            addInformation(builder, context);

            builder.append('\n').append('\n');
            builder.append("Stack:\n");
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            error.printStackTrace(printWriter);

            String stacktrace = result.toString();

            builder.append(stacktrace);
            printWriter.close();
            builder.append('\n');
            builder.append("**** End of current Report ***");

            // Append the report to the file.
            FileOutputStream trace = new FileOutputStream(
                    getErrorsFile(context), true);
            // The stream was opened with append set to true, so each report is added at the end
            // and earlier ones are kept; the finally block closes it even if the write fails.
            try {
                trace.write(builder.toString().getBytes("UTF-8"));
                trace.flush();
            } finally {
                trace.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void appendToErrorsTxt(final List<String> errors, final Context context) {
        // A null or empty list writes nothing at all, not even the information header.
        if (errors != null && !errors.isEmpty()) {
            try {

                StringBuilder builder = new StringBuilder();

                Date date = new Date();
                builder.append("\nCustom report collected on : ").append(date.toString());
                builder.append('\n').append('\n');

                builder.append("Information :").append('\n');
                addInformation(builder, context);

                builder.append('\n').append('\n');
                builder.append("Report:\n");

                // Lines are joined with newlines, so the list ["a", "b"] becomes "a\nb" under the
                // "Report:" heading.
                String customReport = StringUtils.join(errors, "\n");

                builder.append(customReport);
                builder.append('\n');
                builder.append("**** End of current Report ***");

                // Append the report to the file.
                FileOutputStream trace = new FileOutputStream(
                        getErrorsFile(context), true);
                try {
                    trace.write(builder.toString().getBytes("UTF-8"));
                    trace.flush();
                } finally {
                    trace.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static File getErrorsFile(final Context context) {
        // The file sits directly in the export folder that StorageManager gives for this context,
        // and both writers in this class use this same path.
        File odkExportFolder = StorageManager.getInstance().getExportFolder(context);
        return new File(odkExportFolder, ERRORS_FILENAME);
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("DeprecatedMethod")
    private static void addInformation(StringBuilder message, Context context) {
        message.append("Locale: ").append(Locale.getDefault()).append('\n');

        message.append("Version: ").append("2.81.4").append('\n');

        String build = context.getString(R.string.build_id);
        message.append("Build: ").append(build).append('\n');
        message.append("Package: ").append(context.getApplicationContext().getPackageName()).append('\n');

        // Device
        message.append("Phone Model: ").append(Build.MODEL).append('\n');
        message.append("Android Version: ").append(Build.VERSION.RELEASE).append('\n');
        message.append("Board: ").append(Build.BOARD).append('\n');
        message.append("Brand: ").append(Build.BRAND).append('\n');
        message.append("Device: ").append(Build.DEVICE).append('\n');
        message.append("Host: ").append(Build.HOST).append('\n');
        message.append("ID: ").append(Build.ID).append('\n');
        message.append("Model: ").append(Build.MODEL).append('\n');
        message.append("Product: ").append(Build.PRODUCT).append('\n');
        message.append("Type: ").append(Build.TYPE).append('\n');

        // One StatFs snapshot serves both figures, so total and available space come from the same
        // reading.
        StatFs stat = getStatFs();
        message.append("Total Internal memory: ").append(getTotalInternalMemorySize(stat)).append('\n');
        message.append("Available Internal memory: ").append(getAvailableInternalMemorySize(stat)).append('\n');
    }
}
