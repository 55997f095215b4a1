package com.garnevia.lagudidikempotoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The track type from the resources ("asset", "file", "stream" or
 * "live") tells where it is played from.
 */
public class AudioItem implements Parcelable {

    /** Where a track comes from. */
    public enum Source {
        /** A file among the app's assets, in the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote file, played as it downloads. */
        STREAM,
        /** A live stream from a radio server. */
        LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            for (Source source : values()) {
                if (source.name().equalsIgnoreCase(type)) {
                    return source;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Source.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Source source;
    public String album;
    public String artist;
    public String year;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The key of a track's uri in the audio cache. */
    public static String keyOf(String uri) {
        return uri.trim();
    }

    /** True when both are tracks with the same uri, letter case aside. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** Remote tracks, recorded or live, are streamed. */
    public boolean isStreamable() {
        return source == Source.STREAM || source == Source.LIVE;
    }

    /** A live stream's address is shown with its title. */
    public boolean isShowUri() {
        return source.isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && source == other.source
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Source.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
