/*
 * Fetches hourly forecasts, daily forecasts and weather alerts for a ZIP code from one web
 * service. Each method suspends with suspendCoroutine, builds a GET URI under baseUrl with the
 * zipcode and fixed query parameters, and adds a VolleyGetRequest to the injected RequestQueue. A
 * Response.Listener then resumes the coroutine with the typed list. The three calls share no
 * mutable state, so they can run in any order or side by side.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.callavia.android.mainactivity.model.DailyWeather
import com.callavia.android.mainactivity.model.HourlyWeather
import com.callavia.android.mainactivity.model.WeatherAlert
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class WeatherRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : WeatherRepository {
    /**
     * This base has no trailing slash, so each method appends its own path starting with '/'.
     */
    private val baseUrl = "https://news.example/tncms/webservice/v1"

    override suspend fun getHourlyWeather(zipcode: String): List<HourlyWeather> =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<List<HourlyWeather>> { response -> cont.resume(response) }
            // Type and period are fixed here; callers choose only the zipcode.
            val uri = Uri.parse("$baseUrl/weather/forecast/").buildUpon()
                .appendQueryParameter("type", "hourly")
                .appendQueryParameter("period", "48")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun getDailyWeather(zipcode: String): List<DailyWeather> =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<List<DailyWeather>> { response -> cont.resume(response) }
            // Only the daily forecast names a vendor; the hourly request sends none.
            val uri = Uri.parse("$baseUrl/weather/forecast/").buildUpon()
                .appendQueryParameter("vendor", "noaa")
                .appendQueryParameter("type", "daily")
                .appendQueryParameter("period", "7")
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun getWeatherAlerts(zipcode: String): List<WeatherAlert> =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<List<WeatherAlert>> { response -> cont.resume(response) }
            // Alerts use their own path and take the zipcode alone, with no type, period or
            // vendor.
            val uri = Uri.parse("$baseUrl/weather/alerts/").buildUpon()
                .appendQueryParameter("zipcode", zipcode)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

}
