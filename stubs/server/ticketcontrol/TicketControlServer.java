package ticketcontrol;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ticket-control server, which cannot be had here: a small HTTP server on
 * 127.0.0.1 that serves its REST API as the app calls it. It reads one event (its name, its
 * checkpoints with their login codes, its tickets) from a JSON file and keeps the checks in memory.
 * Header names are sent in the case the app reads them (X-Total-Count, X-Page-Last).
 *
 * Usage: TicketControlServer event.json port [pageSize]
 */
public class TicketControlServer {

    public static class Event {
        String event;
        List<Checkpoint> checkpoints = new ArrayList<>();
        List<Ticket> tickets = new ArrayList<>();
    }

    static class Checkpoint {
        long id;
        String title;
        String code;
        transient String token;
    }

    static class Ticket {
        long id;
        String barcode;
        int uses;
        String tc_id;
        String holder;
        Integer price;
        String row;
        String seat;
        String ticketset;
        String category;
        transient boolean entered;
    }

    static class Check {
        long id;
        String barcode;
        long checkpoint;
        String checkpoint_title;
        String status;
        long created;
        String ticket;
        int ticket_uses;
        String ticketset;
    }

    private static class Response {
        final int code;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private final Gson gson = new Gson();
    private final Event event;
    private final int pageSize;
    private final List<Check> checks = new ArrayList<>();
    private ServerSocket serverSocket;

    public TicketControlServer(Event event, int pageSize) {
        this.event = event;
        this.pageSize = pageSize;
        for (Checkpoint checkpoint : event.checkpoints) {
            checkpoint.token = UUID.randomUUID().toString();
        }
    }

    public static Event readEvent(Reader reader) {
        return new Gson().fromJson(reader, Event.class);
    }

    public static void main(String[] args) throws IOException {
        Event event;
        try (Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(args[0])), StandardCharsets.UTF_8)) {
            event = readEvent(reader);
        }
        TicketControlServer server = new TicketControlServer(event, args.length > 2 ? Integer.parseInt(args[2]) : 100);
        int port = server.start(Integer.parseInt(args[1]));
        System.out.println("Ticket-control stand-in for \"" + event.event + "\" at http://127.0.0.1:" + port + "/");
    }

    /**
     * Binds 127.0.0.1 on the port (0 picks a free one) and serves in the background; returns the
     * port.
     */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // closed by stop
                }
            }
        }, "ticket-control");
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new LinkedHashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
            byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Response response;
            try {
                response = handle(requestLine[0], requestLine[1], headers, new String(body, StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                response = new Response(400, "{\"detail\":\"Bad request\"}");
            }
            byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code + " " + reason(response.code) + "\r\n");
            head.append("Content-Type: application/json; charset=utf-8\r\n");
            head.append("Content-Length: ").append(bytes.length).append("\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            head.append("Connection: close\r\n\r\n");
            OutputStream out = s.getOutputStream();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static String reason(int code) {
        switch (code) {
            case 200: return "OK";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Bad Request";
        }
    }

    synchronized Response handle(String method, String target, Map<String, String> headers, String body) {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
        if (path.equals("/api/v1/token/") || path.equals("/api/v1/token")) {
            String code = parameter(query, "code");
            for (Checkpoint checkpoint : event.checkpoints) {
                if (checkpoint.code.equals(code)) {
                    JsonObject json = new JsonObject();
                    json.addProperty("token", checkpoint.token);
                    json.addProperty("checkpoint", checkpoint.title);
                    json.addProperty("event", event.event);
                    json.addProperty("id", checkpoint.id);
                    return new Response(200, json.toString());
                }
            }
            return new Response(403, "{\"detail\":\"Unknown code\"}");
        }
        Checkpoint checkpoint = null;
        for (Checkpoint c : event.checkpoints) {
            if (c.token.equals(headers.get("x-tc-token"))) checkpoint = c;
        }
        if (checkpoint == null) {
            return new Response(401, "{\"detail\":\"Invalid token\"}");
        }
        long idFrom = Long.parseLong(headers.getOrDefault("x-id-from", "0"));
        if (path.equals("/api/v1/tickets") && method.equals("GET")) {
            List<Ticket> above = new ArrayList<>();
            for (Ticket ticket : event.tickets) {
                if (ticket.id > idFrom) above.add(ticket);
            }
            above.sort((a, b) -> Long.compare(a.id, b.id));
            Response response = page(above);
            response.headers.put("X-Total-Count", "" + above.size());
            return response;
        }
        if (path.equals("/api/v1/checks/") && (method.equals("GET") || method.equals("POST"))) {
            if (method.equals("POST")) {
                for (JsonElement element : gson.fromJson(body, JsonArray.class)) {
                    record(checkpoint, element.getAsJsonObject());
                }
            }
            List<Check> above = new ArrayList<>();
            for (Check check : checks) {
                if (check.id > idFrom) above.add(check);
            }
            return page(above);
        }
        if (path.equals("/api/v1/tickets/check") && method.equals("POST")) {
            JsonObject request = gson.fromJson(body, JsonObject.class);
            Ticket ticket = find(request.get("barcode").getAsString());
            if (ticket == null) {
                return new Response(404, "{\"detail\":\"Unknown ticket\"}");
            }
            JsonObject json = gson.toJsonTree(ticket).getAsJsonObject();
            json.addProperty("status", !ticket.entered ? "new" : ticket.uses > 0 ? "active" : "used");
            if (request.has("process") && request.get("process").getAsBoolean() && ticket.uses > 0) {
                ticket.uses--;
                ticket.entered = true;
                add(checkpoint, ticket, ticket.barcode, "passed", System.currentTimeMillis() / 1000);
            }
            return new Response(200, json.toString());
        }
        return new Response(404, "{\"detail\":\"Not found\"}");
    }

    /**
     * Judges a check sent by a device against this server's own record of the ticket.
     */
    private void record(Checkpoint checkpoint, JsonObject sent) {
        String barcode = sent.get("barcode").getAsString();
        String status = sent.get("status").getAsString();
        Ticket ticket = find(barcode);
        if (ticket == null) {
            status = "invalid";
        } else if (status.equals("passed")) {
            if (ticket.uses > 0) {
                ticket.uses--;
                ticket.entered = true;
            } else {
                status = "duplicate";
            }
        } else if (status.equals("retreat")) {
            ticket.uses++;
        } else if (status.equals("leave")) {
            ticket.uses = 0;
        }
        add(checkpoint, ticket, barcode, status, sent.get("created").getAsLong());
    }

    private void add(Checkpoint checkpoint, Ticket ticket, String barcode, String status, long created) {
        Check check = new Check();
        check.id = checks.size() + 1;
        check.barcode = barcode;
        check.checkpoint = checkpoint.id;
        check.checkpoint_title = checkpoint.title;
        check.status = status;
        check.created = created;
        check.ticket = ticket != null ? ticket.tc_id : "";
        check.ticket_uses = ticket != null ? ticket.uses : 0;
        check.ticketset = ticket != null ? ticket.ticketset : null;
        checks.add(check);
    }

    private Ticket find(String barcode) {
        for (Ticket ticket : event.tickets) {
            if (ticket.barcode.equals(barcode)) return ticket;
        }
        return null;
    }

    /**
     * The first page of the items, with how many pages are left after it.
     */
    private Response page(List<?> items) {
        List<?> page = items.subList(0, Math.min(pageSize, items.size()));
        Response response = new Response(200, gson.toJson(page));
        response.headers.put("X-Page-Last", "" + (items.size() - page.size() + pageSize - 1) / pageSize);
        return response;
    }

    private static String parameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
