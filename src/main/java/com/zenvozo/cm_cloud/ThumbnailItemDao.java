/*
 * Stored thumbnail rows by id: getById gives null when none matches, and insert aborts on an id
 * already stored.
 */
package com.zenvozo.cm_cloud;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

@Dao
public interface ThumbnailItemDao {

    @Query("SELECT * FROM ThumbnailItem WHERE id = :id")
    ThumbnailItem getById(String id);

    @Insert
    void insert(ThumbnailItem item);

    @Update
    void update(ThumbnailItem item);
}
