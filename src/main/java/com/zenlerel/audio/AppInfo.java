/*
 * Parses one entry of a remote app listing and keeps a process-wide cache of listed apps plus one
 * conditional "depending" app. loadApps fetches through AppListLoader only while the cache is
 * null. Later calls reuse the cache, dropping apps installed since, and report through
 * LoadCallback.
 */
package com.zenlerel.audio;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    public String icon;
    public String appTags;
    public String proTags;
    public String depending;
    public String appName;
    public String appLink;
    public boolean checked = false;
    /**
     * Null means not loaded yet or the last fetch failed; otherwise every caller gets this same
     * list, which is pruned in place.
     */
    private static ArrayList<AppInfo> appList = null;
    /**
     * At most one app, kept only while it is not installed; null otherwise.
     */
    private static AppInfo dependingApp =null;
    /**
     * Each field takes the matching key's string, or null when the key is absent; if getString
     * throws, the later fields stay null and the object is still built.
     */
    public AppInfo(JSONObject object){
        try {
            icon = object.has("icon") ? object.getString("icon") : null;
            appTags = object.has("appTags") ? object.getString("appTags") : null;
            proTags = object.has("proTags") ? object.getString("proTags") : null;
            depending = object.has("depending") ? object.getString("depending") : null;
            appName = object.has("appName")? object.getString("appName"):null;
            appLink = object.has("appLink")? object.getString("appLink"):null;
        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    public static void loadApps(final Context context, final LoadCallback callback){
        if(appList != null){
            for(int i = 0; i < appList.size(); i++){

                // The package is the "id" query parameter of the link, so "...?id=com.example.app"
                // checks "com.example.app"; i-- after a removal makes the element shifted into
                // slot i get checked too.
                String packageName = Uri.parse(appList.get(i).appLink).getQueryParameter("id");
                if(AppUtils.isPackageInstalled(context, packageName)){
                    appList.remove(i);
                    i--;
                }
            }
            if(dependingApp != null) {
                String packageName = Uri.parse(dependingApp.appLink).getQueryParameter("id");
                if(AppUtils.isPackageInstalled(context, packageName)){
                    dependingApp = null;
                }
            }
            callback.onLoaded(appList, dependingApp);
        } else {
            // Set before the asynchronous fetch, so a call made while it is pending sees an empty,
            // non-null list and reports it at once.
            appList = new ArrayList<>();
            AppListLoader.fetchAppList(context, new AppListLoader.AppListCallback() {
                @Override
                public void onLoaded(ArrayList<AppInfo> list, AppInfo depending,  AudioException ex) {
                    if(ex == null) {
                        appList.clear();
                        for (int i = 0; i < list.size(); i++) {

                            String packageName = Uri.parse(list.get(i).appLink).getQueryParameter("id");
                            if (AppUtils.isPackageInstalled(context, packageName)) {
                                list.remove(i);
                                i--;
                            }
                        }
                        if (list.size() > 0) {
                            appList.addAll(list);
                        }
                        if (depending != null) {
                            // With no prerequisite the app is offered whenever it isn't installed;
                            // otherwise only when the package named in depending is installed and
                            // this app isn't.
                            if(depending.depending == null || depending.depending.isEmpty()) {

                                String packageName = Uri.parse(depending.appLink).getQueryParameter("id");
                                if(!AppUtils.isPackageInstalled(context, packageName)){
                                    dependingApp = depending;
                                }
                            } else {
                                if (AppUtils.isPackageInstalled(context, depending.depending)){
                                    String packageName = Uri.parse(depending.appLink).getQueryParameter("id");
                                    if(!AppUtils.isPackageInstalled(context, packageName)){
                                        dependingApp = depending;
                                    }
                                }
                            }
                        }
                        callback.onLoaded(appList, dependingApp);
                    } else {
                        // Back to null so the next loadApps fetches again instead of serving an
                        // empty cache.
                        appList = null;
                        callback.onFailure();
                    }
                }
            });
        }
    }

    public interface LoadCallback{
        void onLoaded(ArrayList<AppInfo> list, AppInfo depending);
        void onFailure();
    }

}
