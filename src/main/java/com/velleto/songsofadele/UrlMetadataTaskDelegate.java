package com.velleto.songsofadele;

/**
 * Receives the outcome of a MetadataTask.
 */
public interface UrlMetadataTaskDelegate
{
    void onResult(ShoutcastInfo info);

    void onError(String description, String url);

    void onCancelled();
}
