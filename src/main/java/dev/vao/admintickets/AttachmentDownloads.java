/*
 * Handles the client side of attachment transfers, keyed by attachment id. A start event creates
 * an empty file in a cache folder under the game directory, and chunk events append Base64-decoded
 * bytes to it. A finish event then passes the file to the inline media cache or opens it with the
 * desktop, and a clear event drops the id and deletes its cached files. Per-id state lives in
 * ACTIVE between these events, so chunks for an id must arrive after its start and before its
 * finish.
 */
package dev.vao.admintickets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;

public final class AttachmentDownloads {
    /**
     * Open downloads by id; an entry exists only between a start event and a finish or clear event
     * for that id.
     */
    private static final Map<String, Download> ACTIVE = new HashMap<>();
    private static final Set<String> RUNNABLE = Set.of("exe", "msi", "com", "scr", "pif", "cpl", "bat", "cmd", "ps1", "vbs", "vbe", "js", "jse", "wsf", "wsh", "hta", "lnk", "url", "reg", "jar", "sh", "command", "app", "desktop", "appimage", "py");

    private record Download(Path path, boolean inline) {
    }

    private AttachmentDownloads() {
    }

    public static void receive(String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            String event = object.get("event").getAsString();
            String id = object.get("id").getAsString();
            switch (event) {
                case "attachment_start" -> {
                    Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("vaoadmintickets-cache");
                    Files.createDirectories(directory);
                    // Each character other than a letter, digit, dot, underscore or hyphen becomes
                    // an underscore, so "my pic (1).png" becomes "my_pic__1_.png".
                    String safeName = object.get("name").getAsString().replaceAll("[^a-zA-Z0-9._-]", "_");
                    Path file = directory.resolve(id + "-" + safeName).normalize();
                    // The id is not sanitized, so this check keeps the file directly inside the
                    // cache folder: an id of "../x" with the name "a.png" normalizes into the game
                    // directory itself and is rejected.
                    if (!directory.normalize().equals(file.getParent())) {
                        throw new IllegalArgumentException("Invalid attachment id: " + id);
                    }
                    // Starting from an empty file means the appended chunks make up the whole
                    // content.
                    Files.deleteIfExists(file);
                    Files.createFile(file);
                    ACTIVE.put(id, new Download(file, object.has("inline") && object.get("inline").getAsBoolean()));
                }
                case "attachment_chunk" -> {
                    // Chunks for an id with no open download are dropped.
                    var download = ACTIVE.get(id);
                    if (download != null) {
                        Files.write(
                            download.path(),
                            Base64.getDecoder().decode(object.get("data").getAsString()),
                            StandardOpenOption.APPEND
                        );
                    }
                }
                case "attachment_finish" -> {
                    var download = ACTIVE.remove(id);
                    if (download != null) {
                        if (download.inline()) InlineMediaCache.load(id, download.path());
                        // A file that the desktop would run rather than show is not opened: its folder is.
                        else Util.getPlatform().openFile((runnable(download.path()) ? download.path().getParent() : download.path()).toFile());
                    }
                }
                case "attachment_clear" -> {
                    ACTIVE.remove(id);
                    InlineMediaCache.clear(id);
                    Path directory = Minecraft.getInstance().gameDirectory.toPath().resolve("vaoadmintickets-cache");
                    if (Files.isDirectory(directory)) {
                        try (DirectoryStream<Path> files = Files.newDirectoryStream(directory, id + "-*")) {
                            for (Path file : files) Files.deleteIfExists(file);
                        }
                    }
                }
                default -> {}
            }
        } catch (Exception e) {
            VaoAdminTickets.LOGGER.warn("Could not download/open attachment", e);
        }
    }

    private static boolean runnable(Path file) {
        // Trailing dots are stripped before the extension is taken, so "setup.EXE." yields "exe".
        // A name with no dot yields the whole name, which matches no entry.
        String name = file.getFileName().toString().replaceAll("\\.+$", "");
        return RUNNABLE.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
    }
}
