/*
 * Carries a track's display fields, location and source type through the app, and travels between
 * components as a Parcelable. Equality compares every field while the hash uses only the URL, so
 * equal items always hash alike.
 */
package com.ellador.lagudianpiesesha;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The type tells where it is played from: an asset under the
 * playlist's folder, a remote file that can be downloaded into the cache, or a live stream.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        ASSET, REMOTE, LIVE;

        boolean isLive() {
            return this == LIVE;
        }
    }

    String title;
    String artist;
    String album;
    String year;
    String url;
    String description;
    Type type;

    AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    static AudioItem createEmpty() {
        // Artist, album and year stay null, and the other strings are empty.
        return new AudioItem("", "", "", Type.REMOTE);
    }

    /**
     * A live stream's URL is part of what is shown as playing, as it names the station.
     */
    boolean showUrl() {
        return type.isLive();
    }

    /**
     * Only remote files can be downloaded into the audio cache.
     */
    boolean isCacheable() {
        return type == Type.REMOTE;
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null a never matches, not even a null b.
        return a != null && a.equals(b);
    }

    /**
     * Trims the URL and drops a trailing slash, so "http://host/a/" and "http://host/a" compare
     * equal.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // type is compared with == because enum constants are singletons.
        return ObjectsUtil.equal(title, other.title) && ObjectsUtil.equal(artist, other.artist)
                && ObjectsUtil.equal(album, other.album) && ObjectsUtil.equal(year, other.year)
                && ObjectsUtil.equal(url, other.url) && ObjectsUtil.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the URL alone stays consistent with equals, which also requires equal URLs.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in a fixed order, and createFromParcel must read them back in that
        // same order.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(url);
        out.writeString(description);
        // type must be set before parcelling, because its name is what is written.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // title is read first through the constructor, and the remaining fields are then
            // filled in write order.
            AudioItem item = new AudioItem(in.readString(), null, null, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            // valueOf restores the enum from the name written in writeToParcel.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
