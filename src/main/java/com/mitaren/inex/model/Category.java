/*
 * Holds one category parsed from JSON with the opt getters. A missing or mistyped key yields a
 * default value instead of a JSONException, which would abort the caller's loop over the whole
 * list.
 */
package com.mitaren.inex.model;

import org.json.JSONObject;

/**
 * One entry of account.getSettings' categories list.
 */
public class Category {

    private int id;
    private String title;
    private int itemsCount;
    private String thumbnailUrl;

    public Category(JSONObject json) {
        id = json.optInt("id");
        title = json.optString("title");
        itemsCount = json.optInt("itemsCount");
        thumbnailUrl = json.optString("thumbnailUrl");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
