/*
 * Checks PreferenceStore under Robolectric. Before init, getInstance hands out nothing; after init
 * with the application context, each name maps to one cached instance, and its values stay apart
 * from other names. It then exercises put, get with defaults, contains, remove and clear on one
 * store.
 */
package com.tapsdk.tapad.internal.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

    @Test
    public void storesValuesPerNameAfterInit() {
        // This must run before init: without a context, no instance is expected.
        assertNull(PreferenceStore.getInstance("ads"));

        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.init(context);
        PreferenceStore ads = PreferenceStore.getInstance("ads");
        PreferenceStore other = PreferenceStore.getInstance("other");
        // Asking again for the same name gives back the very same object.
        assertSame(ads, PreferenceStore.getInstance("ads"));

        ads.putInt("count", 3);
        ads.putString("name", "tap");
        ads.putStringSet("tags", Collections.singleton("a"));
        assertEquals(3, ads.getInt("count", 0));
        assertEquals("tap", ads.getString("name", null));
        assertEquals(Collections.singleton("a"), ads.getStringSet("tags", null));
        // Values written under "ads" are not visible under "other".
        assertFalse(other.contains("count"));
        // A missing key yields the supplied default, here 7.
        assertEquals(7, other.getInt("count", 7));

        ads.remove("count");
        // remove drops only the named key, and clear then drops the rest.
        assertFalse(ads.contains("count"));
        assertTrue(ads.contains("name"));
        ads.clear();
        assertFalse(ads.contains("name"));
    }
}
