/*
 * String constants that items return from getShareType, for example SHARE_TYPE_FILE for file
 * items.
 */
package com.zenvozo.cm_types;

public interface ShareItem extends
		com.zenvozo.carrymap.controls.core.explorer2.item.ShareItem {

	String SHARE_TYPE_FILE = "file";
	String SHARE_TYPE_GPKG = "gpkg";
	String SHARE_TYPE_POINTER = "pointer";
}
