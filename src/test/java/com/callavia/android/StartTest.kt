/*
 * Checks that the token the app's start saved is one the server accepts for a topic subscription.
 */
package com.callavia.android

import com.callavia.android.db.Prefs
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : NewsServerTest() {
    @Test
    fun startRegistersTheTokenItSaves() {
        assertTrue(await { app.notificationRepository.subscribe(Prefs.getFirebaseToken(), "weather") })
    }
}
