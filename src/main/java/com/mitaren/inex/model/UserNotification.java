/*
 * Notification record built from a server JSON object or from a Parcel, with getters for display
 * and a Parcelable round trip. The JSON constructor has no "error" check; it sets fields in key
 * order until one read fails and keeps whatever was set before that.
 */
package com.mitaren.inex.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserNotification extends Application implements Parcelable {

    private long id;
    private long itemId;
    private long fromUserId;
    private int createdAt;
    private int type;
    private String fromUsername;
    private String fromUserAvatar;
    private String itemTitle;
    private String timeAgo;

    /**
     * Keys are read as id, type, itemId, fromUserId, fromUserUsername, fromUserAvatar, timeAgo,
     * createAt, itemTitle; a missing "timeAgo", for example, leaves timeAgo, createdAt and
     * itemTitle at null, 0 and null while the earlier fields stay set.
     */
    public UserNotification(JSONObject json) {
        try {
            setId(json.getLong("id"));
            setType(json.getInt("type"));
            setItemId(json.getLong("itemId"));
            setFromUserId(json.getLong("fromUserId"));
            // The key is "fromUserUsername" but the field is fromUsername.
            setFromUsername(json.getString("fromUserUsername"));
            setFromUserAvatar(json.getString("fromUserAvatar"));
            setTimeAgo(json.getString("timeAgo"));
            // The server key "createAt" fills createdAt.
            setCreatedAt(json.getInt("createAt"));
            setItemTitle(json.getString("itemTitle"));
        } catch (Throwable t) {
        }
    }

    /**
     * Android finds this static field by name to rebuild notifications; createFromParcel delegates
     * to the private constructor and newArray allocates a typed array.
     */
    public static final Creator<UserNotification> CREATOR = new Creator<UserNotification>() {
        public UserNotification createFromParcel(Parcel source) {
            return new UserNotification(source);
        }

        public UserNotification[] newArray(int size) {
            return new UserNotification[size];
        }
    };

    /**
     * Must mirror writeToParcel's order: id, itemId, fromUserId, createdAt, type, fromUsername,
     * fromUserAvatar, timeAgo, itemTitle.
     */
    private UserNotification(Parcel in) {
        setId(in.readLong());
        setItemId(in.readLong());
        setFromUserId(in.readLong());
        setCreatedAt(in.readInt());
        setType(in.readInt());
        setFromUsername(in.readString());
        setFromUserAvatar(in.readString());
        setTimeAgo(in.readString());
        setItemTitle(in.readString());
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings go through writeString, which accepts null, so fields the JSON never set come
        // back as null.
        dest.writeLong(id);
        dest.writeLong(getItemId());
        dest.writeLong(getFromUserId());
        dest.writeInt(createdAt);
        dest.writeInt(getType());
        dest.writeString(getFromUsername());
        dest.writeString(getFromUserAvatar());
        dest.writeString(getTimeAgo());
        dest.writeString(itemTitle);
    }


    public int getType() {
        return type;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }


    public long getFromUserId() {
        return fromUserId;
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getTimeAgo() {
        return timeAgo;
    }


    public long getItemId() {
        return itemId;
    }

    public String getItemTitle() {
        return itemTitle;
    }


    // setters

    private void setType(int type) {
        this.type = type;
    }

    private void setId(long id) {
        this.id = id;
    }


    private void setTimeAgo(String timeAgo) {
        this.timeAgo = timeAgo;
    }

    private void setCreatedAt(int createdAt) {
        this.createdAt = createdAt;
    }

    private void setItemId(long itemId) {
        this.itemId = itemId;
    }

    private void setFromUsername(String fromUsername) {
        this.fromUsername = fromUsername;
    }


    private void setFromUserId(long fromUserId) {
        this.fromUserId = fromUserId;
    }

    private void setFromUserAvatar(String fromUserAvatar) {
        this.fromUserAvatar = fromUserAvatar;
    }

    private void setItemTitle(String itemTitle) {
        this.itemTitle = itemTitle;
    }
}
