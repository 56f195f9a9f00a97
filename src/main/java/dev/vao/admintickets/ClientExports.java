/*
 * Saves a ticket export streamed from the server into the user's Downloads folder, one export at a
 * time. A start event sanitizes the name and creates an empty file, and chunk events append UTF-8
 * text to it. A finish event ends the export and tells the player, while an abort event deletes
 * the partial file.
 */
package dev.vao.admintickets;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientExports {
    /**
     * File of the export in progress, or null; a second start event simply switches to the new
     * file.
     */
    private static Path active;

    private ClientExports() {
    }

    public static void receive(String json) {
        try {
            JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            switch (object.get("event").getAsString()) {
                case "export_start" -> {
                    Path downloads = Path.of(System.getProperty("user.home"), "Downloads");
                    Files.createDirectories(downloads);
                    // Characters other than letters, digits, dots, underscores and hyphens become
                    // underscores, so "ticket #5.html" becomes "ticket__5.html".
                    String name = object.get("name").getAsString().replaceAll("[^a-zA-Z0-9._-]", "_");
                    active = downloads.resolve(name);
                    // An existing file with the same name is replaced.
                    Files.deleteIfExists(active);
                    Files.createFile(active);
                }
                case "export_chunk" -> {
                    if (active != null) Files.writeString(
                        active,
                        object.get("data").getAsString(),
                        StandardCharsets.UTF_8,
                        StandardOpenOption.APPEND
                    );
                }
                case "export_finish" -> {
                    Path completed = active;
                    // Cleared before the message is sent, so later chunks are not appended to a
                    // completed file.
                    active = null;
                    if (completed != null && Minecraft.getInstance().player != null) {
                        Minecraft.getInstance().player.displayClientMessage(
                            Component.literal("Ticket export saved to Downloads: " + completed.getFileName())
                                .withStyle(ChatFormatting.GREEN),
                            false
                        );
                    }
                }
                case "export_abort" -> {
                    if (active != null) Files.deleteIfExists(active);
                    active = null;
                }
                default -> {
                }
            }
        } catch (Exception e) {
            // Failures are reported both in the log and in chat with the exception's message;
            // active is left unchanged.
            VaoAdminTickets.LOGGER.error("Could not save ticket export to Downloads", e);
            if (Minecraft.getInstance().player != null) {
                Minecraft.getInstance().player.displayClientMessage(
                    Component.literal("Ticket export failed: " + e.getMessage()).withStyle(ChatFormatting.RED),
                    false
                );
            }
        }
    }
}
