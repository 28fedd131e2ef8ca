package com.callavia.android.db.model;

import java.util.Objects;

/**
 * A bookmarked asset, kept locally and in the signed-in user's asset lists on the server.
 */
public class Bookmark {

    public String id;
    public String title;
    public String date;
    public String contentType;
    public String previewUrl;
    public String mediaUrl;
    public boolean synced;

    /**
     * Two bookmarks are the same asset when their ids match, whatever else differs.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Bookmark && Objects.equals(id, ((Bookmark) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
