/*
 * Receives numbered requests from the native taprtc library as JSON strings, runs them against one
 * shared TapRTCSyncRequest, and returns JSON replies. The static initializer loads the library and
 * hands it the reflected invoke method, so native code can call back into Java. A method-1 request
 * must come first, because it builds the syncRequest that requests 2 and 3 use. Replies carry code
 * 0 with a content object on success, or code -3 with the exception message on failure.
 */
package com.taptap.taprtc;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.taptap.taprtc.gme.EnginePollHelper;
import com.taptap.taprtc.net.TapRTCSyncRequest;
import com.taptap.taprtc.net.TapRTCSyncRequestImpl;
import com.tencent.av.wrapper.a_2;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class NativeBridge {

    /**
     * Request codes passed as invoke's first argument; the native side must send the same numbers
     * for the switch below to match them.
     */
    private static final int METHOD_INIT = 1;
    private static final int METHOD_CONVERT_USER = 2;
    private static final int METHOD_ACQUIRE_AUTH = 3;
    private static final int METHOD_PUSH_IN_MAIN_THREAD = 4;
    static {
        System.loadLibrary("taprtc");
        // getMethod looks up invoke(int, String) by name and exact signature, so renaming it or
        // changing its parameters makes class loading fail with a RuntimeException.
        try {
            //Native init taprtc
            NativeBridge.init(NativeBridge.class.getMethod("invoke", int.class, String.class));
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }
    //Init taprtc
    public static void init(Activity activity) {
        // Creates the poll helper with true here, whereas GMERTCEngine.init passes false, then
        // passes the activity on to a_2.a.
        EnginePollHelper.createEnginePollHelper(true);
        a_2.a(activity);
    }

    private static native void init(Method method);

    /**
     * Set by a method-1 request and read by requests 2 and 3, which need it set first.
     */
    private static TapRTCSyncRequest syncRequest;

    /**
     * Bound to the main looper, so a method-4 request runs tickInMainThread on the main thread
     * whichever thread invoke is called from.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static String invoke(int method, String jsonStr) {
        JSONObject json = null;
        // An empty or null jsonStr leaves json null; malformed JSON returns error JSON before any
        // request runs.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                json = new JSONObject(jsonStr);
            } catch (JSONException e) {
                return makeErrorJson(e.getMessage());
            }
        }

        switch (method) {
            case METHOD_INIT: {
                try {
                    final String url = json.getString("host_url");
                    // Replaces the shared syncRequest on every init request, so a later init
                    // points requests 2 and 3 at the new host_url.
                    syncRequest = new TapRTCSyncRequestImpl(url);
                    final String appId = json.getString("app_id");
                    final String appKey = json.getString("app_key");
                    final String openId = json.getString("open_id");
                    final String deviceId = json.getString("device_id");
                    final TapRTCSyncRequest.InitResult initResult = syncRequest.initialize(appId, appKey,
                            new UserID(openId), new DeviceID(deviceId));
                    final JSONObject result = new JSONObject();
                    result.put("app_id", initResult.appId);
                    result.put("open_id", initResult.openId);
                    return makeSuccessJson(result);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            }
            case METHOD_CONVERT_USER: {
                try {
                    final String openId = json.getString("open_id");
                    // The open_id is mapped through transformOpenID and the resulting UserID value
                    // is returned under the same key open_id.
                    final UserID userID = syncRequest.transformOpenID(openId);
                    final JSONObject result = new JSONObject();
                    result.put("open_id", userID.value());
                    return makeSuccessJson(result);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            }
            case METHOD_ACQUIRE_AUTH: {
                try {
                    final String openId = json.getString("open_id");
                    final String roomId = json.getString("room_id");
                    final String authority = json.getString("authority");

                    final TapRTCSyncRequest.JoinRoomResult joinRoomResult =
                            syncRequest.acquireRoomToken(new UserID(openId), new RoomID(roomId), authority);
                    final JSONObject result = new JSONObject();
                    result.put("room_id", joinRoomResult.roomId);
                    // The room token is returned under the key authority, the same key the request
                    // used for its input authority.
                    result.put("authority", joinRoomResult.token);
                    return makeSuccessJson(result);
                } catch (Exception e) {
                    return makeErrorJson(e.getMessage());
                }
            }
            case METHOD_PUSH_IN_MAIN_THREAD: {
                // Only queues the tick; the empty-string reply is returned before the tick runs.
                mainHandler.post(NativeBridge::tickInMainThread);
                return "";
            }
            default: {
                // Unknown codes return null rather than error JSON.
                return null;
            }
        }
    }

    /**
     * Builds a reply such as {"code":-3,"message":"..."}; a null message leaves the message key
     * out, because JSONObject.put with a null value removes the key.
     */
    private static String makeErrorJson(String message) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", -3);
            result.put("message", message);
        } catch (JSONException e) {
            return null;
        }
        return result.toString();
    }

    /**
     * Builds a reply such as {"code":0,"content":{...}}; with null data the reply carries only the
     * code.
     */
    private static String makeSuccessJson(JSONObject data) {
        final JSONObject result = new JSONObject();
        try {
            result.put("code", 0);
            if (data != null) {
                result.put("content", data);
            }
        } catch (JSONException e) {
            return null;
        }
        return result.toString();
    }

    public static native void test();

    public static native void poll();

    public static native void tickInMainThread();
}
