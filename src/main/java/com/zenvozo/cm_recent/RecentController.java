/*
 * Stores one named recent list in two SharedPreferences files: one maps each source uid to a
 * serialized record of the source and its open time, and the other maps uids to open times,
 * including the parent uid of any child source. put writes both files. getAll deserializes the
 * records, orders them newest first, caps them at twenty and builds items through the factory.
 * Reads drop entries whose source was deleted or whose parent is gone, and removals that must
 * reach every list go through RecentManager.
 */
package com.zenvozo.cm_recent;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.core.util.stream.SerializableUtils;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.ChildSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

class RecentController {

   private static final String OPEN_TIME_PREFERENCES = ".open_time";
   private static final String SOURCE_PREFERENCES = ".source";

   private static final String TAG = RecentController.class.getName();
   /**
    * Cap on the sources that getAll returns; older valid records beyond it lose their source
    * entry.
    */
   private static final int RESULT_COUNT = 20;

   private final RecentManager recentManager;
   private final SharedPreferences sourcePreferences;
   private final SharedPreferences openTimePreferences;
   private final String name;

   private ItemFactory factory;

   public RecentController(Context context, RecentManager recentManager, ItemFactory factory, String name) {
      this.recentManager = recentManager;
      this.factory = factory;
      this.name = name;
      sourcePreferences = context.getSharedPreferences(name + SOURCE_PREFERENCES, 0);
      openTimePreferences = context.getSharedPreferences(name + OPEN_TIME_PREFERENCES, 0);
   }

   public String getName() {
      return name;
   }

   public void setItemFactory(ItemFactory factory) {
      this.factory = factory;
   }

   /**
    * Checks open times, which also hold parent uids, so the list can count as non-empty while it
    * has no source records.
    */
   public boolean isEmpty() {
      return openTimePreferences.getAll().isEmpty();
   }

   /**
    * Returns 0 for an unknown uid; a stored time whose source is no longer valid is purged from
    * all lists and also reported as 0.
    */
   public long getOpenTime(Item item) {
      Source source = item.getSource();
      String uid = source.getUid();
      long openTime = openTimePreferences.getLong(uid, 0);
      if (openTime != 0 && !isValid(source)) {
         // means that it corresponds to the absent file or parent node is absent
         recentManager.delete(uid);
         openTime = 0;
      }
      return openTime;
   }

   /**
    * A child source stays valid only while its parent uid still has an open time in this list.
    */
   private boolean isValid(Source source) {
      if (source instanceof DeletedSource && !((DeletedSource) source).exists()) {
         return false;
      }
      if (source instanceof ChildSource) {
         Source parent = ((ChildSource) source).getParentSource();
         return openTimePreferences.contains(parent.getUid());
      }
      return true;
   }

   /**
    * Sources the factory does not accept are ignored, so one put from RecentManager lands only in
    * the lists that suit it; the parent time is written in the same editor, which keeps the child
    * valid for isValid.
    */
   public void put(Item item, long openTime) {
      Source source = item.getSource();
      String uid = source.getUid();
      if (factory.isSuitable(source)) {
         Data data = new Data(source, openTime);
         String sourceValue = data.toString();
         sourcePreferences.edit().putString(uid, sourceValue).apply();

         SharedPreferences.Editor openTimeEditor = openTimePreferences.edit();
         putParent(openTimeEditor, source, openTime);
         openTimeEditor.putLong(uid, openTime);
         openTimeEditor.apply();
      }
   }

   private void putParent(SharedPreferences.Editor preferencesEditor, Source source, long time) {
      if (source instanceof ChildSource) {
         String parentUid = ((ChildSource) source).getParentSource().getUid();
         preferencesEditor.putLong(parentUid, time);
      }
   }

   public boolean delete(Item item, long openTime) {
      String uid = item.getSource().getUid();
      if (openTimePreferences.contains(uid)) {
         delete(uid);
         return true;
      }
      return false;
   }

   /**
    * Package-private so RecentManager can clear a uid from both files of each list.
    */
   void delete(String uid) {
      sourcePreferences.edit().remove(uid).apply();
      openTimePreferences.edit().remove(uid).apply();
   }

   /**
    * Checks for interruption before each item, so a cancelled task stops early; sources the
    * factory cannot build are skipped.
    */
   public List<Item> getAll() throws InterruptedException {
      List<Item> result = new ArrayList<>();
      for (Source source : getAllSources()) {
         Reduction.assertThreadInterrupted();
         Item item = factory.build(source);
         if (item != null) {
            result.add(item);
         }
      }
      return result;
   }

   private List<Source> getAllSources() throws InterruptedException {
      List<Data> dataList = new ArrayList<>();
      for (Map.Entry<String, ?> entry : sourcePreferences.getAll().entrySet()) {
         Reduction.assertThreadInterrupted();
         Data data = convertToData(entry);
         if (data != null) {
            dataList.add(data);
         }
      }
      // Data compares by time, so the reverse order puts the newest first.
      Collections.sort(dataList, Collections.reverseOrder());
      return convertToSource(dataList);
   }

   /**
    * A record that cannot be read back is purged from every list and dropped.
    */
   private Data convertToData(Map.Entry<String, ?> entry) {
      try {
         return SerializableUtils.fromString(Data.class, (String) entry.getValue());
      } catch (Exception e) {
         recentManager.delete(entry.getKey());
         return null;
      }
   }

   /**
    * With 25 readable existing records, the newest 20 are returned and the 5 oldest lose only
    * their source record, keeping their open times; a deleted source that no longer exists is
    * purged from every list wherever it sits.
    */
   private List<Source> convertToSource(List<Data> dataList) {
      List<Source> result = new ArrayList<>();
      int count = 0;
      for (Data data : dataList) {
         Source source = data.source;
         String uid = source.getUid();
         boolean isSkipped = isSkipped(source);
         boolean isValid = !isSkipped && count < RESULT_COUNT;
         if (isValid) {
            result.add(source);
            count++;
         } else {
            if (!isSkipped) {
               sourcePreferences.edit().remove(uid).apply();
            } else {
               recentManager.delete(uid);
            }
         }
      }
      return result;
   }

   private boolean isSkipped(Source source) {
      return source instanceof DeletedSource && !((DeletedSource) source).exists();
   }

   /**
    * Serialized pair stored as a string in the source file; the fixed serialVersionUID lets stored
    * strings deserialize while the class stays compatible.
    */
   private static class Data implements Serializable, Comparable<Data> {

      private static final long serialVersionUID = -8577222564658246868L;

      private final Source source;
      private final long time;

      public Data(Source source, long time) {
         this.source = source;
         this.time = time;
      }

      /**
       * Yields null when serialization fails.
       */
      @Override
      public String toString() {
         try {
            return SerializableUtils.toString(this);
         } catch (IOException e) {
            return null;
         }
      }

      @Override
      public int compareTo(Data another) {
         return (Long.valueOf(time)).compareTo(another.time);
      }
   }
}
