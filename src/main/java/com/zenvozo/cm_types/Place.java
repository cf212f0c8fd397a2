/*
 * Explorer directory entry tagged with a Place.Type, whose thumbnail resource id is passed to
 * Directory; HOME, DEVICE and KMZ pass 0. TimeComparator sorts places by type and then by creation
 * time, and TypeFilter keeps only items that are places of a given type.
 */
package com.zenvozo.cm_types;

import com.zenvozo.ade.core.util.collection.filter.Filter;
import com.zenvozo.carrymap.controls.core.explorer2.item.Directory;
import com.zenvozo.carrymap.controls.core.explorer2.item.Item;
import com.zenvozo.carrymap.controls.core.explorer2.source.Source;

import java.util.Comparator;

public class Place extends Directory {
	public static enum Type {
		HOME(0), DEVICE(0), LOCAL(R.drawable.img_catalog_directory), ARC_GIS(
				R.drawable.img_catalog_directory_arcgis), ARC_GIS_ITEM(
				R.drawable.img_catalog_file_arcgis), WMS_ITEM(
				R.drawable.img_catalog_file_wms), KMZ(0);

		private final int thumbnail;

		Type(int thumbnail) {

			this.thumbnail = thumbnail;
		}
	}

	private final Type type;
	private final String name;
	private final String description;
	/**
	 * The constructor does not set this, so it stays 0 until setCreationTime is called.
	 */
	private long creationTime;

	public Place(Source source, Type type, String name, String description) {
		super(source, type.thumbnail);

		this.type = type;
		this.name = name;
		this.description = description;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long time) {
		creationTime = time;
	}

	public static class TimeComparator implements Comparator<Place> {
		@Override
		public int compare(Place p1, Place p2) {
			// Enums compare by declaration order, so HOME sorts before DEVICE, then LOCAL, and so
			// on. For two LOCAL places with creation times 100 and 50, the one at 50 comes first.
			int result = p1.type.compareTo(p2.type);
			if (result == 0) {
				result = Long.valueOf(p1.creationTime).compareTo(
						Long.valueOf(p2.creationTime));
			}
			return result;
		}
	}

	public static class TypeFilter implements Filter<Place.Type, Item> {
		@Override
		public boolean filter(Place.Type type, Item item) {
			// Items that are not Place instances never pass, whatever the type.
			return item instanceof Place && type.equals(((Place) item).type);
		}
	}
}
