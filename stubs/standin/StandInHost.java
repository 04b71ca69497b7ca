/*
 * Stand-in for the remote hosts that the track lists name (stubs/, test classpath only).
 * It serves, on localhost, what the real hosts would: generated audio files, an RSS feed of
 * episodes, and a SHOUTcast-style live station whose /7.html status is computed from its own
 * state (listeners connected now, the peak, distinct client addresses, the song on air).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class StandInHost {
  public static final int PORT = 8631;
  static final int SAMPLE_RATE = 8000;
  static final int MAX_LISTENERS = 32;
  static final long SONG_MILLIS = 30000;
  static final int EPISODES = 3;

  private static StandInHost running;

  private final HttpServer server;
  private final long startedAt = System.currentTimeMillis();
  private final Set<String> uniqueListeners = new HashSet<>();
  private int currentListeners;
  private int peakListeners;

  private StandInHost(HttpServer server) {
    this.server = server;
  }

  public static String url(String path) {
    return "http://localhost:" + PORT + path;
  }

  /** Starts the host once; a host that is already listening on the port is used as it is. */
  public static synchronized StandInHost start() throws IOException {
    if (running == null) {
      HttpServer server;
      try {
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
      } catch (BindException alreadyServed) {
        return null;
      }
      running = new StandInHost(server);
      server.createContext("/", running::handle);
      server.setExecutor(Executors.newCachedThreadPool());
      server.start();
    }
    return running;
  }

  public void stop() {
    synchronized (StandInHost.class) {
      server.stop(0);
      running = null;
    }
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    try {
      if (path.equals("/7.html")) {
        send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/live")) {
        stream(exchange);
      } else if (path.startsWith("/audio/") && path.endsWith(".wav") && path.length() > 11) {
        send(exchange, 200, "audio/x-wav", wav(path.substring(7, path.length() - 4), 1));
      } else if (path.startsWith("/feed/") && path.endsWith(".xml") && path.length() > 10) {
        send(exchange, 200, "application/rss+xml",
            feed(path.substring(6, path.length() - 4)).getBytes(StandardCharsets.UTF_8));
      } else {
        send(exchange, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
      }
    } finally {
      exchange.close();
    }
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The song on air changes every SONG_MILLIS of the station's uptime. */
  String songTitle() {
    long song = (System.currentTimeMillis() - startedAt) / SONG_MILLIS + 1;
    return "Stand-in Station - Tone " + song;
  }

  synchronized String status() {
    int bitrate = SAMPLE_RATE * 16 / 1000;
    // The second field, which a SHOUTcast /7.html page uses for stream status, is fixed at 1 here.
    // A real SHOUTcast server reports 0 while no source is connected.
    return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
        + uniqueListeners.size() + "," + bitrate + "," + songTitle() + "</body></html>";
  }

  /** Sends the station's tone for a few seconds; the client counts as a listener meanwhile. */
  private void stream(HttpExchange exchange) throws IOException {
    synchronized (this) {
      currentListeners++;
      peakListeners = Math.max(peakListeners, currentListeners);
      uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
    }
    try {
      exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
      exchange.getResponseHeaders().set("icy-name", "Stand-in Station");
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        // The live response ends after five seconds of tone, unlike a real SHOUTcast stream, which
        // keeps sending until the client disconnects.
        out.write(wav(songTitle(), 5));
      }
    } finally {
      synchronized (this) {
        currentListeners--;
      }
    }
  }

  String feed(String name) {
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>")
        .append("<title>").append(name).append("</title>")
        .append("<description>Episodes of ").append(name).append("</description>");
    for (int n = 1; n <= EPISODES; n++) {
      String file = name + "-" + n;
      xml.append("<item><title>").append(name).append(" episode ").append(n).append("</title>")
          .append("<description>Episode ").append(n).append(" of ").append(name).append("</description>")
          .append("<author>").append(name).append(" host</author>")
          .append("<pubDate>Mon, 0").append(n).append(" Jun 2026 10:00:00 GMT</pubDate>")
          .append("<enclosure url=\"").append(url("/audio/" + file + ".wav"))
          .append("\" type=\"audio/x-wav\" length=\"").append(wav(file, 1).length).append("\"/></item>");
    }
    return xml.append("</channel></rss>").toString();
  }

  /** A mono 16-bit PCM WAV of a sine tone whose pitch follows the name. */
  static byte[] wav(String name, int seconds) {
    int samples = SAMPLE_RATE * seconds;
    double hertz = 220 + Math.floorMod(name.hashCode(), 660);
    ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
    writeAscii(out, "RIFF");
    writeInt(out, 36 + samples * 2, 4);
    writeAscii(out, "WAVEfmt ");
    writeInt(out, 16, 4);
    writeInt(out, 1, 2);
    writeInt(out, 1, 2);
    writeInt(out, SAMPLE_RATE, 4);
    writeInt(out, SAMPLE_RATE * 2, 4);
    writeInt(out, 2, 2);
    writeInt(out, 16, 2);
    writeAscii(out, "data");
    writeInt(out, samples * 2, 4);
    for (int i = 0; i < samples; i++) {
      writeInt(out, (int) (Math.sin(2 * Math.PI * hertz * i / SAMPLE_RATE) * 8000), 2);
    }
    return out.toByteArray();
  }

  private static void writeAscii(ByteArrayOutputStream out, String text) {
    out.write(text.getBytes(StandardCharsets.US_ASCII), 0, text.length());
  }

  private static void writeInt(ByteArrayOutputStream out, int value, int bytes) {
    for (int i = 0; i < bytes; i++) {
      out.write(value >> (8 * i));
    }
  }
}
