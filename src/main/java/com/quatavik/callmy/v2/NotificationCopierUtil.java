package com.quatavik.callmy.v2;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Copies bundled raw sounds into the app's external media Notifications folder. All work runs on
 * one shared background thread, and callers get no result; the outcome is only logged.
 */
public class NotificationCopierUtil {

    private static final String TAG = "NotificationCopierUtil";
    /**
     * With a single thread, two requests for the same file run one after the other, so the second
     * sees the file the first wrote and skips the copy.
     */
    private static final ExecutorService fileExecutor = Executors.newSingleThreadExecutor(); // Single thread for sequential operations

    /**
     * Checks if the specified notification sound exists in the app-specific media directory.
     * If not, copies it from the raw resources to that directory.
     * This operation is performed on a background thread.
     *
     * @param context      Context.
     * @param soundResId   The resource ID of the sound.
     * @param soundFileName The desired filename for the copied sound.
     */
    public static void copyNotificationSoundIfNeeded(Context context, int soundResId, String soundFileName) {
        // Returns at once. The lookup, the existence check and the copy all happen later on
        // fileExecutor.
        fileExecutor.execute(() -> {
            File mediaDir = getAppSpecificNotificationsMediaDir(context.getApplicationContext());
            if (mediaDir == null) {
                Log.e(TAG, "Could not get app-specific media directory for notification sound.");
                return;
            }

            File soundFile = new File(mediaDir, soundFileName);
            // Only existence is checked, so a file already present under this name is kept even if
            // its content differs from the resource.
            if (!soundFile.exists()) {
                Log.d(TAG, "Notification sound " + soundFileName + " does not exist. Attempting to copy.");
                boolean copied = copyRawResourceToFile(context.getApplicationContext(), soundResId, soundFile);
                if (copied) {
                    Log.d(TAG, "Successfully copied notification sound: " + soundFile.getAbsolutePath());
                } else {
                    Log.e(TAG, "Failed to copy notification sound: " + soundFileName);
                }
            } else {
                Log.d(TAG, "Notification sound " + soundFileName + " already exists. No copy needed.");
            }
        });
    }

    /**
     * Gets the app-specific directory for storing notification sounds.
     * Creates the directory if it doesn't exist.
     *
     * @param context Context.
     * @return The {@link File} object for the media directory, or null if it cannot be accessed/created.
     */
    private static File getAppSpecificNotificationsMediaDir(Context context) {
        // Index 0 is the primary volume. Entries can be null when a volume is unavailable, so a
        // null first entry is treated as no directory.
        File[] externalMediaDirs = context.getExternalMediaDirs();
        if (externalMediaDirs != null && externalMediaDirs.length > 0 && externalMediaDirs[0] != null) {
            // Use the first, typically primary, shared/external storage
            File primaryExternalMediaDir = externalMediaDirs[0];
            File notificationsSubDir = new File(primaryExternalMediaDir, Environment.DIRECTORY_NOTIFICATIONS);
            if (!notificationsSubDir.exists()) {
                if (!notificationsSubDir.mkdirs()) {
                    Log.e(TAG, "Failed to create Notifications directory: " + notificationsSubDir.getAbsolutePath());
                    return null;
                }
            }
            return notificationsSubDir;
        }
        Log.e(TAG, "Could not access external media directories.");
        return null;
    }

    /**
     * Copies a file from raw resources to a destination file.
     *
     * @param context       Context.
     * @param rawResId      The resource ID of the raw file.
     * @param destinationFile The file to copy to.
     * @return True if copy was successful, false otherwise.
     */
    private static boolean copyRawResourceToFile(Context context, int rawResId, File destinationFile) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // Ensure parent directory exists for the destination file
            File parentDir = destinationFile.getParentFile();
            // The directory is normally created by getAppSpecificNotificationsMediaDir already.
            // This keeps the method usable for any destination.
            if (parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    Log.e(TAG, "Failed to create parent directory for copy: " + parentDir.getAbsolutePath());
                    return false;
                }
            }

            inputStream = context.getResources().openRawResource(rawResId);
            outputStream = new FileOutputStream(destinationFile);

            byte[] buffer = new byte[4096]; // 4KB buffer
            int length;
            // read returns -1 at end of stream, which ends the loop. Only the first length bytes
            // of the buffer are valid on each pass.
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
            return true;
        } catch (IOException | Resources.NotFoundException e) {
            Log.e(TAG, "Error copying raw resource to " + destinationFile.getAbsolutePath(), e);
            // Attempt to delete partially copied file on failure
            if (destinationFile.exists()) {
                destinationFile.delete();
            }
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // Ignore close error
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    // Ignore close error
                }
            }
        }
    }
}
