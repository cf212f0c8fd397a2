/*
 * Immutable serializable record of one gallery entry. GalleryManager stores it as a string keyed
 * by source name.
 */
package com.zenvozo.cm_types;

import java.io.Serializable;

public class GalleryInfoModel implements Serializable {

    // 数据库ID
    private String itemId;
    // 名字
    private String name;
    // 描述
    private String description;
    // 缩略图
    private String thumbnailId;
    // 是否加密
    private boolean encrypted;
    /**
     * Fixed so strings stored earlier still deserialize, as long as the fields stay compatible.
     */
    private static final long serialVersionUID = -5269698828567930354L;

    /**
     * 构造方法
     * @param itemId
     * @param name
     * @param description
     * @param thumbnailId
     * @param encrypted
     */
    public GalleryInfoModel(String itemId, String name, String description, String thumbnailId, boolean encrypted) {
        this.itemId = itemId;
        this.name = name;
        this.description = description;
        this.thumbnailId = thumbnailId;
        this.encrypted = encrypted;
    }

    // getters

    public String getItemId() {
        return this.itemId;
    }

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public String getThumbnailId() {
        return this.thumbnailId;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }
}
