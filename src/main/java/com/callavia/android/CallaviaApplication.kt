package com.callavia.android

import android.app.Application
import android.util.Log
import com.android.volley.toolbox.Volley
import com.callavia.android.db.Prefs
import com.callavia.android.mainactivity.repository.NotificationRepository
import com.callavia.android.mainactivity.repository.NotificationRepositoryImpl
import com.callavia.android.mainactivity.repository.WeatherRepository
import com.callavia.android.mainactivity.repository.WeatherRepositoryImpl
import com.callavia.android.sections.DbUtil
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Sets up the settings, the bookmark database and one request queue, creates the repositories
 * the app's callers use, then registers this device's Firebase token with the notification
 * service and saves it once the service accepts it.
 */
class CallaviaApplication : Application() {
    lateinit var notificationRepository: NotificationRepository
        private set
    lateinit var weatherRepository: WeatherRepository
        private set

    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        DbUtil.init(this)
        val requestQueue = Volley.newRequestQueue(this)
        notificationRepository = NotificationRepositoryImpl(requestQueue)
        weatherRepository = WeatherRepositoryImpl(requestQueue)

        suspend {
            val token = notificationRepository.getFirebaseToken()
            val registered = notificationRepository.registerFirebaseToken(token)
            if (registered) Prefs.saveFirebaseToken(token)
            "token $token registered: $registered"
        }.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
            result.onSuccess { Log.i(TAG, it) }.onFailure { Log.e(TAG, "Token registration failed", it) }
        })
    }

    private companion object {
        const val TAG = "CallaviaApplication"
    }
}
