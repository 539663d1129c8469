/*
 * Stand-in for the Volcengine / ByteDance AppLog analytics SDK (com.bytedance.applog), which is not
 * served. It sends nothing: it keeps the user id, profile, header and events it is given, and a
 * run or test reads them through the static getters; the config and the encryption switch are
 * taken and not kept.
 */
package com.bytedance.applog;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppLog {
    /** One event given to onEventV3. */
    public static final class Event {
        public final String name;
        public final JSONObject params;

        Event(String name, JSONObject params) {
            this.name = name;
            this.params = params;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    private static String userUniqueId;
    private static JSONObject profile;
    private static Map<String, ?> headerInfo;
    private static final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    private AppLog() {
    }

    public static void setEncryptAndCompress(boolean enable) {
    }

    public static void init(Context context, InitConfig initConfig) {
    }

    public static void setUserUniqueID(String id) {
        userUniqueId = id;
    }

    public static void profileSet(JSONObject json) {
        profile = json;
    }

    public static void setHeaderInfo(Map<String, ?> header) {
        headerInfo = header == null ? null : new HashMap<>(header);
    }

    public static void onEventV3(String name, JSONObject params) {
        events.add(new Event(name, params));
    }

    public static String getUserUniqueID() {
        return userUniqueId;
    }

    public static JSONObject getProfile() {
        return profile;
    }

    public static Map<String, ?> getHeaderInfo() {
        return headerInfo;
    }

    /** Every event given so far, oldest first. */
    public static List<Event> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
