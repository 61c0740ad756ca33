/*
 * Checks that PrefsRegistry keeps one key per id-and-text pair in SharedPreferences, so a second
 * registry over the same preferences returns the stored key, and that clearing a pair removes only
 * that pair.
 */
package com.dalberix.mobile.cloud

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class IdempotencyStoreTest {
    @Test
    fun prefsRegistryReusesTheKeyUntilClearedAcrossInstances() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("dalberix_prefs", Context.MODE_PRIVATE)
        val key = IdempotencyStore.PrefsRegistry(prefs).keyFor(4L, "hello")
        assertEquals(IdempotencyStore.KEY_LENGTH, key.length)
        val reopened = IdempotencyStore.PrefsRegistry(prefs)
        assertEquals(key, reopened.keyFor(4L, "hello"))
        assertNotEquals(key, reopened.keyFor(5L, "hello"))
        reopened.clear(4L, "hello")
        // Only the pair (5, "hello") made by the earlier keyFor call stays pending, so the count
        // is 1, and keyFor for (4, "hello") must then issue a fresh key.
        assertEquals(1, IdempotencyStore.PrefsRegistry(prefs).pendingCount())
        assertNotEquals(key, IdempotencyStore.PrefsRegistry(prefs).keyFor(4L, "hello"))
    }
}
