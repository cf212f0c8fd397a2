/*
 * One catalog entry as deserialized from the server's JSON, exposed read-only through getters. A
 * few getters normalize their values. Entries with children are represented by the FolderItem
 * subclass, which overrides getItems.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class CatalogItem implements Serializable {

    private static final long serialVersionUID = -8535608545487707656L;

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("details")
    private String details;

    @Expose
    @SerializedName("sizeInBytes")
    private long sizeInBytes;

    @Expose
    @SerializedName("modifyDate")
    private long modifyDate;

    @Expose
    @SerializedName("version")
    private String version;

    @Expose
    @SerializedName("type")
    private String type;

    @Expose
    @SerializedName("fileType")
    private String fileType;

    @Expose
    @SerializedName("thumbnailId")
    private String thumbnailId;

    /**
     * Boxed so that a missing JSON field stays null; getEncrypted treats null as false.
     */
    @Expose
    @SerializedName("encrypted")
    private Boolean encrypted;

    //====================================================================================================
    //======================= GET DATA
    //====================================================================================================


    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Each doubled dot collapses to one, so "map..cmf" becomes "map.cmf". The replacement does not
     * overlap, so "a...b" becomes "a..b". A null name throws NullPointerException.
     */
    public String getName() {
        //убираем удвоенные точки в имени
        return name.replace("..", ".");
    }

    public String getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public long getModifyDate() {
        return modifyDate;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    /**
     * Plain entries have no children; FolderItem overrides this.
     */
    public List<CatalogItem> getItems() {
        return Collections.emptyList();
    }

    public String getType() {
        // A missing type becomes the empty string, which matches none of the Folder, Block or File
        // checks.
        return type == null ? "" : type;
    }

    public String getFileType() {
        return fileType;
    }

    public boolean getEncrypted() {
        return encrypted != null && encrypted;
    }

}
