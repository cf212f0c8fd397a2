/*
 * Holds three recent lists, for opened, added and data-library items, each a RecentController
 * keyed by its Recent name and given its own item factory. Writes fan out: put stamps one current
 * time on every list, and each list keeps the item only if its factory accepts the source; deletes
 * likewise reach every list. Reads target one named list and throw IllegalStateException for an
 * unknown name.
 */
package com.zenvozo.cm_recent;

import android.content.Context;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.carrymap.controls.core.explorer2.ItemFactory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;

import java.util.HashMap;
import java.util.List;

public class RecentManager extends Manager {

   private static final long serialVersionUID = -2928729477911377918L;

   private final HashMap<String, RecentController> controllersMap = new HashMap<>();

   public RecentManager() {
      Context context = getContext();
      controllersMap.put(
            Recent.getOPEN_RECENT(),
            new RecentController(
                  context,
                  this,
                  Recent.shared.getGlobal(),
                  Recent.getOPEN_RECENT()));
      controllersMap.put(
            Recent.getADD_RECENT(),
            new RecentController(
                  context,
                  this,
                  Recent.shared.getMaps(),
                  Recent.getADD_RECENT()));
      controllersMap.put(
            Recent.getGPKG_RECENT(),
            new RecentController(
                  context,
                  this,
                  Recent.shared.getDataLibrary(),
                  Recent.getGPKG_RECENT()));
   }

   /**
    * An unknown name is ignored without error.
    */
   public void setItemFactory(String name, ItemFactory factory) {
      RecentController recent = controllersMap.get(name);
      if (recent != null) {
         recent.setItemFactory(factory);
      }
   }

   /**
    * Returns the first non-zero time found; HashMap order is unspecified, so when several lists
    * hold the item, which time wins is not fixed, and a lookup may purge stale entries as a side
    * effect.
    */
   public long getOpenTime(Item recentItem) {
      for (RecentController recent : controllersMap.values()) {
         long time = recent.getOpenTime(recentItem);
         if (time != 0) {
            return time;
         }
      }
      return 0;
   }

   public void put(Item recentItem) {
      long openTime = System.currentTimeMillis();
      for (RecentController recent : controllersMap.values()) {
         recent.put(recentItem, openTime);
      }
   }

   public void delete(Item recentItem) {
      long openTime = System.currentTimeMillis();
      for (RecentController recent : controllersMap.values()) {
         recent.delete(recentItem, openTime);
      }
   }

   /**
    * Called by controllers to purge a stale or unreadable uid from all three lists at once.
    */
   void delete(String source) {
      for (RecentController recent : controllersMap.values()) {
         recent.delete(source);
      }
   }

   public boolean isEmpty(String name) {
      RecentController recent = controllersMap.get(name);
      if (recent != null) {
         return recent.isEmpty();
      } else {
         throw new IllegalStateException("Unknown specified recent.");
      }
   }

   public List<Item> getAll(String name) throws InterruptedException {
      RecentController recent = controllersMap.get(name);
      if (recent != null) {
         return recent.getAll();
      } else {
         throw new IllegalStateException("Unknown specified recent.");
      }
   }
}
