/*
 * Talks to a remote notification web service about device registration and topic subscriptions,
 * and reads the device's Firebase Cloud Messaging token. Every server call takes the same path: it
 * suspends with suspendCoroutine, builds a GET URI from baseUrl with an action parameter plus
 * PROFILE_ID, and adds a VolleyGetRequest to the injected RequestQueue. A Response.Listener
 * resumes the coroutine with the typed value the request delivers, and the continuation is also
 * handed to the request itself. The calls keep no shared mutable state, so nothing fixes their
 * order beyond needing a token string, which getFirebaseToken can supply.
 */
package com.callavia.android.mainactivity.repository

import android.net.Uri
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.messaging.FirebaseMessaging
import com.callavia.android.config.model.NotificationTopic
import com.callavia.android.utilities.network.VolleyGetRequest
import javax.inject.Inject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class NotificationRepositoryImpl @Inject constructor(
    private val requestQueue: RequestQueue
) : NotificationRepository {
    /**
     * Every request URI starts from this endpoint; the methods differ only in the action value and
     * the query parameters after it.
     */
    private val baseUrl = "https://news.example/tncms/webservice/v1/app/notification/"

    override suspend fun registerFirebaseToken(token: String): Boolean =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<Boolean> { response -> cont.resume(response) }
            // appendQueryParameter percent-encodes each value, so characters such as ':' or '/' in
            // a token cannot break the query string.
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "register")
                .appendQueryParameter("token", token)
                .appendQueryParameter("profile", PROFILE_ID)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun updateFirebaseToken(oldToken: String, newToken: String): Boolean =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<Boolean> { response -> cont.resume(response) }
            // This is the only call with no plain token parameter: old_token and new_token travel
            // together in one request.
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "token_refresh")
                .appendQueryParameter("old_token", oldToken)
                .appendQueryParameter("new_token", newToken)
                .appendQueryParameter("profile", PROFILE_ID)
                .build()

            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun getSubscribedTopics(token: String): List<NotificationTopic> =
        suspendCoroutine { cont ->

            val responseListener = Response.Listener<List<NotificationTopic>> { response -> cont.resume(response) }
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "topics")
                .appendQueryParameter("token", token)
                .appendQueryParameter("timestamp", System.currentTimeMillis().toString())
                .appendQueryParameter("profile", PROFILE_ID)
                .build()
            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun subscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<Boolean> { response -> cont.resume(response) }

            // Sends the token together with the topic id; unsubscribe builds an identical URI
            // except for the action value.
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "subscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", PROFILE_ID)
                .build()
            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun unsubscribe(token: String, topicId: String): Boolean =
        suspendCoroutine { cont ->
            val responseListener = Response.Listener<Boolean> { response -> cont.resume(response) }

            // Same parameters as subscribe, so a topicId accepted by one should be accepted by the
            // other.
            val uri = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("action", "unsubscribe")
                .appendQueryParameter("token", token)
                .appendQueryParameter("topic", topicId)
                .appendQueryParameter("profile", PROFILE_ID)
                .build()
            val request = VolleyGetRequest(uri, cont, responseListener)

            requestQueue.add(request)
        }

    override suspend fun getFirebaseToken(): String =
        suspendCoroutine { cont ->
            val listener = OnCompleteListener<String> { task ->
                if (task.isSuccessful) cont.resume(task.result) else cont.resume("")
            }

            // The listener is attached to the Task returned by the token property and fires once,
            // whether the task succeeds or fails.
            FirebaseMessaging.getInstance().token.addOnCompleteListener(listener)
        }

    companion object {
        // Notification profile identifier sent with every request
        private const val PROFILE_ID = "YOUR_NOTIFICATION_PROFILE_ID"
    }
}
