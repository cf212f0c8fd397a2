package com.zenvozo.cm_cloud;

import androidx.room.Database;
import androidx.room.RoomDatabase;

@Database(entities = {ThumbnailItem.class}, version = 1, exportSchema = false)
public abstract class ThumbnailDatabase extends RoomDatabase {

    public abstract ThumbnailItemDao thumbnailItemDao();
}
