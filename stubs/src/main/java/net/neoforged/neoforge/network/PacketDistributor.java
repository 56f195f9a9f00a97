// Stand-in for NeoForge 21.1's PacketDistributor: carries a payload between the client and the
// integrated server, through its registered codec into a netty buffer and back, to the handler
// registered for its type. A payload for a player other than the client's is printed.
package net.neoforged.neoforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private static final Pattern EVENT = Pattern.compile("\"event\":\"([^\"]*)\"");

    private PacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        var mc = Minecraft.getInstance();
        ServerPlayer player = mc.singleplayerServer.getPlayerList().getPlayer(mc.player.getUUID());
        deliver(PayloadRegistrar.TO_SERVER, payload, player);
        for (var more : payloads) deliver(PayloadRegistrar.TO_SERVER, more, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        var client = Minecraft.getInstance().player;
        if (client != null && client.getUUID().equals(player.getUUID())) { deliver(PayloadRegistrar.TO_CLIENT, payload, client); return; }
        var event = EVENT.matcher(payload.toString());
        System.out.println("[" + player.getGameProfile().getName() + "] payload: " + payload.type().id() + (event.find() ? " " + event.group(1) : ""));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> table, CustomPacketPayload payload, Player receiver) {
        var registration = (PayloadRegistrar.Registration<T>) table.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        // The handler runs at once on the caller's thread, with no network in between. enqueueWork
        // always hands work to the client's executor, even for a payload the server receives,
        // where the game uses the server thread.
        registration.handler().accept(received, new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public void enqueueWork(Runnable task) { Minecraft.getInstance().execute(task); }
        });
    }
}
