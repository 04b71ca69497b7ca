/*
 * Takes a stream url, builds the address of its server's status page and downloads that page in
 * the background with ten-second timeouts. It then parses the page through StreamInfo.parse, and
 * every failure becomes a null result. The stream url is kept in a field so that onPostExecute can
 * report it to the listener.
 */
package com.obtano.straykids;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast-style status page (/7.html) of the server a live stream comes from.
 * A failure is reported as onHtml(url, -1) followed by onResult(null); both arrive on the main
 * thread.
 */
public class RemoteMetadataTask extends TrackInfoTask<String, StreamInfo> {
    private final ListenerHolder.ResultListener listener;
    private String url;

    public RemoteMetadataTask(ListenerHolder.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // SHOUTcast servers answer /7.html only to a browser; others get the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any status other than 200 yields null, which onPostExecute reports as a failure.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return StreamInfo.parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            // Network, url and parsing errors all end here as a null result instead of an
            // exception on the task thread.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            listener.onHtml(url, -1);
        }
        listener.onResult(info);
    }
}
