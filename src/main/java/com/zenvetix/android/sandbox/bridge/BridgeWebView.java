package com.zenvetix.android.sandbox.bridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A WebView with a JavaScript bridge. The bridge script (asset {@link #BRIDGE_SCRIPT}, injected by
 * {@link #webViewLoadLocalJs()}) gives the page {@code window.jtBridge}:
 * <ul>
 * <li>page to native: {@code jtBridge.call("jtH5CallNativeApi", {method, data}, cb)} reaches the
 * {@code @JavascriptInterface} method of that name on {@link #getJtBridgeHandler()}; the script sends
 * {@code _jtBridgeNative.call(name, '{"data":<arg>,"callbackId":<n>}')}, and every complete or
 * setProgressData comes back as {@code jtBridge._reply(n, <value>, <done>)};</li>
 * <li>native to page: {@link #callHandler} runs the handler the page set with
 * {@code jtBridge.register(name, fn)} through {@code jtBridge._handle(id, name, [args])}; the script
 * answers with {@code _jtBridgeNative.returnValue('{"id":<id>,"data":<value>}')}.</li>
 * </ul>
 */
public class BridgeWebView extends WebView {
    private static final String TAG = "BridgeWebView";
    /** The name of the native object in the page's JavaScript. */
    public static final String BRIDGE_NAME = "_jtBridgeNative";
    public static final String BRIDGE_SCRIPT = "jt_bridge.js";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, OnReturnValue<Object>> pending = new ConcurrentHashMap<>();
    private final AtomicInteger nextCallId = new AtomicInteger();
    private volatile boolean bridgeLoaded;
    private final JtBridgeHandler jtBridgeHandler;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        jtBridgeHandler = new JtBridgeHandler(this);
        super.addJavascriptInterface(new JsBridge(), BRIDGE_NAME);
        initSetting();
    }

    /** The object whose {@code @JavascriptInterface} methods the page calls. */
    public JtBridgeHandler getJtBridgeHandler() {
        return jtBridgeHandler;
    }

    /** Sets the WebView up; runs from the constructor. */
    public void initSetting() {
        getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void loadUrl(String url) {
        bridgeLoaded = false;
        super.loadUrl(url);
    }

    /** Injects the bridge script into the loaded page; true when it was injected. */
    public boolean webViewLoadLocalJs() {
        String script;
        try (InputStream in = getContext().getAssets().open(BRIDGE_SCRIPT)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            script = out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Log.e(TAG, "bridge script not loaded", e);
            return false;
        }
        evaluateJavascript(script, null);
        bridgeLoaded = true;
        return true;
    }

    /** Whether the page registered a handler of that name; false while the page has no bridge. */
    public void hasJavascriptMethod(String handlerName, OnReturnValue<Boolean> existCallback) {
        if (!bridgeLoaded) {
            existCallback.onValue(false);
            return;
        }
        send("_hasJavascriptMethod", new Object[]{handlerName}, v -> existCallback.onValue(Boolean.TRUE.equals(v)));
    }

    /** Calls the page's handler; the answer comes as text (a JSON text unless it is a string). */
    public void callHandler(String method, Object[] args, OnReturnValue<String> handler) {
        send(method, args, v -> handler.onValue(v == null || v == JSONObject.NULL ? null : v.toString()));
    }

    public void callHandler(String method, Object[] args) {
        send(method, args, null);
    }

    private void send(String method, Object[] args, OnReturnValue<Object> answer) {
        int id = 0;
        if (answer != null) {
            id = nextCallId.incrementAndGet();
            pending.put(id, answer);
        }
        String script = "window.jtBridge&&jtBridge._handle(" + id + "," + JSONObject.quote(method) + ","
                + new JSONArray(Arrays.asList(args == null ? new Object[0] : args)) + ")";
        runOnMain(() -> evaluateJavascript(script, null));
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else mainHandler.post(r);
    }

    /** A value for the page: JSON as it is, other objects by their text (parsed when it is JSON). */
    static String toJs(Object value) {
        if (value == null) return "null";
        if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        String text = value.toString();
        if (!(value instanceof String)) {
            try {
                Object json = new JSONTokener(text).nextValue();
                if (json instanceof JSONObject || json instanceof JSONArray) return json.toString();
            } catch (JSONException ignored) {
                // not JSON: sent as a string
            }
        }
        return JSONObject.quote(text);
    }

    /** The object the page's JavaScript sees as {@link #BRIDGE_NAME}; called on the WebView's bridge thread. */
    public final class JsBridge {

        @JavascriptInterface
        public void call(String methodName, String argsJson) {
            int callbackId;
            Object data;
            try {
                JSONObject args = new JSONObject(argsJson);
                callbackId = args.optInt("callbackId");
                data = args.opt("data");
                if (data == JSONObject.NULL) data = null;
            } catch (JSONException e) {
                Log.e(TAG, "bad call from the page: " + argsJson, e);
                return;
            }
            Method method;
            try {
                method = jtBridgeHandler.getClass().getMethod(methodName, Object.class, CompletionHandler.class);
            } catch (NoSuchMethodException e) {
                method = null;
            }
            if (method == null || !method.isAnnotationPresent(JavascriptInterface.class)) {
                Log.w(TAG, "the page called an unknown method: " + methodName);
                return;
            }
            try {
                method.invoke(jtBridgeHandler, data, new Reply(callbackId));
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "call " + methodName + " failed", e);
            }
        }

        @JavascriptInterface
        public void returnValue(String json) {
            try {
                JSONObject answer = new JSONObject(json);
                OnReturnValue<Object> callback = pending.remove(answer.optInt("id"));
                Object data = answer.opt("data");
                if (callback != null) runOnMain(() -> callback.onValue(data));
            } catch (JSONException e) {
                Log.e(TAG, "bad answer from the page: " + json, e);
            }
        }
    }

    private final class Reply implements CompletionHandler<Object> {
        private final int callbackId;

        Reply(int callbackId) {
            this.callbackId = callbackId;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean done) {
            if (callbackId == 0) return;
            String script = "window.jtBridge&&jtBridge._reply(" + callbackId + "," + toJs(value) + "," + done + ")";
            runOnMain(() -> evaluateJavascript(script, null));
        }
    }
}
