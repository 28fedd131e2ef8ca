package com.callavia.android.config.model

/** A push notification topic, as the notification service and the app's settings name it. */
data class NotificationTopic(val id: String, val name: String)
