/*
 * Looks up metadata for a track stored as an app asset, handed over by MetadataTask as an
 * AssetFileDescriptor, and answers with ShoutcastInfo.empty().
 */
package com.velleto.songsofadele;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the metadata of an asset track; closes the asset's descriptor when done.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor>
{
    public AssetMetadataTask(UrlMetadataTaskDelegate delegate)
    {
        super(delegate);
    }

    @Override
    ShoutcastInfo lookup(AssetFileDescriptor afd) throws Exception
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            // The asset may sit inside a larger packed file, so the retriever reads only the
            // descriptor's offset and length.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        finally
        {
            // Runs even when setDataSource throws, so the retriever is freed and the caller never
            // closes the descriptor itself.
            retriever.release();
            afd.close();
        }
        return ShoutcastInfo.empty();
    }
}
