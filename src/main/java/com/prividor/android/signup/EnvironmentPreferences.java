package com.prividor.android.signup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.core.AccountManager;

import org.json.JSONObject;

/**
 * This class handles saving preferences that persist between activity or fragment creations
 * like the environment selection.
 */
public class EnvironmentPreferences {

    /**
     * Kept only in memory and never written to the preference store.
     */
    String authQuery;

    /**
     * Lazily created single instance. All other state lives in "environment_pref_store".
     */
    private static EnvironmentPreferences instance;

    public static EnvironmentPreferences getInstance() {
        if (instance == null) {
            instance = new EnvironmentPreferences();
        }
        return instance;
    }

    /**
     * This method persists list of environment to the internal storage (environment_pref_store)
     *
     * @param environmentMap Set of environment names and their URLs
     */
    public void saveEnvironments(Map<String, Object> environmentMap) {

        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        if (prefs != null) {
            // The whole map is saved as one JSON string under "environment_map", replacing the
            // previous map.
            JSONObject jsonObject = new JSONObject(environmentMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("environment_map").apply();
            editor.putString("environment_map", jsonString);
            editor.commit();
        }
    }

    /**
     * This method persists Production and Sandbox url on internal storage (environment_pref_store)
     *
     * @param productionUrl Production environment URL
     * @param sandboxUrl    Sandbox environment URL
     */
    public void saveEnvironmentUrls(String productionUrl, String sandboxUrl) {

        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        Map<String, Object> environmentMap = loadEnvironmentMap();
        // Null or empty URLs leave existing entries as they are. Other environments in the map are
        // kept.
        if (productionUrl != null && !productionUrl.isEmpty()) {
            environmentMap.put("Production", productionUrl);
        }
        if (sandboxUrl != null && !sandboxUrl.isEmpty()) {
            environmentMap.put("Sandbox", sandboxUrl);
        }
        if (prefs != null) {
            JSONObject jsonObject = new JSONObject(environmentMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("environment_map").apply();
            editor.putString("environment_map", jsonString);
            editor.commit();
        }
    }

    /**
     * This method returns default environment name
     *
     * @return Returns selected environment's name, "Production" if none is selected, or "" if
     * the preferences are unavailable.
     */
    public String getDefaultEnvironment() {

        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        if (prefs != null) {
            // A name returned here may be missing from the map; getSelectedEnvironmentUrl handles
            // that by falling back.
            return prefs.getString("environment_default", "Production"); //Production is the default if no environment is selected
        }
        return "";
    }

    /**
     * This method returns currently selected environment's URL with the authorize path appended,
     * unless the URL already contains it.
     *
     * @return Returns current selected environment's URL
     */
    public String getSelectedUrl() {
        String url = getInstance().getSelectedEnvironmentUrl();
        if (url!=null && !url.contains("/services/oauth2/authorize")) {
            url = url + getAuthPath();
        }
        Log.d("EnvironmentPreferences", "url with selected environment" + url);
        return url;
    }

    /**
     * This method returns list of all environment name and URL that are stored on internal
     * storage (environment_pref_store).
     *
     * @return Returns a Map of all saved environemnt name and URL
     */
    public Map<String, Object> loadEnvironmentMap() {
        Map<String, Object> environmentMap = new HashMap<>();
        JSONObject jsonObject;
        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        if (prefs != null) {
            try {
                // A missing key reads as "{}" and gives an empty map. Bad JSON is caught, so the
                // result is never null.
                String jsonString = prefs.getString("environment_map", (new JSONObject()).toString());
                jsonObject = new JSONObject(jsonString);
                Iterator<?> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    // Values keep their JSON type; callers cast them to String.
                    environmentMap.put(key, jsonObject.get(key));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return environmentMap;
    }

    /**
     * This method stores the given environment and selects it as the default environment.
     * URLs without an "http" prefix get "https://" prepended.
     *
     * @param environmentName name of the environment
     * @param url             URL of the environment
     */
    public void setSelectedEnvironment(String environmentName, String url) {
        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        // A null URL stores nothing and leaves the selection unchanged.
        if (url == null) {
            return;
        }
        if (!url.startsWith("http")) url = "https://" + url;
        String fullUrl = url;
        Map<String, Object> environmentMap = loadEnvironmentMap();
        // An existing entry with the same name is overwritten.
        environmentMap.put(environmentName, fullUrl);
        if (prefs != null) {
            JSONObject jsonObject = new JSONObject(environmentMap);
            String jsonString = jsonObject.toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("environment_map").apply();
            editor.putString("environment_map", jsonString);
            editor.remove("environment_default").apply();
            // The new name becomes the default in the same commit as the map.
            editor.putString("environment_default", environmentName);
            editor.commit();
        }
    }

    /**
     * This method makes a given environment as the the default.
     *
     * @param environmentName Name of the environment
     */
    public void setDefaultEnvironment(String environmentName) {
        // The name is not checked against the map. An unknown name falls back to Production when
        // read.
        SharedPreferences prefs = AccountManager.getInstance().getContext().getSharedPreferences("environment_pref_store", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("environment_default").apply();
            editor.putString("environment_default", environmentName);
            editor.commit();
        }
    }

    /**
     * This method returns selected environment URL
     *
     * @return Returns selected environment URL
     */
    public String getSelectedEnvironmentUrl() {
        String defaultEnvName = getDefaultEnvironment();
        Map<String, Object> environmentMap = loadEnvironmentMap();
        // Lookup order is the selected name, then "Production", otherwise null.
        if (environmentMap.containsKey(defaultEnvName))
            return (String) environmentMap.get(defaultEnvName);
        else if (environmentMap.containsKey("Production"))
            // fall back to Production
            return (String) environmentMap.get("Production");
        return null;
    }

    /**
     * Sets the query appended to the authorize path.
     */
    public void setAuthQuery(String authQuery) {
        this.authQuery = authQuery;
    }

    public String getAuthPath() {

        // A null or empty query gives the bare path with no trailing "?".
        if (authQuery == null || authQuery.isEmpty()) {
            return "/services/oauth2/authorize";
        }
        return "/services/oauth2/authorize?" + authQuery;
    }

}
