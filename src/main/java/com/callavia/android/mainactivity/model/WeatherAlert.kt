package com.callavia.android.mainactivity.model

/** A weather alert in force for a zipcode. */
data class WeatherAlert(val title: String, val description: String)
