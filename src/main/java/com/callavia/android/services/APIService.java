/*
 * Sends HTTP requests to one content web service for articles, search, push-notification topics,
 * e-edition publications and pages, video markers, bookmarks and public user profiles. Each public
 * method builds a URL on Utility.getBaseUrlWithoutPrefix(), sends it through a fresh client from
 * getClient, and hands the outcome to a caller-supplied JsonHttpResponseHandler. Many of them
 * first wrap that handler so failures are recorded with Crashlytics. Bookmark sync is a chain:
 * updateBookmarks pushes unsynced local bookmarks through addBookmark, then loadBookmarks fetches
 * the server's list names and calls loadBookmarksLists once per list before merging everything
 * into the local store through DbUtil. The static itemsLoading counter is the only state shared
 * between calls, and both phases of that chain count down on it.
 */
package com.callavia.android.services;

import android.text.format.DateUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.callavia.android.config.NotificationConfig;
import com.callavia.android.config.model.NotificationTopic;
import com.callavia.android.db.Prefs;
import com.callavia.android.db.model.Bookmark;
import com.callavia.android.sections.DbUtil;
import com.callavia.android.user.UserProfile;
import com.callavia.android.utilities.Utility;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method is static and returns as soon as the request is queued. Results arrive only later,
 * through the handler callbacks, so callers must not expect data on return.
 */
public class APIService {

    /**
     * Builds a new client for each request, so the version header and user agent are applied per
     * call and no connection settings carry over from one request to the next.
     */
    private static AsyncHttpClient getClient() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("X-Callavia-Now-API-Version", "3.0");
        // With the two arguments filled in, the agent reads "BLOXNX/9.12.3 (com.tdn.news);
        // Android)".
        client.setUserAgent(String.format("BLOXNX/%s (%s); Android)", "9.12.3", "com.tdn.news"));
        return client;
    }

    /**
     * The article id is concatenated into the query string as given, with no encoding. The raw
     * response goes straight to the caller, with no Crashlytics logging.
     */
    public static void getArticle(String articleID, JsonHttpResponseHandler responseHandler) {

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/get?id=" + articleID + "&app_content=true";

        Log.i("URL-->", url);
        getClient().get(url, null, responseHandler);
    }

    /**
     * Changes the caller's RequestParams in place. It sets "l" to "25" and adds "nsa", replacing
     * any values the caller had already put under those keys.
     */
    public static void search(RequestParams params, JsonHttpResponseHandler responseHandler) {

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search";

        params.put("l", "25");
        params.put("nsa", "eedition");

        getClient().get(url, params, responseHandler);
    }

    /**
     * The token goes into the query string. Success is passed through unchanged. A failure is
     * first recorded with Crashlytics and then forwarded with the same status, headers and body.
     */
    public static void registerADeviceToFirebase(String token, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=register&token=" + token + "&profile=YOUR_NOTIFICATION_PROFILE_ID";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            // Returning false keeps callbacks off the network thread. The library posts them to
            // the looper of the thread that created this handler.
            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * The action string is placed in the URL exactly as given. This file passes "unsubscribe" from
     * getSubscribedTopics; other values come from callers. The topic id is appended last.
     */
    public static void subscribeUnSubscribeTopics(String action, String token, String topicId, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action + "&token=" + token + "&profile=YOUR_NOTIFICATION_PROFILE_ID&topic=" + topicId;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * The current time in milliseconds is added as a timestamp, so each fetch uses a different
     * URL.
     */
    public static void getSubscribedTopics(String action, String token, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/app/notification?action=" + action + "&token=" + token + "&profile=YOUR_NOTIFICATION_PROFILE_ID&timestamp=" + System.currentTimeMillis();
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("topicsSubscribed", response.toString());
                try {
                    // Expects "topics" to hold an array. A missing key throws JSONException, which
                    // the catch below turns into a failure callback carrying the original
                    // response.
                    JSONArray jsonArray = (JSONArray) response.get("topics");
                    List<NotificationTopic> topicsList = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<NotificationTopic>>() {
                    }.getType());

                    // Every reported topic is added to NotificationConfig's subscribed set first.
                    // Only after that is it checked against the predefined topics.
                    List<NotificationTopic> preDefinedTopics = NotificationConfig.INSTANCE.getNotificationTopics();
                    for (NotificationTopic notificationTopic : topicsList) {
                        NotificationConfig.INSTANCE.addSubscribedTopic(notificationTopic);
                        boolean isPredefinedTopic = false;
                        for (NotificationTopic preDefinedTopic : preDefinedTopics) {
                            // Ids are matched without regard to case. A match clears any pending
                            // unsubscribe time, so a topic that becomes predefined again stops its
                            // countdown.
                            if (notificationTopic.getId().equalsIgnoreCase(preDefinedTopic.getId())) {
                                isPredefinedTopic = true;
                                Prefs.saveUnsubscribeTopicTime(notificationTopic.getId(), 0);
                                break;
                            }
                        }
                        // For a non-predefined topic, a stored time of 0 means it has not been
                        // seen yet, and the else branch records the current time. Example: first
                        // seen at T, fetched again at T+25h, the elapsed time exceeds
                        // DAY_IN_MILLIS and the unsubscribe is sent. At T+10h nothing happens.
                        if (!isPredefinedTopic) {
                            long time = Prefs.getUnsubscribeTopicTime(notificationTopic.getId());
                            if (time > 0) {
                                // Topics the server reports but that are not in the predefined
                                // list get a 24-hour grace period, counted from the first fetch
                                // that saw them. Once it has passed, the stored time is reset to 0
                                // and the topic is unsubscribed, with the result ignored.
                                if ((System.currentTimeMillis() - time) >= DateUtils.DAY_IN_MILLIS) {
                                    Prefs.saveUnsubscribeTopicTime(notificationTopic.getId(), 0);
                                    APIService.subscribeUnSubscribeTopics("unsubscribe", Prefs.getFirebaseToken(), notificationTopic.getId(), new JsonHttpResponseHandler());
                                }
                            } else {
                                Prefs.saveUnsubscribeTopicTime(notificationTopic.getId(), System.currentTimeMillis());
                            }
                        }
                    }
                    // Success is reported once every topic has been processed. Any unsubscribe
                    // requests started above may still be in flight at this point.
                    responseHandler.onSuccess(statusCode, headers, response);

                } catch (JSONException | JsonParseException e) {
                    e.printStackTrace();
                    // Gson parse errors and JSON errors both land here. The caller receives the
                    // exception together with the response that failed to parse.
                    responseHandler.onFailure(statusCode, headers, e, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public boolean getUseSynchronousMode() {
                return false;
            }
        });
    }

    /**
     * "recommended" (in any case) is replaced by the user's saved section ids. Any other value is
     * sent as a single section.
     */
    public static void getForYouItem(String sectionItem, int offset, int count, final JsonHttpResponseHandler responseHandler) {
        boolean recommend = sectionItem.equalsIgnoreCase("recommended");
        if (recommend) {
            StringBuilder sectionIds = new StringBuilder();
            for (String sectionId : Prefs.getForYouSections()) {
                sectionIds.append(sectionId).append(",");
            }
            sectionItem = sectionIds.toString();
            // Drops the trailing comma. Example: ["news","sports"] builds "news,sports," and
            // becomes "news,sports". An empty saved list gives "" while still sending
            // recommend=true.
            if (sectionItem.endsWith(",")) {
                sectionItem = sectionItem.substring(0, sectionItem.length() - 1);
            }
        }

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";
        RequestParams params = new RequestParams();
        // "c[]" carries the section ids, "l" the page size and "o" the starting offset. Callers
        // page by advancing offset by count.
        params.put("c[]", sectionItem);
        params.put("l", count);
        params.put("o", offset);

        if (recommend) {
            params.put("recommend", "true");
        }

        params.put("t", "article,video,collection");
        getClient().get(url, params, responseHandler);
    }

    /**
     * Success is overridden only for an array body. A successful object body falls through to the
     * library's default handler and never reaches the caller.
     */
    public static void getListPublications(final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_publications/?app=true";
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getListEditions(String publicationID, final JsonHttpResponseHandler responseHandler) {
        // Removes every "&" and space before the id goes into the query. Example: "A & B" becomes
        // "AB", so the id cannot add extra query parameters.
        String trimmedID = publicationID.replace("&", "").replace(" ", "");
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_editions/?pub_id=" + trimmedID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.d("response", response.toString());
                responseHandler.onSuccess(statusCode, headers, response);
            }

            // Failures with an object body, or none (a network error), and with an array body
            // reach the caller; other failure shapes use the library's default handling.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Posts the playback position with the current auth token. There is no login check here, and
     * the response goes straight to the caller.
     */
    public static void setVideoMarker(String videoId, long seconds, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/video/set_marker/";
        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("asset_id", videoId);
        params.put("seconds", seconds);
        getClient().post(url, params, responseHandler);
    }

    /**
     * Same wrapper pattern as getPageData and getPDFData: an object body is forwarded on success,
     * and object-body failures are logged before being forwarded.
     */
    public static void getPageList(String editionID, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/list_pages/?edition_id=" + editionID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    public static void getPageData(String pageID, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/eedition/get_page/?page_id=" + pageID;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * This path sits outside the webservice/v1 tree used by the other e-edition calls, but it is
     * handled the same way.
     */
    public static void getPDFData(String uuid, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/eedition/mergepdf/?uuid=" + uuid;
        getClient().get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                responseHandler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                responseHandler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    ///////////////////
    // Bookmarks API
    ///////////////////

    public static void addBookmark(final Bookmark bookmark, final JsonHttpResponseHandler handler) {
        // When no user is logged in, nothing is sent and the handler is never called. Callers that
        // count on a callback, such as updateBookmarks, depend on being logged in.
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/add_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        String listName;
        // The list name is derived from the content type: "article" becomes "articles" and "video"
        // becomes "videos". Only "html" is used unchanged.
        if (!bookmark.contentType.equals("html")) {
            listName = bookmark.contentType + "s";
        } else {
            listName = "html";
        }

        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The local copy is marked synced before the caller hears of success. That way a
                // caller that reloads bookmarks in its callback already sees the flag.
                DbUtil.setBookmarkSynced(bookmark);
                Log.d("Bookmark Saved", bookmark.id);
                if (handler != null)
                    handler.onSuccess(statusCode, headers, response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * The server list name is derived the same way as in addBookmark. The local store is not
     * touched here, and no callback reaches the caller on either outcome.
     */
    public static void removeBookmark(final Bookmark bookmark) {
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/remove_asset/";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        String listName;
        if (!bookmark.contentType.equals("html")) {
            listName = bookmark.contentType + "s";
        } else {
            listName = "html";
        }

        params.put("list", listName);
        params.put("app", "editorial");
        params.put("asset", bookmark.id);

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("Bookmark Removed", bookmark.id);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
            }
        });
    }

    /**
     * Shared countdown of outstanding requests. updateBookmarks sets it to the number of pending
     * uploads, and loadBookmarks then resets it to the number of server lists.
     */
    private static int itemsLoading;
    /**
     * Two phases. Bookmarks saved locally but not yet on the server are pushed first, and the
     * server's lists are loaded only after every push has answered.
     */
    public static void updateBookmarks(JsonHttpResponseHandler handler) {
        if (!UserProfile.isLoggedIn())
            return;

        List<Bookmark> bookmarks = DbUtil.getUnsyncedBookmarks();
        if (bookmarks.isEmpty()) {
            loadBookmarks(handler);
        } else {

            // Example: 3 unsynced bookmarks set the counter to 3. Each reply, success or failure,
            // subtracts one, and the third reply starts loadBookmarks exactly once.
            itemsLoading = bookmarks.size();

            for (Bookmark bookmark : bookmarks) {

                addBookmark(bookmark, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }

                    // A failed upload still counts down, so one bad request cannot stop the
                    // reload. The bookmark stays unsynced and is retried on the next call.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        FirebaseCrashlytics.getInstance().recordException(throwable);
                        itemsLoading--;
                        if (itemsLoading == 0)
                            loadBookmarks(handler);
                    }
                });
            }
        }
    }

    /**
     * Fetches the names of the user's lists, loads each list's assets, and reconciles the local
     * store once every list has answered. The handler gets the get_lists response on success.
     */
    private static void loadBookmarks(JsonHttpResponseHandler handler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_lists";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());

        getClient().post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_lists", response.toString());

                try {
                    JSONArray lists = response.getJSONArray("results");

                    // Reassigns the shared counter to the number of lists. The merge below runs
                    // only when it reaches zero.
                    itemsLoading = lists.length();
                    final List<Bookmark> all = new ArrayList<>();

                    // If "results" is empty, the loop never runs. The local bookmarks are then
                    // left untouched and the handler is told at once.
                    if (lists.length() == 0 && handler != null)
                        handler.onSuccess(statusCode, headers, response);
                    // The loop bound reads the shared counter, and callbacks decrement that same
                    // field. This relies on replies being delivered after the loop has finished,
                    // through the looper.
                    for (int i = 0; i < itemsLoading; i++) {
                        loadBookmarksLists(lists.getString(i), new BookmarkReceiver() {
                            @Override
                            public void onReceived(List<Bookmark> bookmarks) {
                                itemsLoading--;
                                all.addAll(bookmarks);
                                if (itemsLoading == 0) {
                                    // Add loaded.
                                    for (Bookmark bookmark : all) {
                                        // Server entries missing locally are saved. Entries
                                        // already present are updated with the server's fields,
                                        // and their id decides which case applies.
                                        if (!DbUtil.isBookmarked(bookmark.id))
                                            DbUtil.saveBookmark(bookmark, false);
                                        else
                                            DbUtil.updateBookmark(bookmark);
                                    }
                                    // Remove deleted. An unsynced bookmark that the lists lack
                                    // has not reached the server yet, so it stays for the next sync.
                                    for (Bookmark bookmark : DbUtil.getBookmarks()) {
                                        // Membership in the server set uses Bookmark's equals. A
                                        // local unsynced entry that the server already holds is
                                        // only flagged synced, and a synced entry the server no
                                        // longer lists is deleted.
                                        if (!bookmark.synced && all.contains(bookmark))
                                            DbUtil.setBookmarkSynced(bookmark);

                                        if (bookmark.synced && !all.contains(bookmark))
                                            DbUtil.deleteBookmark(bookmark, false);
                                    }

                                    if (handler != null)
                                        handler.onSuccess(statusCode, headers, response);
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (handler != null)
                        handler.onFailure(statusCode, headers, ex, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                if (handler != null)
                    handler.onFailure(statusCode, headers, throwable, errorResponse);
            }
        });
    }

    /**
     * Converts one server list into Bookmark objects and gives them to the receiver, which gets
     * one callback for each request sent.
     */
    private static void loadBookmarksLists(String listName, BookmarkReceiver receiver) {
        if (!UserProfile.isLoggedIn())
            return;

        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/assetlist/get_assets";

        RequestParams params = new RequestParams();
        params.put("authtoken", UserProfile.getAuthToken());
        params.put("list", listName);

        getClient().post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d("bookmark_assets", response.toString());

                try {
                    JSONArray array = response.getJSONArray("results");
                    List<Bookmark> items = new ArrayList<>();

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.getJSONObject(i);

                        Bookmark bookmark = new Bookmark();
                        // id, title, start_time and type are required. If any one is missing,
                        // getString throws and the whole list is reported as empty by the catch
                        // below.
                        bookmark.id = item.getString("id");
                        bookmark.title = item.getString("title");
                        bookmark.date = item.getString("start_time");
                        bookmark.contentType = item.getString("type");
                        bookmark.synced = true;

                        // Preview and media URLs are optional and stay unset when the key is
                        // absent or JSON null. The media URL is read only when a media object
                        // exists.
                        if (!item.isNull("preview_url"))
                            bookmark.previewUrl = item.getString("preview_url");

                        if (!item.isNull("media")) {
                            JSONObject media = item.getJSONObject("media");
                            if (!media.isNull("url"))
                                bookmark.mediaUrl = media.getString("url");
                        }

                        items.add(bookmark);
                    }

                    receiver.onReceived(items);
                } catch (Exception ex) {
                    // Errors are reported as an empty list, not by skipping the callback, so the
                    // countdown in loadBookmarks still reaches zero.
                    receiver.onReceived(new ArrayList<>());
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                FirebaseCrashlytics.getInstance().recordException(throwable);
                throwable.printStackTrace();
                // Network failures also report an empty list, for the same reason: the caller's
                // countdown must still complete.
                receiver.onReceived(new ArrayList<>());
            }
        });
    }

    ///////////////
    // Now User
    ///////////////

    public static void getUPublicUserInfo(String userID, JsonHttpResponseHandler responseHandler) {
        // Posts the user id and passes the raw response to the caller, with no login check and no
        // Crashlytics logging.
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/user/get_public_profile";

        RequestParams params = new RequestParams();
        params.put("user", userID);

        getClient().post(url, params, responseHandler);
    }

    /**
     * Uses the same search endpoint as getForYouItem, filtered by author under "a" and capped at 8
     * results through "l".
     */
    public static void getAssetsForAuthor(String authorID, final JsonHttpResponseHandler responseHandler) {
        String url = "https://YOUR_API_KEY:YOUR_API_SECRET@" + Utility.getBaseUrlWithoutPrefix() + "tncms/webservice/v1/editorial/search/";

        RequestParams params = new RequestParams();
        params.put("a", authorID);
        params.put("l", 8);

        getClient().get(url, params, responseHandler);
    }

    /**
     * Callback for loadBookmarksLists. It receives the parsed bookmarks of one list, or an empty
     * list after any failure.
     */
    private interface BookmarkReceiver {
        void onReceived(List<Bookmark> bookmarks);
    }

}
