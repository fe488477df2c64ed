package com.velleto.songsofadele;

import android.os.AsyncTask;

/**
 * Base of the track metadata lookups: runs lookup on a background thread and hands its outcome to
 * the delegate. A lookup that throws is reported through onError with the exception's message.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, ShoutcastInfo>
{
    private final UrlMetadataTaskDelegate delegate;
    private String errorDescription;
    private String url;

    MetadataTask(UrlMetadataTaskDelegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Does the lookup for one parameter; never returns null.
     */
    abstract ShoutcastInfo lookup(Params param) throws Exception;

    @Override
    @SafeVarargs
    protected final ShoutcastInfo doInBackground(Params... params)
    {
        // Only the url tasks have a url to report; an asset reports null.
        if (params[0] instanceof String) url = (String)params[0];
        try
        {
            return lookup(params[0]);
        }
        catch (Exception e)
        {
            errorDescription = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info != null) delegate.onResult(info);
        else delegate.onError(errorDescription, url);
    }

    @Override
    protected void onCancelled()
    {
        delegate.onCancelled();
    }
}
