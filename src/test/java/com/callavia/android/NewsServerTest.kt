package com.callavia.android

import android.content.Context
import android.os.Looper
import com.callavia.android.db.Prefs
import com.loopj.android.http.JsonHttpResponseHandler
import cz.msebera.android.httpclient.Header
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.net.Socket
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

/**
 * Runs the app as Robolectric starts it, against the stub news server (stubs/news_server.py),
 * which the first test class starts and the end of the test run stops. Volley, loopj and the
 * Tasks listener deliver on the main looper, so a call is awaited by idling it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class NewsServerTest {
    val app get() = RuntimeEnvironment.getApplication() as CallaviaApplication

    /** The app's start has registered its token and saved it. */
    @Before
    fun awaitStart() = idleUntil { Prefs.getFirebaseToken().isNotEmpty() }

    fun signIn(authToken: String?) = savePref("auth_token", authToken)

    fun saveForYouSections(sectionIds: String) = savePref("for_you_sections", sectionIds)

    /**
     * commit writes synchronously, so the app reads the value at once. A null value removes the
     * key, which signs the user out.
     */
    private fun savePref(key: String, value: String?) =
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putString(key, value).commit()

    /**
     * Each pass runs the main looper's due tasks, then sleeps 5 ms so network threads can answer.
     * It throws IllegalStateException once 10 s have passed without done.
     */
    fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "No answer in 10 s" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /**
     * The coroutine runs on this thread until it first suspends, and its resumption only happens
     * while the main looper is idled. getOrThrow rethrows a failure, such as the ClientError that
     * RepositoryTest expects.
     */
    fun <T> await(call: suspend () -> T): T {
        var result: Result<T>? = null
        call.startCoroutine(Continuation(EmptyCoroutineContext) { result = it })
        idleUntil { result != null }
        return result!!.getOrThrow()
    }

    /** Runs an APIService call and returns what its handler was given. */
    fun call(request: (JsonHttpResponseHandler) -> Unit) = Answer().also { request(it); idleUntil { it.done } }

    /**
     * Only the three overridden callbacks set done. An answer routed to any other loopj callback
     * leaves done false, and call then times out.
     */
    class Answer : JsonHttpResponseHandler() {
        var body: Any? = null
        var done = false
        /**
         * Fails when the answer was an array or null; read body for those.
         */
        val json get() = body as JSONObject

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONObject?) = finish(response)

        override fun onSuccess(statusCode: Int, headers: Array<Header>?, response: JSONArray?) = finish(response)

        override fun onFailure(statusCode: Int, headers: Array<Header>?, throwable: Throwable?, errorResponse: JSONObject?) =
            finish(errorResponse)

        private fun finish(response: Any?) {
            body = response
            done = true
        }
    }

    companion object {
        @BeforeClass
        @JvmStatic
        fun startNewsServer() {
            // Reuses a server that is already listening, such as one started by an earlier test
            // class in the same JVM.
            if (answers()) return
            // The path is relative to the working directory. stderr is merged into stdout and
            // written to target/news-server.log.
            val server = ProcessBuilder("python3", "stubs/news_server.py").redirectErrorStream(true)
                .redirectOutput(File("target/news-server.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { server.destroy() })
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 50 ms until the port accepts. It fails if the process exits or 10 s
            // pass.
            while (!answers()) {
                check(server.isAlive && System.currentTimeMillis() < deadline) { "The news server did not start" }
                Thread.sleep(50)
            }
        }

        /**
         * Any IOException, a refused connection or otherwise, counts as not up yet.
         */
        private fun answers() = try {
            Socket("127.0.0.1", 443).close()
            true
        } catch (e: IOException) {
            false
        }
    }
}
