/*
 * Turns a JSON object of field values and a comma-separated tag string into a Bundle and a tag
 * array, then opens the support request screen on the current game activity. Each JSON key becomes
 * a Bundle key holding its value as a string; when the text is not JSON, the error is logged and
 * the screen opens with no fields.
 */
package com.quanevo.bfg.placeholder.support.Zendesk;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.quanevo.bfg.placeholder.GameActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

import zendesk.support.RequestActivity;

/**
 * Opens the support request screen from the game activity.
 */
public class ZendeskManager {

    private static final String TAG = "ZendeskManager";

    private static ZendeskManager s_Instance;

    public static ZendeskManager getInstance() {
        if (s_Instance == null)
            s_Instance = new ZendeskManager();
        return s_Instance;
    }

    /**
     * fieldsJson holds the request's fields by id, for example {"360001":"cc5"}; tags are separated
     * by commas.
     */
    public static void show(String fieldsJson, String tags) {
        Bundle fields = new Bundle();
        try {
            JSONObject json = new JSONObject(fieldsJson);
            for (Iterator<String> ids = json.keys(); ids.hasNext(); ) {
                String id = ids.next();
                fields.putString(id, json.getString(id));
            }
        } catch (JSONException e) {
            Log.e(TAG, "Support fields are not JSON: " + fieldsJson, e);
        }
        // TextUtils.split gives an empty array for an empty tags string, so no tags are sent.
        RequestActivity.show(GameActivity.getGameActivity(), fields, TextUtils.split(tags, ","));
    }
}
