/*
 * Opens the track at url with MediaMetadataRetriever, using the network form of setDataSource for
 * urls starting with "http" and the path form otherwise. The retriever is released even when
 * opening or reading fails, and a lookup that completes answers ShoutcastInfo.empty().
 */
package com.velleto.songsofadele;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the metadata of a track at an http url or a file path.
 */
public class UrlMetadataTask extends MetadataTask<String>
{
    public UrlMetadataTask(UrlMetadataTaskDelegate delegate)
    {
        super(delegate);
    }

    @Override
    ShoutcastInfo lookup(String url) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The header map is empty; the two-argument form is needed because the one-argument
            // form treats the string as a local path.
            if (url.startsWith("http")) retriever.setDataSource(url, new HashMap<String, String>());
            else retriever.setDataSource(url);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        finally
        {
            retriever.release();
        }
        return ShoutcastInfo.empty();
    }
}
