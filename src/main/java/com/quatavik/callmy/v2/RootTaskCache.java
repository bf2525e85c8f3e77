package com.quatavik.callmy.v2;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the last root document that LoadRootTask fetched, as raw JSON in a private file under
 * getFilesDir(), so the main screen can show it before the network answers. The context is only
 * touched when a method runs, so this may be created before a service has its base context.
 */
public class RootTaskCache {

    private static final String cacheFileName = "root.v3.json";
    private final Context context;

    public RootTaskCache(Context context) {
        this.context = context;
    }

    /**
     * The cached JSON, or null when there is none or it cannot be read.
     */
    public String Get() {
        try {
            return Utils.streamToString(new FileInputStream(getFile()));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Replaces the cached JSON. A null json (an unreadable response) clears the cache.
     */
    public void Set(String json) {
        if (json == null) {
            ClearCache();
            return;
        }

        try {
            // MODE_PRIVATE replaces any existing file.
            FileOutputStream fos = context.openFileOutput(cacheFileName, Context.MODE_PRIVATE);
            fos.write(json.getBytes("UTF-8"));
            fos.close();
        } catch (IOException e) {
            Log.e("RootTaskCache", "Set || " + e.getMessage());
        }
    }

    public void ClearCache() {
        getFile().delete();
    }

    /**
     * Drops the "sos" link, so the next cached delivery shows no active SOS.
     */
    public void UnsetSOS() {
        removeLink("sos");
    }

    /**
     * Drops the "sostimer" link, so the next cached delivery shows no running timer.
     */
    public void UnsetSOSTimer() {
        removeLink("sostimer");
    }

    private void removeLink(String rel) {
        String json = Get();
        // Nothing cached, nothing to change.
        if (json == null) {
            return;
        }

        try {
            JSONObject root = new JSONObject(json);
            JSONArray links = root.getJSONArray("links");
            JSONArray keptLinks = new JSONArray();

            for (int i = 0; i < links.length(); i++) {
                if (!rel.equals(links.getJSONObject(i).optString("rel"))) {
                    keptLinks.put(links.get(i));
                }
            }

            root.put("links", keptLinks);
            Set(root.toString());
        } catch (Exception e) {
            // An unparsable cache would be skipped by LoadRootTask anyway, so it is dropped.
            Log.e("RootTaskCache", "Unset " + rel + " || " + e.getMessage());
            ClearCache();
        }
    }

    private File getFile() {
        return new File(context.getFilesDir(), cacheFileName);
    }
}
