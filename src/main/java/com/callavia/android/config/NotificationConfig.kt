package com.callavia.android.config

import com.callavia.android.config.model.NotificationTopic
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * The app's predefined notification topics, read once from the bundled notification_topics.json,
 * and the topics the notification service has reported as subscribed.
 */
object NotificationConfig {
    val notificationTopics: List<NotificationTopic> by lazy {
        NotificationConfig::class.java.getResourceAsStream("/notification_topics.json")!!.reader().use {
            Gson().fromJson(it, object : TypeToken<List<NotificationTopic>>() {}.type)
        }
    }

    val subscribedTopics = mutableListOf<NotificationTopic>()

    /** Records a topic once per id. */
    fun addSubscribedTopic(topic: NotificationTopic) {
        if (subscribedTopics.none { it.id == topic.id }) subscribedTopics.add(topic)
    }
}
