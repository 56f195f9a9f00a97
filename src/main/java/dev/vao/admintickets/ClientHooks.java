/*
 * Routes each JSON state message from the server by its event prefix to attachment or export
 * handling, and otherwise to the staff screen.
 */
package dev.vao.admintickets;

import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;

public final class ClientHooks {
    private ClientHooks() {
    }

    public static void receive(String json) {
        String event = JsonParser.parseString(json).getAsJsonObject().has("event")
                ? JsonParser.parseString(json).getAsJsonObject().get("event").getAsString() : "";
        if (event.startsWith("attachment_")) {
            AttachmentDownloads.receive(json);
            return;
        }
        if (event.startsWith("export_")) {
            ClientExports.receive(json);
            return;
        }

        var mc = Minecraft.getInstance();
        // An open staff screen is updated in place; otherwise a new one is opened with this state.
        if (mc.screen instanceof StaffScreen s) s.update(json);
        else mc.setScreen(new StaffScreen(json));
    }
}
