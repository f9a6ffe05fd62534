/*
 * User profile model built from a server JSON object or a Parcel and passed between components as
 * Parcelable. The JSON constructor fills identity, location, counts, last-authorize data and the
 * rated flag, while flagOne, flagTwo and flagThree are touched only by the parcel code and
 * otherwise stay false. getCountry and getCity turn a null into an empty string and store it,
 * which also changes what a later writeToParcel sends.
 */
package com.mitaren.inex.model;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class UserProfile extends Application implements Parcelable {

    private long id;
    private int lastAuthorize;
    private String username;
    private String avatar;
    /**
     * Boxed so a parcel can carry it with writeValue; starts false, and the JSON sets it from
     * "isRated".
     */
    private Boolean rated = false;
    private String country;
    private String city;
    private String lastAuthorizeDate;
    private String lastAuthorizeTimeAgo;
    /**
     * Set only by the Parcel constructor; flagThree alone has a getter.
     */
    private Boolean flagOne = false;
    private Boolean flagTwo = false;
    private Boolean flagThree = false;
    private int itemsCount;
    private int ratingsCount;
    private int installsCount;
    private int installsBackCount;

    /**
     * Leaves strings null, numbers 0 and all four boxed flags false.
     */
    public UserProfile() {
        super();
    }

    /**
     * Nothing is set when "error" is true. A missing key or wrong type is swallowed, so earlier
     * fields keep their values and later ones stay at defaults.
     */
    public UserProfile(JSONObject json) {
        try {
            // A missing "error" key throws at once, so the profile keeps every default.
            if (!json.getBoolean("error")) {
                setId(json.getLong("id"));
                setUsername(json.getString("username"));
                setCountry(json.getString("country"));
                setCity(json.getString("city"));
                setAvatar(json.getString("avatar"));
                setItemsCount(json.getInt("itemsCount"));
                setRatingsCount(json.getInt("ratingsCount"));
                setInstallsCount(json.getInt("installsCount"));
                setInstallsBackCount(json.getInt("installsBackCount"));
                setLastAuthorize(json.getInt("lastAuthorize"));
                setLastAuthorizeDate(json.getString("lastAuthorizeDate"));
                setLastAuthorizeTimeAgo(json.getString("lastAuthorizeTimeAgo"));
                // The key is "isRated"; setRated takes a primitive, so after this line rated is
                // non-null.
                setRated(json.getBoolean("isRated"));
            }
        } catch (Throwable ignored) {
        }
    }

    public static final Creator<UserProfile> CREATOR = new Creator<UserProfile>() {
        public UserProfile createFromParcel(Parcel source) {
            return new UserProfile(source);
        }

        public UserProfile[] newArray(int size) {
            return new UserProfile[size];
        }
    };

    /**
     * Order must match writeToParcel: id, lastAuthorize, username, avatar, country,
     * lastAuthorizeDate, lastAuthorizeTimeAgo, the three flags, the four counts, then city and rated.
     */
    private UserProfile(Parcel in) {
        setId(in.readLong());
        setLastAuthorize(in.readInt());
        setUsername(in.readString());
        setAvatar(in.readString());
        setCountry(in.readString());
        setLastAuthorizeDate(in.readString());
        setLastAuthorizeTimeAgo(in.readString());

        // Assigned directly because these flags have no setters; readValue returns whichever
        // Boolean, or null, writeValue stored.
        flagOne = (Boolean) in.readValue(Boolean.class.getClassLoader());
        flagTwo = (Boolean) in.readValue(Boolean.class.getClassLoader());
        flagThree = (Boolean) in.readValue(Boolean.class.getClassLoader());

        setItemsCount(in.readInt());
        setRatingsCount(in.readInt());
        setInstallsCount(in.readInt());
        setInstallsBackCount(in.readInt());
        // city and rated come last, after the counts, matching their late place in writeToParcel.
        setCity(in.readString());
        rated = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(getId());
        dest.writeInt(getLastAuthorize());
        dest.writeString(getUsername());
        dest.writeString(getAvatar());
        // Raw country and city fields are written, so a null stays null unless getCountry or
        // getCity already replaced it with "".
        dest.writeString(country);
        dest.writeString(lastAuthorizeDate);
        dest.writeString(getLastAuthorizeTimeAgo());
        // Flags use writeValue so their boxed values, including null, keep their slot in the
        // stream.
        dest.writeValue(flagOne);
        dest.writeValue(flagTwo);
        dest.writeValue(getFlagThree());
        dest.writeInt(getItemsCount());
        dest.writeInt(getRatingsCount());
        dest.writeInt(getInstallsCount());
        dest.writeInt(getInstallsBackCount());
        dest.writeString(city);
        dest.writeValue(rated);
    }

    private void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    private void setUsername(String username) {
        this.username = username;
    }

    private void setRated(boolean r) {
        this.rated = r;
    }

    private void setRatingsCount(int ratingsCount) {
        this.ratingsCount = ratingsCount;
    }

    private void setCountry(String country) {
        this.country = country;
    }

    private void setCity(String city) {
        this.city = city;
    }

    private void setInstallsCount(int installsCount) {
        this.installsCount = installsCount;
    }

    private void setInstallsBackCount(int installsBackCount) {
        this.installsBackCount = installsBackCount;
    }

    private void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    private void setLastAuthorize(int lastAuthorize) {
        this.lastAuthorize = lastAuthorize;
    }

    private void setLastAuthorizeDate(String lastAuthorizeDate) {
        this.lastAuthorizeDate = lastAuthorizeDate;
    }

    private void setLastAuthorizeTimeAgo(String lastAuthorizeTimeAgo) {
        this.lastAuthorizeTimeAgo = lastAuthorizeTimeAgo;
    }

    public long getId() {
        return id;
    }

    /**
     * The only public setter here, so callers can reassign id after construction.
     */
    public void setId(long id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public String getCountry() {
        // A null country becomes "" and is stored, so the field is never null after the first
        // call.
        if (country == null) {
            country = "";
        }
        return country;
    }

    public String getCity() {
        // Same lazy default as getCountry: a null city is stored as "" before it is returned.
        if (city == null) {
            city = "";
        }
        return city;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public int getRatingsCount() {
        return ratingsCount;
    }

    public int getInstallsCount() {
        return installsCount;
    }

    public int getInstallsBackCount() {
        return installsBackCount;
    }

    public int getLastAuthorize() {
        return lastAuthorize;
    }

    public String getLastAuthorizeTimeAgo() {
        return lastAuthorizeTimeAgo;
    }

    /**
     * Returns the boxed flag as is, false unless a parcel supplied another value.
     */
    public Boolean getFlagThree() {
        return flagThree;
    }

    /**
     * Unboxes rated, which is false until set.
     */
    public boolean getRated() {
        return rated;
    }

}
