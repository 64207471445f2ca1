/*
 * Stand-in for the relay server, which can't be had here: a small working relay on the JDK's
 * HttpServer, listening on 127.0.0.1, with its rooms in memory (a restarted stand-in knows none).
 * Run it on its own with: java stubs/relay/RelayStub.java 8780
 *
 *   POST /v1/display/rooms                        -> {"code":"AB12CD","displayKey":"…"}
 *   GET  /v1/display/rooms/<code>/events?after=N  with Authorization: Bearer <displayKey>
 *        -> {"events":[{"sequence":1,"event":{"path":…,"body":…}},…],"paired":true|false}
 *   POST /v1/rooms/<code>/events  with {"path":…,"body":…}: the phone's side; pairs the room
 */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RelayStub {
  private static final Pattern DISPLAY_EVENTS = Pattern.compile("/v1/display/rooms/([A-Z0-9]+)/events");
  private static final Pattern PHONE_EVENTS = Pattern.compile("/v1/rooms/([A-Z0-9]+)/events");
  private static final String CODE_LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

  private final Map<String, Room> rooms = new ConcurrentHashMap<>();
  private final SecureRandom random = new SecureRandom();

  private static final class Room {
    final String displayKey;
    final List<String> events = new ArrayList<>();
    Room(String displayKey) { this.displayKey = displayKey; }
  }

  public static HttpServer start(int port) throws IOException {
    RelayStub relay = new RelayStub();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", relay::handle);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("Relay stand-in on http://127.0.0.1:" + args[0]);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Matcher display = DISPLAY_EVENTS.matcher(path);
    Matcher phone = PHONE_EVENTS.matcher(path);
    if ("POST".equals(method) && "/v1/display/rooms".equals(path)) {
      createRoom(exchange);
    } else if ("GET".equals(method) && display.matches()) {
      sendEvents(exchange, rooms.get(display.group(1)));
    } else if ("POST".equals(method) && phone.matches()) {
      addEvent(exchange, rooms.get(phone.group(1)));
    } else {
      send(exchange, 404, "{\"error\":\"Not found\"}");
    }
  }

  private void createRoom(HttpExchange exchange) throws IOException {
    StringBuilder code = new StringBuilder();
    while (code.length() < 6) code.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
    byte[] keyBytes = new byte[32];
    random.nextBytes(keyBytes);
    StringBuilder key = new StringBuilder();
    for (byte value : keyBytes) key.append(String.format("%02x", value & 0xff));
    if (rooms.putIfAbsent(code.toString(), new Room(key.toString())) != null) {
      createRoom(exchange);
      return;
    }
    send(exchange, 200, "{\"code\":\"" + code + "\",\"displayKey\":\"" + key + "\"}");
  }

  private void sendEvents(HttpExchange exchange, Room room) throws IOException {
    if (room == null) { send(exchange, 404, "{\"error\":\"Unknown room\"}"); return; }
    if (!("Bearer " + room.displayKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
      send(exchange, 401, "{\"error\":\"Unauthorized\"}");
      return;
    }
    String query = exchange.getRequestURI().getQuery();
    long after = query != null && query.startsWith("after=") ? Long.parseLong(query.substring(6)) : 0;
    StringBuilder reply = new StringBuilder("{\"events\":[");
    boolean paired;
    synchronized (room) {
      for (int index = (int) Math.max(0, after); index < room.events.size(); index++) {
        if (reply.charAt(reply.length() - 1) != '[') reply.append(',');
        reply.append("{\"sequence\":").append(index + 1).append(",\"event\":").append(room.events.get(index)).append('}');
      }
      paired = !room.events.isEmpty();
    }
    send(exchange, 200, reply.append("],\"paired\":").append(paired).append('}').toString());
  }

  private void addEvent(HttpExchange exchange, Room room) throws IOException {
    if (room == null) { send(exchange, 404, "{\"error\":\"Unknown room\"}"); return; }
    String event = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    if (!event.startsWith("{") || !event.endsWith("}")) { send(exchange, 400, "{\"error\":\"Bad event\"}"); return; }
    long sequence;
    synchronized (room) {
      room.events.add(event);
      sequence = room.events.size();
    }
    send(exchange, 200, "{\"sequence\":" + sequence + "}");
  }

  private static void send(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }
}
