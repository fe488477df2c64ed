package com.velleto.songsofadele;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist: an asset file, a url or a live stream, with its title and details.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from. The track type strings "asset" and "live" map to ASSET and
     * LIVE_STREAM; any other type is a URL.
     */
    public enum Source
    {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        public static Source fromType(String type)
        {
            if ("asset".equals(type)) return ASSET;
            if ("live".equals(type)) return LIVE_STREAM;
            return URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", null, Source.URL);

    public String title;
    /** For an asset, the file name inside the playlist's asset folder. */
    public String url;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source)
    {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    private AudioItem(Parcel in)
    {
        title = in.readString();
        url = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        source = Source.valueOf(in.readString());
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean hasSource()
    {
        return url != null && !"".equals(url);
    }

    public boolean isAsset()
    {
        return source == Source.ASSET;
    }

    /** The asset's path in the given asset folder; a null or empty folder leaves the url as is. */
    public String assetPath(String folder)
    {
        return folder == null || folder.length() == 0 ? url : folder + "/" + url;
    }

    /** A url or stream's address is shown in the share text; an asset's file name is not. */
    public boolean isUrlShown()
    {
        return source != Source.ASSET;
    }

    public static boolean isSame(AudioItem a, AudioItem b)
    {
        return a != null && b != null && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public static String normalizeUrl(String url)
    {
        return url == null ? "" : url.trim();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem)o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(year, other.year)
                && source == other.source;
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(new Object[]{ title, url, description, album, artist, year, source });
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
