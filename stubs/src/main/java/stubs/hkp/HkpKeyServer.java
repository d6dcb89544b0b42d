/*
 * Stands in for a public HKP key server (the "/pks/lookup" interface of an OpenPGP key server), so
 * the key server look-ups of the code run outside the host against this machine. It holds only the
 * keys a test adds and answers "op=index" (machine-readable) and "op=get"; it has no PGP code.
 */
package stubs.hkp;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Plain socket HKP server on 127.0.0.1 and a free port; each request is answered and closed. */
public final class HkpKeyServer implements Closeable {

  /** One key as the server lists it; created/expires in epoch seconds, expires 0 = none. */
  public record Key(String keyId, List<String> userIds, long created, long expires, String flags,
      String armoredKey) {
  }

  private final List<Key> keys = new CopyOnWriteArrayList<>();
  private final ServerSocket serverSocket;

  /** Binds 127.0.0.1 on a free port and starts serving. */
  public HkpKeyServer() throws IOException {
    this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    final Thread thread = new Thread(this::serve, "hkp-key-server-" + this.getPort());
    thread.setDaemon(true);
    thread.start();
  }

  public int getPort() {
    return this.serverSocket.getLocalPort();
  }

  /** Adds a key; the key id may be a long id or a fingerprint, with or without "0x". */
  public void addKey(final String keyId, final long created, final long expires,
      final String flags, final String armoredKey, final String... userIds) {
    this.keys.add(new Key(keyId, List.of(userIds), created, expires, flags == null ? "" : flags,
        armoredKey));
  }

  @Override
  public void close() throws IOException {
    this.serverSocket.close();
  }

  private void serve() {
    while (!this.serverSocket.isClosed()) {
      try (Socket socket = this.serverSocket.accept()) {
        socket.setSoTimeout(10_000);
        this.handle(socket);
      } catch (final IOException e) {
        // closed, or the client went away: go on with the next request
      }
    }
  }

  private void handle(final Socket socket) throws IOException {
    final BufferedReader in = new BufferedReader(
        new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
    final String requestLine = in.readLine();
    String header;
    do {
      header = in.readLine(); // headers are not needed
    } while (header != null && !header.isEmpty());
    final String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
    final OutputStream out = socket.getOutputStream();
    // Any method other than GET leaves an empty target and so gets the 404 "Not found" below,
    // where a key server answers a wrong method with a method error rather than a missing path.
    final String target = parts.length < 2 || !"GET".equals(parts[0]) ? "" : parts[1];
    final int q = target.indexOf('?');
    final String path = q < 0 ? target : target.substring(0, q);
    final Map<String, String> query = new HashMap<>();
    // Options such as "mr" are parsed but never read: answers are always machine-readable, where a
    // public key server gives an HTML page unless the request says "options=mr".
    for (final String pair : q < 0 ? new String[0] : target.substring(q + 1).split("&")) {
      final int eq = pair.indexOf('=');
      query.put(eq < 0 ? pair : pair.substring(0, eq),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    // For op=index the lower-cased search text is matched as a substring of user ids only, never
    // of key ids, so a "0x…" search that a public key server answers by key id finds nothing here.
    final String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
    if (!"/pks/lookup".equals(path)) {
      respond(out, 404, "text/plain", "Not found");
    } else if ("index".equals(query.get("op"))) {
      final List<Key> found = this.keys.stream().filter(k -> k.userIds().stream()
          .anyMatch(u -> u.toLowerCase(Locale.ROOT).contains(search))).toList();
      if (found.isEmpty()) {
        respond(out, 404, "text/plain", "No keys found");
        return;
      }
      final StringBuilder body = new StringBuilder("info:1:").append(found.size()).append('\n');
      for (final Key key : found) {
        body.append("pub:").append(key.keyId()).append(":::").append(key.created())
            .append(':').append(key.expires() == 0 ? "" : key.expires()).append(':')
            .append(key.flags()).append('\n');
        for (final String uid : key.userIds()) {
          body.append("uid:").append(URLEncoder.encode(uid, StandardCharsets.UTF_8)).append(':')
              .append(key.created()).append("::").append('\n');
        }
      }
      respond(out, 200, "text/plain; charset=UTF-8", body.toString());
    } else if ("get".equals(query.get("op"))) {
      for (final Key key : this.keys) {
        // Only the whole key id as it was added matches, ignoring case and one leading "0x"; a key
        // added by fingerprint is not found by its long id, which public key servers do find.
        if (normalize(key.keyId()).equals(normalize(search))) {
          respond(out, 200, "application/pgp-keys", key.armoredKey());
          return;
        }
      }
      respond(out, 404, "text/plain", "No key found");
    } else {
      respond(out, 501, "text/plain", "Not implemented");
    }
  }

  private static String normalize(final String keyId) {
    return keyId.toLowerCase(Locale.ROOT).replaceFirst("^0x", "");
  }

  private static void respond(final OutputStream out, final int status, final String type,
      final String body) throws IOException {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    final String head = "HTTP/1.0 " + status + (status < 400 ? " OK" : " Error") + "\r\n"
        + "Content-Type: " + type + "\r\nContent-Length: " + bytes.length
        + "\r\nConnection: close\r\n\r\n";
    out.write(head.getBytes(StandardCharsets.ISO_8859_1));
    out.write(bytes);
    out.flush();
  }
}
