/*
 * Holds the latitude and longitude of a wall post. Gson fills them from the keys named in
 * @SerializedName, and they are passed between components as a Parcelable.
 */
package com.allevan.graava.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * Where a wall post was recorded.
 */
public class Location implements Parcelable {

    /**
     * If the JSON has no latitude key, Gson leaves this at 0.0, as it does for longitude.
     */
    @SerializedName("latitude")
    private double latitude;

    @SerializedName("longitude")
    private double longitude;

    public Location() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    /**
     * Reads latitude then longitude, in the order writeToParcel writes them. Swapping either side
     * would swap the coordinates.
     */
    protected Location(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    /**
     * Parcel rebuilds a Location through CREATOR, and newArray gives typed arrays.
     */
    public static final Creator<Location> CREATOR = new Creator<Location>() {
        public Location createFromParcel(Parcel source) {
            return new Location(source);
        }

        public Location[] newArray(int size) {
            return new Location[size];
        }
    };

    @Override
    public String toString() {
        return "Location{" +
                "latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
