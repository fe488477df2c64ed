package com.velleto.songsofadele;

/**
 * A live stream server's status, as read by HtmlMetadataTask. empty() stands for no status.
 */
public class ShoutcastInfo
{
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("", 0, 0, 0, 0, 0);

    private final String stationName;
    public final int online, currentListeners, listenerLimit, peakListeners, maxListeners, bitRate;

    ShoutcastInfo(String stationName, int online, int currentListeners, int peakListeners, int maxListeners, int bitRate)
    {
        this.stationName = stationName;
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenerLimit = maxListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitRate = bitRate;
    }

    public static ShoutcastInfo empty()
    {
        return EMPTY;
    }

    /**
     * "" when the server names no station.
     */
    public String getStationName()
    {
        return stationName;
    }
}
