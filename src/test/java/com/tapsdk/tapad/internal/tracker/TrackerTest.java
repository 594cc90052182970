/*
 * Feeds Tracker a mix of URLs and checks at a Recorder that the requests arrive as GETs, in
 * submission order, with any given headers. A URL on an already stopped server fails first, and
 * the later sends must still go out. Empty and null entries are expected to send nothing.
 */
package com.tapsdk.tapad.internal.tracker;

import static org.junit.Assert.assertEquals;

import com.tapsdk.tapad.internal.Recorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void sendsUrlsListsAndHeadersInOrderPastAFailure() throws Exception {
        // Built from a server that is stopped straight away, so sending to this URL fails.
        String closed;
        try (Recorder gone = new Recorder()) {
            closed = gone.url("/lost");
        }
        try (Recorder server = new Recorder()) {
            Tracker tracker = Tracker.getInstance();
            // A failed send is logged and the worker goes on.
            tracker.track(closed);
            tracker.track(server.url("/one"));
            tracker.track("");
            tracker.trackAll(Arrays.asList(server.url("/a"), "", null, server.url("/b")));
            tracker.track(server.url("/h"), Collections.singletonMap("X-Ad", "7"));
            tracker.trackAll(Collections.singletonList(server.url("/lh")), Collections.singletonMap("X-Ad", "8"));

            // Only the valid URLs arrive, one after another, so the empty and null entries
            // produced no request.
            assertEquals("/one", server.next().path);
            assertEquals("/a", server.next().path);
            assertEquals("/b", server.next().path);
            Recorder.Hit withHeader = server.next();
            assertEquals("/h", withHeader.path);
            assertEquals("GET", withHeader.method);
            // The server stores the header key with only its first letter capitalised, hence
            // "X-ad".
            assertEquals("7", withHeader.headers.get("X-ad").get(0));
            assertEquals("8", server.next().headers.get("X-ad").get(0));
        }
    }
}
