/*
 * Checks connectivity, downloads the JSON at the apps_uri resource through JsonFetcher and turns
 * its "entries" array into AppInfo objects. Entries whose appTags contain the app_tag resource
 * form the list; an entry whose proTags contain it becomes the depending app. Every path calls the
 * callback once, with either a list and null error or null data and an error.
 */
package com.zenlerel.audio;

import android.content.Context;

import com.zenlerel.opus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the app list from the server.
 */
public class AppListLoader {

    public static void fetchAppList (final Context context, final AppListCallback callback) {

        // Offline short-circuits with code -1009 before any request, calling back synchronously on
        // the caller's thread.
        if (!AppUtils.isNetworkAvailable(context)) {
            callback.onLoaded(null,
                    null,
                    new AudioException(context.getResources().getString(R.string.no_internet), -1009));
            return;
        }

        JsonFetcher fetcher = new JsonFetcher();
        String url = context.getResources().getString(R.string.apps_uri);
        fetcher.fetch(null, url, new JsonFetcher.FetchListener() {

            @Override
            public void onResult(JSONObject result, AudioException error) {
                if (error == null && result != null) {
                    ArrayList<AppInfo> appList = new ArrayList<>();
                    AppInfo dependingApp = null;
                    try {
                        // A missing "entries" key yields an empty list and still counts as
                        // success.
                        JSONArray entries = result.has("entries")? result.getJSONArray("entries") : new JSONArray();
                        for (int i = 0; i < entries.length(); i++){
                            JSONObject entry = entries.getJSONObject(i);
                            AppInfo app = new AppInfo(entry);
                            // The match is a substring test, and one entry can land both in the
                            // list and as the depending app.
                            if(app.appTags != null && app.appTags.contains(context.getResources().getString(R.string.app_tag))){
                                appList.add(app);
                            }
                            if(app.proTags != null && app.proTags.contains(context.getResources().getString(R.string.app_tag))){
                                // Later matching entries overwrite earlier ones, so the last one
                                // wins.
                                dependingApp = app;
                            }
                        }
                        callback.onLoaded(appList, dependingApp, null);
                    } catch (JSONException ex){
                        callback.onLoaded(null,
                                null,
                                new AudioException(ex.getLocalizedMessage(), -1008));
                        ex.printStackTrace();
                    }
                } else {
                    callback.onLoaded(null,
                            null,
                            error);
                }
            }
        });
    }

    public interface AppListCallback{
        void onLoaded(ArrayList<AppInfo> appList, AppInfo dependingApp, AudioException ex);
    }
}
