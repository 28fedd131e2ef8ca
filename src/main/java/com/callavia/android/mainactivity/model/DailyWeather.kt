package com.callavia.android.mainactivity.model

/** One day of the weather service's daily forecast. */
data class DailyWeather(val date: String, val high: Double, val low: Double, val conditions: String)
