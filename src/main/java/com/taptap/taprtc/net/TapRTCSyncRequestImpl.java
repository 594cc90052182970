/*
 * Implements the blocking backend calls with OkHttp. Each method passes its fields as name, value
 * pairs to post, which sends them as one JSON object to the base url plus a fixed path. The method
 * then picks its result fields out of the answer with optString, so a missing field comes back as
 * an empty string rather than failing. Every instance shares one static client and holds only its
 * base url. Network errors, error statuses, unreadable JSON and malformed urls all reach the
 * caller as a TapNetException that names the path.
 */
package com.taptap.taprtc.net;

import com.taptap.taprtc.DeviceID;
import com.taptap.taprtc.RoomID;
import com.taptap.taprtc.UserID;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Calls the voice backend at url: each call POSTs a JSON object to url + path and reads a JSON
 * object back; an error status fails the call.
 */
public class TapRTCSyncRequestImpl implements TapRTCSyncRequest {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client serves all instances, so they share its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;

    public TapRTCSyncRequestImpl(String url) {
        this.url = url;
    }

    @Override
    public InitResult initialize(String appId, String appKey, UserID userId, DeviceID deviceId) throws TapNetException {
        // A null userId or deviceId throws NullPointerException here, before post, so it does not
        // arrive as a TapNetException.
        final JSONObject answer = post("/initialize", "app_id", appId, "app_key", appKey,
                "open_id", userId.value(), "device_id", deviceId.value());
        return new InitResult(answer.optString("app_id"), answer.optString("open_id"));
    }

    @Override
    public UserID transformOpenID(String openId) throws TapNetException {
        return new UserID(post("/openid", "open_id", openId).optString("open_id"));
    }

    @Override
    public JoinRoomResult acquireRoomToken(UserID userId, RoomID roomId, String authority) throws TapNetException {
        final JSONObject answer = post("/token", "open_id", userId.value(), "room_id", roomId.value(),
                "authority", authority);
        return new JoinRoomResult(answer.optString("room_id"), answer.optString("token"));
    }

    /**
     * Sends the given name, value pairs as a JSON object and gives the answer.
     */
    private JSONObject post(String path, String... fields) throws TapNetException {
        try {
            final JSONObject body = new JSONObject();
            // Fields must come in name, value pairs, so their count must be even; a null value
            // leaves its name out of the body.
            for (int i = 0; i < fields.length; i += 2) {
                body.put(fields[i], fields[i + 1]);
            }
            // A malformed url makes the builder throw IllegalArgumentException, which is why the
            // catch below lists it.
            final Request request = new Request.Builder().url(url + path)
                    .post(RequestBody.create(JSON, body.toString())).build();
            try (Response response = client.newCall(request).execute()) {
                final ResponseBody responseBody = response.body();
                // The body is read before the status is checked, so an error message carries the
                // server's text.
                final String text = responseBody == null ? "" : responseBody.string();
                if (!response.isSuccessful()) {
                    // TapNetException is not among the caught types, so it reaches the caller
                    // unchanged rather than wrapped a second time.
                    throw new TapNetException(path + " failed with " + response.code() + ": " + text);
                }
                // An empty or non-object answer throws JSONException and is wrapped below.
                return new JSONObject(text);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            throw new TapNetException(path + " failed: " + e.getMessage(), e);
        }
    }
}
