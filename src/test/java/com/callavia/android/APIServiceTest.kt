/*
 * Exercises APIService's loopj calls against the stub news server, and the bookmark sync between
 * DbUtil and the signed-in user's server lists. Most tests hand call an Answer and read the JSON
 * it was given. The topic tests also drive the app's NotificationRepository through await. Random
 * tokens and reader ids give each test its own device and user on the server.
 */
package com.callavia.android

import android.os.Looper
import android.text.format.DateUtils
import com.callavia.android.db.Prefs
import com.callavia.android.db.model.Bookmark
import com.callavia.android.sections.DbUtil
import com.callavia.android.services.APIService
import com.loopj.android.http.RequestParams
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.UUID

class APIServiceTest : NewsServerTest() {
    /**
     * Keeps the array's order, so the assertions also check result order.
     */
    private fun ids(results: JSONArray) = (0 until results.length()).map { results.getJSONObject(it).getString("id") }

    /**
     * previewUrl and mediaUrl stay null and synced stays false.
     */
    private fun bookmark(id: String, type: String) = Bookmark().apply { this.id = id; title = "Saved $id"; date = "2026-12-17"; contentType = type }

    @Test
    fun getArticle() {
        assertEquals("Council approves the rail yard park", call { APIService.getArticle("a1", it) }.json.getString("title"))
    }

    @Test
    fun searchTakesAtMost25AndLeavesTheEEditionOut() {
        val params = RequestParams().apply { put("q", "park"); put("l", "1") }
        // The expected ids hold no e-edition asset, although getAssetsForAuthor shows the server
        // has e1.
        assertEquals(listOf("a1", "v1"), ids(call { APIService.search(params, it) }.json.getJSONArray("results")))
    }

    @Test
    fun forYouRecommendedSearchesTheSavedSections() {
        // Saved as "sports,news", so Prefs.getForYouSections yields both ids in that order.
        saveForYouSections("sports,news")
        val answer = call { APIService.getForYouItem("recommended", 1, 2, it) }.json
        // total reports all 4 matches, while results carries only 2 of them.
        assertEquals(4, answer.getInt("total"))
        assertEquals(listOf("v1", "a2"), ids(answer.getJSONArray("results")))
    }

    @Test
    fun getAssetsForAuthor() {
        assertEquals(listOf("a1", "v1", "e1"), ids(call { APIService.getAssetsForAuthor("u1", it) }.json.getJSONArray("results")))
    }

    @Test
    fun getUPublicUserInfo() {
        assertEquals("Sam Okafor", call { APIService.getUPublicUserInfo("u2", it) }.json.getString("name"))
    }

    @Test
    fun eEditionFromPublicationToPdf() {
        // The publications answer is an array, so it is read from body rather than json.
        assertEquals("SunStar", (call { APIService.getListPublications(it) }.body as JSONArray).getJSONObject(1).getString("id"))
        // The id reaches the server with its spaces and '&' taken out.
        val edition = (call { APIService.getListEditions("Sun & Star", it) }.body as JSONArray).getJSONObject(0)
        // An unknown publication is answered with an object holding an error member instead of an
        // array.
        assertTrue(call { APIService.getListEditions("Nowhere", it) }.json.has("error"))
        // Each step feeds an id from the previous answer: the edition id gives pages, a page id
        // gives its data, and the edition's uuid gives the PDF.
        val pages = call { APIService.getPageList(edition.getString("id"), it) }.json.getJSONArray("pages")
        assertEquals(3, pages.length())
        assertEquals(2, call { APIService.getPageData(pages.getJSONObject(1).getString("id"), it) }.json.getInt("number"))
        // The PDF reports the same 3 pages that the page list held.
        assertEquals(3, call { APIService.getPDFData(edition.getString("uuid"), it) }.json.getInt("pages"))
    }

    @Test
    fun setVideoMarkerForTheSignedInUser() {
        signIn("reader-video")
        assertTrue(call { APIService.setVideoMarker("v1", 42, it) }.json.getBoolean("success"))
    }

    @Test
    fun registerSubscribeAndUnsubscribeTopics() {
        val token = UUID.randomUUID().toString()
        fun topics() = ids(call { APIService.getSubscribedTopics("topics", token, it) }.json.getJSONArray("topics"))
        // Registration comes first. Subscribe, then unsubscribe, must take the listed topics from
        // sports back to empty.
        assertTrue(call { APIService.registerADeviceToFirebase(token, it) }.json.getBoolean("success"))
        assertTrue(call { APIService.subscribeUnSubscribeTopics("subscribe", token, "sports", it) }.json.getBoolean("success"))
        assertEquals(listOf("sports"), topics())
        assertTrue(call { APIService.subscribeUnSubscribeTopics("unsubscribe", token, "sports", it) }.json.getBoolean("success"))
        assertEquals(emptyList<String>(), topics())
    }

    @Test
    fun aTopicOutsideThePredefinedOnesIsUnsubscribed24HoursAfterItIsFirstSeen() {
        val token = UUID.randomUUID().toString()
        val repository = app.notificationRepository
        assertTrue(await { repository.registerFirebaseToken(token) })
        // Also saved as the app's token, as the app's start does after registering.
        Prefs.saveFirebaseToken(token)
        await { repository.subscribe(token, "sports") }
        await { repository.subscribe(token, "breaking") }
        // A stale time on breaking, which the next listing must reset to 0.
        Prefs.saveUnsubscribeTopicTime("breaking", 1)

        // The first listing records when sports was first seen. A second listing must leave that
        // time unchanged, and breaking's stale time must be cleared.
        call { APIService.getSubscribedTopics("topics", token, it) }
        val firstSeen = Prefs.getUnsubscribeTopicTime("sports")
        assertTrue(firstSeen > 0)
        assertEquals(0, Prefs.getUnsubscribeTopicTime("breaking"))
        call { APIService.getSubscribedTopics("topics", token, it) }
        assertEquals(firstSeen, Prefs.getUnsubscribeTopicTime("sports"))

        // Backdates the first sighting by exactly one day. The next listing clears the time, then
        // sports is dropped on the server, which can lag, so the check idles until only breaking
        // is listed.
        Prefs.saveUnsubscribeTopicTime("sports", System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS)
        call { APIService.getSubscribedTopics("topics", token, it) }
        assertEquals(0, Prefs.getUnsubscribeTopicTime("sports"))
        idleUntil { await { repository.getSubscribedTopics(token) }.map { it.id } == listOf("breaking") }
    }

    @Test
    fun aBookmarkIsSavedToTheServerAndRemovedFromIt() {
        signIn("reader-" + UUID.randomUUID())
        val saved = bookmark("a2", "article")
        // With upload, the row starts unsynced. The wait ends once the server has taken it and the
        // row is synced.
        DbUtil.saveBookmark(saved, true)
        idleUntil { DbUtil.getUnsyncedBookmarks().isEmpty() }
        call { APIService.updateBookmarks(it) }
        // After a sync the one bookmark is still there. equals compares ids only, so the server's
        // copy of a2 also matches.
        assertEquals(listOf(saved), DbUtil.getBookmarks())

        DbUtil.deleteBookmark(saved, true)
        // The removal is awaited through its log entry, tagged "Bookmark Removed" with the asset
        // id as the message.
        idleUntil { ShadowLog.getLogsForTag("Bookmark Removed").any { it.msg == "a2" } }
        call { APIService.updateBookmarks(it) }
        // The next sync must not bring the removed id back from the server.
        assertFalse(DbUtil.isBookmarked("a2"))
    }

    @Test
    fun updateBookmarksUploadsThenMatchesTheServersLists() {
        signIn("reader-" + UUID.randomUUID())
        // The server lists hold a1 and v1. Locally, a1 has a stale title, a2 is synced but absent
        // on the server, and c1 is unsynced and local only.
        call { APIService.addBookmark(bookmark("a1", "article"), it) }
        call { APIService.addBookmark(bookmark("v1", "video"), it) }
        DbUtil.saveBookmark(bookmark("a1", "article").apply { title = "Old title" }, false)
        DbUtil.saveBookmark(bookmark("a2", "article"), false)
        DbUtil.setBookmarkSynced(bookmark("a2", "article"))
        DbUtil.saveBookmark(bookmark("c1", "collection"), false)

        call { APIService.updateBookmarks(it) }
        val bookmarks = DbUtil.getBookmarks().associateBy { it.id }
        // a2 is dropped because it was synced yet missing on the server. c1 remains after its
        // upload, v1 is added, a1 takes the server's title, and every row ends synced.
        assertEquals(setOf("a1", "v1", "c1"), bookmarks.keys)
        assertEquals("Council approves the rail yard park", bookmarks.getValue("a1").title)
        assertEquals("https://news.example/video/v1.mp4", bookmarks.getValue("v1").mediaUrl)
        assertTrue(bookmarks.values.all { it.synced })
    }

    @Test
    fun aSyncKeepsTheBookmarksTheServerHasNotTaken() {
        signIn("reader-" + UUID.randomUUID())
        // A user with no lists yet is answered too.
        call { APIService.updateBookmarks(it) }
        call { APIService.addBookmark(bookmark("a1", "article"), it) }
        // The server has no asset a9, so its upload fails during the sync.
        DbUtil.saveBookmark(bookmark("a9", "article"), false)
        call { APIService.updateBookmarks(it) }
        // a9 stays local and unsynced, while a1 from the server does not show up as unsynced.
        assertEquals(listOf("a9"), DbUtil.getUnsyncedBookmarks().map { it.id })
    }

    @Test
    fun signedOutTheBookmarkCallsSendNothing() {
        // A null value removes the auth token, so UserProfile.isLoggedIn is false.
        signIn(null)
        DbUtil.saveBookmark(bookmark("a1", "article"), true)
        val answer = Answer()
        // The handler is expected never to finish, so idleUntil would time out. A fixed sleep and
        // one idle give any request time to land instead.
        APIService.updateBookmarks(answer)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(answer.done)
        assertEquals(listOf("a1"), DbUtil.getUnsyncedBookmarks().map { it.id })
    }
}
