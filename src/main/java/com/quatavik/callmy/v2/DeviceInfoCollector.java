/*
 * Gathers diagnostic data about the device and the app. It produces a multi-line summary of build,
 * screen and locale values, a list of each requested permission with its grant state, and a list
 * of notification channel snapshots. The three static methods are independent: each reads only
 * from the given context and builds a fresh result, with no shared state between them.
 */
package com.quatavik.callmy.v2;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DeviceInfoCollector {

    /**
     * Each line has the form "Label: value" and ends in a newline, for example "Screen Width:
     * 1080px". Screen values are read from the display metrics at the moment of the call.
     */
    public static String collectDeviceInfo(Context context) {
        StringBuilder info = new StringBuilder();
        info.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        info.append("Model: ").append(Build.MODEL).append("\n");
        info.append("Brand: ").append(Build.BRAND).append("\n");
        info.append("Device: ").append(Build.DEVICE).append("\n");
        info.append("OS Version: ").append(Build.VERSION.RELEASE).append("\n");
        info.append("SDK Int: ").append(Build.VERSION.SDK_INT).append("\n");

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        // Density is a scale factor such as 2.0 or 3.0, not a dpi value.
        float density = displayMetrics.density;
        info.append("Screen Width: ").append(width).append("px\n");
        info.append("Screen Height: ").append(height).append("px\n");
        info.append("Density: ").append(density).append("\n");

        info.append("Locale: ").append(Locale.getDefault().toString()).append("\n");
        info.append("Language: ").append(Locale.getDefault().getLanguage()).append("\n");

        return info.toString();
    }

    /**
     * Returns one entry per permission declared by this app's package, formatted like
     * "android.permission.CAMERA Granted: false". The list is empty when no permissions are
     * declared or when the package lookup throws NameNotFoundException.
     */
    public static ArrayList<String> getGrantedPermissions(Context context) {
        ArrayList<String> permissionList = new ArrayList<>();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo.requestedPermissions != null) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    // checkCallingOrSelfPermission checks the calling process during an IPC call,
                    // and otherwise checks this app itself.
                    boolean isGranted = (context.checkCallingOrSelfPermission(packageInfo.requestedPermissions[i]) == PackageManager.PERMISSION_GRANTED);
                    permissionList.add(packageInfo.requestedPermissions[i] + " Granted: " + isGranted);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return permissionList;
    }


    /**
     * Snapshots every channel the app has created. If the notification service is unavailable, the
     * result is an empty list, not null.
     */
    public static ArrayList<NotificationChannelInfo> getNotificationChannelInfo(Context context) {

        ArrayList<NotificationChannelInfo> channelInfoList = new ArrayList<>();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            List<NotificationChannel> channels = notificationManager.getNotificationChannels();
            for (NotificationChannel channel : channels) {
                channelInfoList.add(new NotificationChannelInfo(channel));
            }
        }

        return channelInfoList;
    }

    /**
     * A plain copy of a channel's settings taken at construction, so later changes to the channel
     * are not reflected in it.
     */
    public static class NotificationChannelInfo {
        public String id;
        public String name;
        public String description;
        public int importance;
        public boolean canBypassDnd;
        public boolean showBadge;

        public NotificationChannelInfo(NotificationChannel channel) {
            this.id = channel.getId();
            // getName returns a CharSequence, and toString flattens any styling into plain text.
            this.name = channel.getName().toString();
            this.description = channel.getDescription();
            this.importance = channel.getImportance();
            this.canBypassDnd = channel.canBypassDnd();
            this.showBadge = channel.canShowBadge();
        }

        @Override
        public String toString() {
            return "NotificationChannelInfo{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    ", description='" + description + '\'' +
                    ", importance=" + importance +
                    ", canBypassDnd=" + canBypassDnd +
                    ", showBadge=" + showBadge +
                    '}';
        }
    }
}
