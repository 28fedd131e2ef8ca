/*
 * Checks the app's Volley-backed repositories against the stub server through await. It covers the
 * notification token and topic calls, the weather reads, and that an HTTP error answer surfaces as
 * a thrown ClientError.
 */
package com.callavia.android

import com.android.volley.ClientError
import com.callavia.android.db.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.UUID

class RepositoryTest : NewsServerTest() {
    @Test
    fun notificationTokenAndTopicCalls() {
        val repository = app.notificationRepository
        val token = UUID.randomUUID().toString()
        val newToken = UUID.randomUUID().toString()
        // getFirebaseToken must return the token the app's start saved.
        assertEquals(Prefs.getFirebaseToken(), await { repository.getFirebaseToken() })
        assertTrue(await { repository.registerFirebaseToken(token) })
        assertTrue(await { repository.subscribe(token, "sports") })
        // After the token is replaced, the sports subscription is listed under the new token with
        // the name Sports.
        assertTrue(await { repository.updateFirebaseToken(token, newToken) })
        assertEquals(listOf("Sports"), await { repository.getSubscribedTopics(newToken) }.map { it.name })
        assertTrue(await { repository.unsubscribe(newToken, "sports") })
        assertEquals(emptyList<Any>(), await { repository.getSubscribedTopics(newToken) })
        // The old token is gone: refreshing it again is refused.
        assertFalse(await { repository.updateFirebaseToken(token, newToken) })
    }

    @Test
    fun weatherForecastsAndAlerts() {
        val repository = app.weatherRepository
        val hourly = await { repository.getHourlyWeather("30301") }
        assertEquals(3, hourly.size)
        assertEquals("Fog", hourly[0].conditions)
        val daily = await { repository.getDailyWeather("30301") }
        // The second day's values are compared with zero delta, since they are parsed straight
        // from JSON.
        assertEquals(49.0, daily[1].high, 0.0)
        assertEquals(35.5, daily[1].low, 0.0)
        assertEquals("Dense fog advisory", await { repository.getWeatherAlerts("30301") }.single().title)
    }

    @Test(expected = ClientError::class)
    fun anErrorAnswerMakesTheCallThrow() {
        // The server answers this zipcode with an error status, which VolleyGetRequest passes to
        // resumeWithException.
        await { app.weatherRepository.getHourlyWeather("00000") }
    }
}
