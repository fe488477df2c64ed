package com.velleto.songsofadele;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream server's status page http://host:port/7.html, whose body is
 * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle",
 * and the station name from the stream's "icy-name" header.
 */
public class HtmlMetadataTask extends MetadataTask<String>
{
    private static final int TIMEOUT_MS = 10000;
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public HtmlMetadataTask(UrlMetadataTaskDelegate delegate)
    {
        super(delegate);
    }

    @Override
    ShoutcastInfo lookup(String url) throws Exception
    {
        URL streamUrl = new URL(url);
        URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");

        StringBuilder page = new StringBuilder();
        HttpURLConnection connection = open(statusUrl);
        try
        {
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) page.append(buffer, 0, n);
            reader.close();
        }
        finally
        {
            connection.disconnect();
        }

        Matcher body = BODY.matcher(page);
        if (!body.find()) throw new IOException("No body in " + statusUrl);
        // The song title may itself hold commas, so it is left whole as the last field.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) throw new IOException("Unexpected status in " + statusUrl);
        int[] numbers = new int[6];
        for (int i = 0; i < numbers.length; i++) numbers[i] = Integer.parseInt(fields[i].trim());

        // Only the stream's headers are read.
        String stationName;
        connection = open(streamUrl);
        try
        {
            stationName = connection.getHeaderField("icy-name");
        }
        finally
        {
            connection.disconnect();
        }

        return new ShoutcastInfo(stationName != null ? stationName : "", numbers[1], numbers[0], numbers[2], numbers[3], numbers[5]);
    }

    /**
     * Some servers answer 7.html only to a browser-like User-Agent.
     */
    private static HttpURLConnection open(URL url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        return connection;
    }
}
