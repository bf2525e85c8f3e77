/*
 * Writes a string to a .txt file in a subfolder of the app's internal storage, and wraps such a
 * file in a share intent that the receiving app can read. The file returned by createTextFile can
 * be passed to createShareIntent. A null return means either the folder could not be created or
 * the write failed.
 */
package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class FileHelper {

    private static final String TAG = "FileHelper";
    /**
     * Must match the authority under which the FileProvider is declared, or getUriForFile throws.
     */
    public static final String FILE_PROVIDER_AUTHORITY = "com.quatavik.callmy.v2.fileprovider";

    public static File createTextFile(Context context, String fileName, String content) {
        File myDirectory = new File(context.getFilesDir(), "my_files2");

        if (!myDirectory.exists()) {
            if (!myDirectory.mkdirs()) {
                Log.e(TAG, "Error creating directory: " + myDirectory.getAbsolutePath());
                return null;
            }
        }

        // ".txt" is appended to the given name, and any existing file with that name is
        // overwritten.
        File textFile = new File(myDirectory, fileName + ".txt");

        // The writer is closed on failure too.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(textFile))) {
            outputStreamWriter.write(content);

            return textFile;
        } catch (IOException e) {
            Log.e(TAG, "Error creating text file: " + e.getMessage());
            return null;
        }
    }

    public static Intent createShareIntent(Context context, File file) {
        Uri fileUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        // Lets the receiving app read the content URI without holding a storage permission.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return shareIntent;
    }
}
