/*
 * Holds the thumbnail items from a server reply, read by Gson, and finds one of them by id.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ThumbnailsResponse extends ServerResponse {
    private static final long serialVersionUID = 6456332697363102232L;

    @Expose
    @SerializedName("items")
    private List<ThumbnailItem> items = new ArrayList<>();

    /**
     * Gives an empty list when the field was set to null, such as by a JSON null, so callers can
     * loop over it without a check.
     */
    public List<ThumbnailItem> getItems() {
        return items == null ? Collections.<ThumbnailItem>emptyList() : items;
    }

    /**
     * Linear search: a null key or no matching id gives null, and with duplicate ids the first one
     * wins.
     */
    public ThumbnailItem findThumbnail(String thumbnailKey) {
        if (thumbnailKey == null)
            return null;
        for (ThumbnailItem thumbnail : getItems()) {
            if (thumbnail.getId().equals(thumbnailKey))
                return thumbnail;
        }
        return null;
    }
}
