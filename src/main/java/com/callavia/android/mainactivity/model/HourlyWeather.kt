package com.callavia.android.mainactivity.model

/** One hour of the weather service's hourly forecast. */
data class HourlyWeather(val time: String, val temperature: Double, val conditions: String)
