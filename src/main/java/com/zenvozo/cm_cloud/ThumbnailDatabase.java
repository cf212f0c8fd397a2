package com.zenvozo.cm_cloud;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/**
 * The thumbnails the server has described, kept between sessions.
 */
@Database(entities = {ThumbnailItem.class}, version = 1, exportSchema = false)
public abstract class ThumbnailDatabase extends RoomDatabase {

    public abstract ThumbnailItemDao thumbnailItemDao();
}
