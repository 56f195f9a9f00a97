/*
 * Keeps an append-only JSON-lines audit file under the world folder, where each record stores the
 * hash of the previous one, forming a SHA-256 chain that starts from "GENESIS". init must run
 * first: it sets the path and walks the existing lines to find the hash that new records chain
 * from. record stamps each entry with lastHash, hashes the same pipe-joined fields that init
 * recomputes, and appends the entry.
 */
package dev.vao.admintickets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class AuditLog {
    private static Path file;
    /**
     * Hash of the last verified or written record; the next record stores it as previousHash.
     */
    private static String lastHash = "GENESIS";

    private AuditLog() {}

    public static void init(MinecraftServer server) {
        file = server.getWorldPath(LevelResource.ROOT).resolve("vaoadmintickets").resolve("audit.jsonl");

        lastHash = "GENESIS";
        try {
            if (!Files.exists(file)) return;

            String previous = "GENESIS";
            int line = 0;

            for (String text : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line++;

                var object = JsonParser.parseString(text).getAsJsonObject();
                String storedPrevious = object.has("previousHash") ? object.get("previousHash").getAsString() : "";
                String storedHash = object.has("hash") ? object.get("hash").getAsString() : "";
                // Recomputed from the stored fields, so a change to any of them makes this differ
                // from the stored hash.
                String expectedHash = digest(material(object, storedPrevious));

                if (!storedPrevious.equals(previous) || !storedHash.equals(expectedHash)) {
                    VaoAdminTickets.LOGGER.error(
                        "VaoAdminTickets audit integrity failure at line {}. The audit file may have been modified.",
                        line
                    );
                    // Stopping here leaves previous at the last record that checked out, so new
                    // records chain from that point.
                    break;
                }

                previous = storedHash;
            }

            lastHash = previous;
        } catch (Exception e) {
            VaoAdminTickets.LOGGER.error("Could not verify ticket audit log", e);
        }
    }

    public static synchronized void record(ServerPlayer actor, String action, int ticketId, String details) {
        // Nothing is written until init has set the path.
        if (file == null) return;

        try {
            Files.createDirectories(file.getParent());

            var object = new JsonObject();
            object.addProperty("timestamp", Instant.now().toString());
            object.addProperty("actorUuid", actor.getUUID().toString());
            object.addProperty("actorName", actor.getGameProfile().getName());
            object.addProperty("action", action);
            object.addProperty("ticketId", ticketId);
            object.addProperty("details", details == null ? "" : details);
            object.addProperty("previousHash", lastHash);

            // The hash is computed before the hash property is added, and material reads only the
            // listed fields, so the stored hash never feeds into itself.
            String hash = digest(material(object, lastHash));
            object.addProperty("hash", hash);

            Files.writeString(
                file,
                VaoAdminTickets.GSON.toJson(object) + System.lineSeparator(),
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
            // Advanced only after a successful append, so a failed write leaves the chain pointing
            // at the last record on disk.
            lastHash = hash;
        } catch (Exception e) {
            VaoAdminTickets.LOGGER.error("Could not append ticket audit log", e);
        }
    }

    private static String material(JsonObject object, String previous) {
        // For example, previous "GENESIS", ticket 7 and empty details give
        // "GENESIS|<timestamp>|<uuid>|<name>|<action>|7|".
        return previous + "|"
            + object.get("timestamp").getAsString() + "|"
            + object.get("actorUuid").getAsString() + "|"
            + object.get("actorName").getAsString() + "|"
            + object.get("action").getAsString() + "|"
            + object.get("ticketId").getAsInt() + "|"
            + object.get("details").getAsString();
    }

    private static String digest(String value) throws Exception {
        return HexFormat.of().formatHex(
            MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))
        );
    }
}
