/*
 * Stores user-added online places in a private SharedPreferences file, one serialized Data record
 * per place, keyed by the uid of the place's source. putAGSFolder writes a record stamped with the
 * current time. getAGS reads every record back into a Place and sorts the result with
 * Place.TimeComparator. deleteAGS removes a record by uid. While reading, getAGS drops records
 * that fail to decode or whose deleted-style source no longer exists, collecting those removals in
 * one editor that is applied after the loop. getAGSPlaces only filters an in-memory list and does
 * not touch storage.
 */
package com.zenvozo.cm_library_online;

import android.content.Context;
import android.content.SharedPreferences;

import com.zenvozo.ade.core.manager.Manager;
import com.zenvozo.ade.core.util.code.Reduction;
import com.zenvozo.ade.core.util.collection.CollectionUtils;
import com.zenvozo.ade.core.util.stream.SerializableUtils;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.CloudSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.DeletedSource;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;
import com.zenvozo.carrymap.debuglog.DebugLog;
import com.zenvozo.cm_types.AGPlace;
import com.zenvozo.cm_types.Place;
import com.zenvozo.cm_types.WMSItem;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AGSPlaceManager extends Manager {
	
    private final static String TAG = AGSPlaceManager.class.getName();
    
    /**
     * The preference file name comes from the class name, so every instance of this manager reads
     * and writes the same stored set.
     */
    private final static String KEY_AGS_PLACES = TAG + ".key_ags_places";

    private final SharedPreferences agsPreferences;

    public AGSPlaceManager() {
        agsPreferences = getSharedPreferences(KEY_AGS_PLACES, Context.MODE_PRIVATE);
    }

    /**
     * True when a record exists under the source's uid; two places with the same source uid share
     * one record.
     */
    public boolean containsAGS(Source source) {
        return agsPreferences.contains(source.getUid());
    }

    /**
     * Возвращает элементы типов ARC_GIS и ARC_GIS_ITEM.
     */
    public List<Item> getAGSPlaces(List<Item> blockItems) {
        // The result holds all ARC_GIS items first, then all ARC_GIS_ITEM items, each group in
        // input order; any other type is dropped.
        ArrayList<Item> arcGisPlaces = CollectionUtils.filter(Place.Type.ARC_GIS, blockItems, new Place.TypeFilter());
        ArrayList<Item> arcGisItemPlaces = CollectionUtils.filter(Place.Type.ARC_GIS_ITEM, blockItems, new Place.TypeFilter());
        ArrayList<Item> agsPlaces = new ArrayList<Item>();
        agsPlaces.addAll(arcGisPlaces);
        agsPlaces.addAll(arcGisItemPlaces);
        return agsPlaces;
    }

    /**
     * Saving a place whose source uid is already stored overwrites that record and resets its
     * timestamp to now.
     */
    public void putAGSFolder(Place place) {
        try {
            Source source = place.getSource();
            // The timestamp written here becomes the place's creation time on load, and
            // PlaceActions offers delete only when that time is non-zero.
            String serializableString = SerializableUtils.toString(new Data(place, System.currentTimeMillis()));
            agsPreferences.edit().putString(source.getUid(), serializableString).apply();
        } catch (IOException e) {
            // A serialization failure is only logged: nothing is written and the caller is not
            // told.
            DebugLog.v(e.getMessage());
        }
    }

    /**
     * Returns false without writing when no record exists for the uid, so callers can tell whether
     * anything was removed.
     */
    public boolean deleteAGS(Place place) {
        if (containsAGS(place.getSource())) {
            String uid = place.getSource().getUid();
            agsPreferences.edit().remove(uid).apply();
            return true;
        }
        return false;
    }

    public List<Place> getAGS() throws InterruptedException {
        Map<String, ?> pairs = agsPreferences.getAll();
        List<Place> agServices = new ArrayList<Place>(pairs.size());

        // One editor collects every removal made during the loop, including those queued by
        // convertToPlace, and is applied once after it.
        SharedPreferences.Editor editor = agsPreferences.edit();

        for (Map.Entry<String, ?> entry : pairs.entrySet()) {
            // If this throws, the method exits before editor.apply, so removals queued so far are
            // not applied.
            Reduction.assertThreadInterrupted();
            try {
                Place place = convertToPlace(editor, SerializableUtils.fromString(Data.class, (String) entry.getValue()));
                if (place != null) {
                    agServices.add(place);
                }
            } catch (Exception e) {
                // Any failure to decode or convert a record, such as a string from an incompatible
                // Data class, deletes that record instead of failing the whole load.
                editor.remove(entry.getKey());
            }
        }
        editor.apply();

        Collections.sort(agServices, new Place.TimeComparator());
        return agServices;
    }

    /**
     * Returns null and queues the uid for removal when the source is a DeletedSource reporting it
     * no longer exists, unless it is also a CloudSource; otherwise it rebuilds a concrete place
     * from the stored type.
     */
    private Place convertToPlace(SharedPreferences.Editor editor, Data data) {
        Place place;
        Source source = data.source;

        String uid = source.getUid();
        if (source instanceof DeletedSource && !((DeletedSource) source).exists()
                && !(source instanceof CloudSource)) {
            editor.remove(uid);
            return null;
        }

        // ARC_GIS_ITEM and WMS_ITEM are rebuilt as AGPlace and WMSItem; any other type becomes a
        // plain Place carrying that type.
        if (data.type == Place.Type.ARC_GIS_ITEM) {
            place = new AGPlace(data.source, data.name, data.description);
        } else if (data.type == Place.Type.WMS_ITEM) {
            place = new WMSItem(data.source, data.name, data.description);
        } else {
            place = new Place(data.source, data.type, data.name, data.description);
        }
        place.setCreationTime(data.creationTime);

        return place;
    }

    /**
     * Snapshot of the persisted place fields; the Place object itself is not serialized. Changing
     * these fields or serialVersionUID makes older stored strings fail to decode, and getAGS then
     * deletes them.
     */
    private static class Data implements Serializable {

        private static final long serialVersionUID = -1369311897767787825L;

        private final Source source;
        private final Place.Type type;
        private final String name;
        private final String description;
        private final long creationTime;

        public Data(Place place, long creationTime) {
            source = place.getSource();
            type = place.getType();
            name = place.getName();
            description = place.getDescription();
            this.creationTime = creationTime;
        }
    }
}
