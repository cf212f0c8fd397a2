/*
 * Chooses the concrete class for each catalog item during Gson deserialization. Objects with a
 * non-null items field become FolderItem, and everything else becomes a plain CatalogItem.
 * Children inside items pass through this same adapter, so folders can nest at any depth.
 */
package com.zenvozo.cm_cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class CatalogItemAdapter implements JsonDeserializer<CatalogItem> {

    @Override
    public CatalogItem deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // The adapter is registered again here so each child in a FolderItem's items list is
        // dispatched the same way.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(CatalogItem.class, new CatalogItemAdapter())
                .create();

        try {
            JsonElement elem = jsonObject.get("items");
            if (elem != null && !elem.isJsonNull()) {
                return gson.fromJson(json, FolderItem.class);
            } else {
                // Leaves use a Gson without the adapter. With it registered, deserializing
                // CatalogItem would call back into this method without end.
                return new GsonBuilder().create().fromJson(json, CatalogItem.class);
            }
        } catch (ClassCastException |IllegalStateException e) {
                return new GsonBuilder().create().fromJson(json, CatalogItem.class);
        }
    }

}
