package dev.vao.admintickets;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import consolehost.ConsoleHost;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Plays the game through the console host of stubs/, as a player does, and keeps what each act printed. */
final class Game {
    static final String DENIED = "chat: You do not have permission for that action.";
    final Path world;
    private ConsoleHost host;
    /** What was logged while the server last started. */
    String log;

    Game(Path world) { this.world = world; start(); }

    private void start() { log = capture(() -> host = new ConsoleHost(world), true); }
    /** Stops the server and starts it again on the same world, in the same game. */
    void restart() { host.stop(); start(); }
    String act(String... lines) { return capture(() -> { for (String line : lines) host.act(line); }, false); }

    static Ticket ticket() { return VaoAdminTickets.STORE.get(1); }
    /** The client's player sends one request on the mod's channel: the action, the ticket id, then names and values. */
    String request(String action, int id, Object... more) {
        var o = new JsonObject(); o.addProperty("action", action); o.addProperty("id", id);
        for (int i = 0; i < more.length; i += 2) o.add((String) more[i], new Gson().toJsonTree(more[i + 1]));
        return act("request " + o);
    }
    /** The player creates a ticket; every ticket's creation is then moved five minutes back, so that the next one is not held up. */
    String create(String player, String title, String description) {
        act("as " + player);
        String out = request("create", 0, "title", title, "description", description);
        VaoAdminTickets.STORE.all().forEach(t -> t.createdAt -= 5 * 60_000);
        return out;
    }
    /** Uploads a file to a ticket as the client's screen does: start, 256 KiB chunks, finish. */
    String upload(int id, String name, byte[] bytes) {
        var out = new StringBuilder(request("upload_start", id, "uploadId", "u", "name", name, "mime", "application/octet-stream", "size", bytes.length));
        for (int at = 0; at < bytes.length; at += 256 * 1024) out.append(request("upload_chunk", 0, "uploadId", "u", "data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 256 * 1024)))));
        return out.append(request("upload_finish", 0, "uploadId", "u")).toString();
    }
    /** Where the screen last drew a text that begins with the given one. */
    static int[] at(String out, String text) {
        Matcher m = Pattern.compile("text \"" + Pattern.quote(text) + "[^\"]*\" at (\\d+),(\\d+)").matcher(out);
        int[] found = null;
        while (m.find()) found = new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))};
        return found;
    }

    private interface Action { void run() throws Exception; }
    private static String capture(Action action, boolean withLog) {
        var buffer = new ByteArrayOutputStream();
        var print = new PrintStream(buffer, true, UTF_8);
        PrintStream out = System.out, err = System.err;
        System.setOut(print);
        if (withLog) System.setErr(print);
        try { action.run(); } catch (Exception e) { throw new IllegalStateException(e); } finally { System.setOut(out); System.setErr(err); }
        return buffer.toString(UTF_8);
    }
}
