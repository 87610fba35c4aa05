/*
 * Holds a track's uri, display texts and TrackType, plus artist, album and year, which are set
 * after construction. Two items count as the same track by uri and type alone, ignoring every
 * text. Every kind check derives from type: anything that is not ASSET counts as remote, cacheable
 * and, with a non-empty uri, shareable. writeToParcel and CREATOR move the fields in one fixed
 * order.
 */
package com.lorvaza.sfxclashroyale;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: an asset of the app, a remote file or a live stream. Asset uris are
 * relative to the playlist folder. Items travel in Bundles and intents, so they are Parcelable.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, read from the screen's track types array by its code.
     */
    public enum TrackType {
        /**
         * Codes are matched ignoring case and surrounding spaces.
         */
        ASSET("asset"), REMOTE_FILE("remote"), LIVE_STREAM("live");

        public final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An empty or unknown code is an asset. */
        public static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // " Remote " trims to "Remote" and matches REMOTE_FILE; a null code is compared as
                // "", matches nothing and falls through to ASSET.
                if (type.code.equalsIgnoreCase(code != null ? code.trim() : "")) return type;
            }
            return ASSET;
        }
    }

    public String uri;
    public String title;
    public String description;
    /**
     * Must not be null when parcelled, since writeToParcel calls type.name().
     */
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with empty texts, for callers that need one when there is none. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    /** Both null, or the same uri and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // a null with b not null gives false; a not null with b null gives false through isSameAs.
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Two null uris of the same type count as the same track.
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A remote file or a live stream: its uri points at a server. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** Whether the audio cache may download it (callers rule out live streams themselves). */
    public boolean isCacheable() {
        // Live streams pass too, being remote.
        return isRemote();
    }

    /** Whether shared text includes the uri, which only means something for a remote item. */
    public boolean isShareable() {
        return isRemote() && uri != null && uri.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match CREATOR's read order; a new field goes at the same place in
        // both.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
