/*
 * Feed entry model filled either from a server JSON object or from a Parcel, and written back out
 * through Parcelable. Most setters are private, so the two constructors are the only way to fill
 * those fields, while category, logo URL, title, installs count and the installed-item flag also
 * have public setters for later changes. The Parcel constructor and writeToParcel share one fixed
 * field order, and boxed flags travel with writeValue and readValue so a null survives the round
 * trip.
 */
package com.mitaren.inex.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class FeedItem extends Application implements Parcelable {

    private long id;
    private long fromUserId;
    private String fromUserUsername;
    private String fromUserAvatar;
    private int createdAt;
    private String timeAgo;
    private String date;
    private int category;
    private String categoryTitle;
    private String logoUrl;
    private String title;
    private String packageUrl;
    private int installsCount;
    private int itemsCount;
    private int fromUserItemsCount;
    private int fromUserRatingsCount;
    private int fromUserInstallsBackCount;
    private Boolean fromUserLastActive = false;
    private Boolean fromUserItemsToInstall = false;
    /**
     * Unlike the other flags this one starts null, and stays null until the JSON sets it or a
     * parcel carries a value.
     */
    private Boolean fromUserIsItemExist;
    private Boolean fromUserInstalledItem = false;
    private Boolean fromUserToUserCanInstall = false;
    private Boolean fromUserIsHasToWatch = false;
    private Boolean fromUserIsNotPaidMe = false;

    /**
     * Leaves numbers at 0, strings null and flags false, except fromUserIsItemExist, which stays
     * null.
     */
    public FeedItem() {
        super();
    }

    /**
     * Nothing is set when "error" is true, leaving numbers at 0, strings null and flags false. A
     * missing key or wrong type throws inside the try and is swallowed, so fields before the
     * failing key keep their values and the rest keep defaults.
     */
    public FeedItem(JSONObject json) {
        try {
            // getBoolean throws when "error" is missing, so such an object yields an item with
            // every field at its default, the same result as error being true.
            if (!json.getBoolean("error")) {
                setId(json.getLong("id"));
                setFromUserId(json.getLong("fromUserId"));
                setFromUserUsername(json.getString("fromUserUsername"));
                setFromUserAvatar(json.getString("fromUserAvatar"));
                // The server key is "createAt", not "createdAt".
                setCreatedAt(json.getInt("createAt"));
                // date is read before timeAgo here; only the parcel order matters, and there
                // timeAgo comes first.
                setDate(json.getString("date"));
                setTimeAgo(json.getString("timeAgo"));
                setCategory(json.getInt("category"));
                setCategoryTitle(json.getString("categoryTitle"));
                setLogoUrl(json.getString("logoUrl"));
                setTitle(json.getString("title"));
                setPackageUrl(json.getString("packageUrl"));
                setInstallsCount(json.getInt("installsCount"));
                setItemsCount(json.getInt("itemsCount"));
                setFromUserItemsCount(json.getInt("fromUserItemsCount"));
                setFromUserRatingsCount(json.getInt("fromUserRatingsCount"));
                setFromUserInstallsBackCount(json.getInt("fromUserInstallsBackCount"));

                // If parsing stopped before this point the flags stay false.
                setFromUserLastActive(json.getBoolean("fromUserLastActive"));
                setFromUserItemsToInstall(json.getBoolean("fromUserItemsToInstall"));
                // The primitive setter autoboxes, so after a full parse this flag is non-null.
                setFromUserIsItemExist(json.getBoolean("fromUserIsItemExist"));
                setFromUserInstalledItem(json.getBoolean("fromUserInstalledItem"));
                setFromUserToUserCanInstall(json.getBoolean("fromUserToUserCanInstall"));
                setFromUserIsHasToWatch(json.getBoolean("fromUserIsHasToWatch"));
                setFromUserIsNotPaidMe(json.getBoolean("fromUserIsNotPaidMe"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Android finds this static field by name to rebuild FeedItem objects from a parcel;
     * createFromParcel delegates to the private Parcel constructor.
     */
    public static final Creator<FeedItem> CREATOR = new Creator<FeedItem>() {
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        // Used when Android unparcels a typed array of items.
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };

    /**
     * Reads mirror writeToParcel exactly: two longs, two strings, createdAt, timeAgo, date,
     * category, four strings, five ints, then seven boxed flags; reordering either side shifts
     * every later field.
     */
    private FeedItem(Parcel in) {
        setId(in.readLong());
        setFromUserId(in.readLong());
        setFromUserUsername(in.readString());
        setFromUserAvatar(in.readString());
        setCreatedAt(in.readInt());
        setTimeAgo(in.readString());
        setDate(in.readString());
        setCategory(in.readInt());
        setCategoryTitle(in.readString());
        setLogoUrl(in.readString());
        setTitle(in.readString());
        setPackageUrl(in.readString());
        setInstallsCount(in.readInt());
        setItemsCount(in.readInt());
        setFromUserItemsCount(in.readInt());
        setFromUserRatingsCount(in.readInt());
        setFromUserInstallsBackCount(in.readInt());

        setFromUserLastActive((Boolean) in.readValue(Boolean.class.getClassLoader()));
        // Direct field assignment keeps a null read back from the parcel; the setters for these
        // flags take a primitive and would throw when unboxing it.
        fromUserItemsToInstall = (Boolean) in.readValue(Boolean.class.getClassLoader());
        fromUserIsItemExist = (Boolean) in.readValue(Boolean.class.getClassLoader());
        fromUserInstalledItem = (Boolean) in.readValue(Boolean.class.getClassLoader());
        fromUserToUserCanInstall = (Boolean) in.readValue(Boolean.class.getClassLoader());
        fromUserIsHasToWatch = (Boolean) in.readValue(Boolean.class.getClassLoader());
        fromUserIsNotPaidMe = (Boolean) in.readValue(Boolean.class.getClassLoader());

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeLong(getFromUserId());
        dest.writeString(getFromUserUsername());
        // Writes the raw field rather than getFromUserAvatar, so a null avatar stays null after
        // unparceling unless that getter already ran.
        dest.writeString(fromUserAvatar);
        dest.writeInt(createdAt);
        dest.writeString(timeAgo);
        dest.writeString(getDate());
        dest.writeInt(getCategory());
        dest.writeString(getCategoryTitle());
        dest.writeString(getLogoUrl());
        dest.writeString(getTitle());
        dest.writeString(getPackageUrl());
        dest.writeInt(getInstallsCount());
        dest.writeInt(getItemsCount());
        dest.writeInt(fromUserItemsCount);
        dest.writeInt(getFromUserRatingsCount());
        dest.writeInt(getFromUserInstallsBackCount());
        // writeValue stores a type tag with the value, which lets readValue return the same
        // Boolean, or null, from this slot.
        dest.writeValue(getFromUserLastActive());

        dest.writeValue(fromUserItemsToInstall);
        dest.writeValue(fromUserIsItemExist);
        dest.writeValue(fromUserInstalledItem);
        dest.writeValue(fromUserToUserCanInstall);
        dest.writeValue(fromUserIsHasToWatch);
        dest.writeValue(fromUserIsNotPaidMe);

    }

    private void setId(long id) {
        this.id = id;
    }

    private void setFromUserLastActive(Boolean flag) {
        this.fromUserLastActive = flag;
    }

    private void setFromUserId(long id) {
        this.fromUserId = id;
    }

    private void setFromUserItemsToInstall(boolean flag) {
        this.fromUserItemsToInstall = flag;
    }

    private void setCreatedAt(int t) {
        this.createdAt = t;
    }

    private void setCategoryTitle(String text) {
        this.categoryTitle = text;
    }

    private void setFromUserIsItemExist(boolean flag) {
        this.fromUserIsItemExist = flag;
    }

    private void setItemsCount(int c) {
        this.itemsCount = c;
    }

    private void setFromUserUsername(String name) {
        this.fromUserUsername = name;
    }

    private void setFromUserToUserCanInstall(boolean flag) {
        this.fromUserToUserCanInstall = flag;
    }

    private void setFromUserRatingsCount(int c) {
        this.fromUserRatingsCount = c;
    }

    private void setFromUserAvatar(String url) {
        this.fromUserAvatar = url;
    }

    private void setFromUserIsNotPaidMe(boolean flag) {
        this.fromUserIsNotPaidMe = flag;
    }

    private void setFromUserInstallsBackCount(int c) {
        this.fromUserInstallsBackCount = c;
    }

    private void setTimeAgo(String text) {
        this.timeAgo = text;
    }

    private void setFromUserIsHasToWatch(boolean flag) {
        this.fromUserIsHasToWatch = flag;
    }

    private void setFromUserItemsCount(int c) {
        this.fromUserItemsCount = c;
    }

    private void setPackageUrl(String url) {
        this.packageUrl = url;
    }

    private void setDate(String text) {
        this.date = text;
    }

    public long getId() {
        return id;
    }

    /**
     * Public, unlike most setters, so code outside the class can change the category after the
     * item is built.
     */
    public void setCategory(int category) {
        this.category = category;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    /**
     * Public so the installed-item flag can be changed after the item is built.
     */
    public void setFromUserInstalledItem(boolean flag) {
        this.fromUserInstalledItem = flag;
    }

    public long getFromUserId() {
        return fromUserId;
    }

    public void setInstallsCount(int installsCount) {
        this.installsCount = installsCount;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getCategory() {
        return category;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public String getFromUserUsername() {
        return fromUserUsername;
    }

    public String getFromUserAvatar() {
        // Replaces a null avatar with an empty string and keeps it, so callers always get a
        // non-null value and later parcels carry "".
        if (fromUserAvatar == null) {
            fromUserAvatar = "";
        }
        return fromUserAvatar;
    }

    public String getPackageUrl() {
        return packageUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getInstallsCount() {
        return installsCount;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getFromUserRatingsCount() {
        return fromUserRatingsCount;
    }

    public int getFromUserInstallsBackCount() {
        return fromUserInstallsBackCount;
    }

    public String getDate() {
        return date;
    }

    /**
     * Boxed return: false when the flag was never set.
     */
    public Boolean getFromUserLastActive() {
        return fromUserLastActive;
    }

    /**
     * This and the boolean getters below unbox their field, which is false until set.
     */
    public boolean getFromUserItemsToInstall() {
        return fromUserItemsToInstall;
    }

    public boolean getFromUserInstalledItem() {
        return fromUserInstalledItem;
    }

    public boolean getFromUserToUserCanInstall() {
        return fromUserToUserCanInstall;
    }

    public boolean getFromUserIsNotPaidMe() {
        return fromUserIsNotPaidMe;
    }

    public boolean getFromUserIsHasToWatch() {
        return fromUserIsHasToWatch;
    }


}
