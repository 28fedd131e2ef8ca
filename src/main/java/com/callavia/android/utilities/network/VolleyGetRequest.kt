package com.callavia.android.utilities.network

import android.net.Uri
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * A GET to the news web service whose JSON answer is read as [type]: a Boolean from its "success"
 * member, a list from its "topics" or "results" member. The parsed result goes to the listener
 * alone; any error (the network, an HTTP error status, a body that can't be read) resumes [cont]
 * with it instead, so the suspended call throws.
 */
class VolleyGetRequest<T>(
    uri: Uri,
    cont: Continuation<T>,
    private val listener: Response.Listener<T>,
    private val type: Type
) : Request<T>(Method.GET, uri.toString(), Response.ErrorListener { cont.resumeWithException(it) }) {

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        val body = JsonParser.parseString(String(response.data, Charsets.UTF_8)).asJsonObject
        val result = if (type == Boolean::class.javaObjectType) body["success"] else body["topics"] ?: body["results"]
        val value: T = Gson().fromJson(result ?: throw JsonParseException("No result in $body"), type)
        Response.success(value, HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: RuntimeException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    companion object {
        /** Takes the listener's full type, such as List<HourlyWeather>, from the call site. */
        inline operator fun <reified T> invoke(uri: Uri, cont: Continuation<T>, listener: Response.Listener<T>) =
            VolleyGetRequest(uri, cont, listener, object : TypeToken<T>() {}.type)
    }
}
