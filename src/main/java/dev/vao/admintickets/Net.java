/*
 * Registers two custom packets under protocol version "1" and hands each received payload to the
 * main thread. Request carries JSON from client to server, where VaoAdminTickets.handle processes
 * it for the sending player. State carries JSON from server to client, where ClientHooks.receive
 * dispatches it.
 */
package dev.vao.admintickets;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class Net {
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar r = event.registrar("1");
        r.playToServer(Request.TYPE, Request.CODEC, Net::handleRequest);
        // enqueueWork defers the call, so ClientHooks.receive and everything it reaches run on the
        // client's main thread rather than the network thread.
        r.playToClient(State.TYPE, State.CODEC, (payload, context) -> context.enqueueWork(() -> ClientHooks.receive(payload.json())));
    }

    private static void handleRequest(Request payload, IPayloadContext context) {
        context.enqueueWork(() -> VaoAdminTickets.handle(context.player(), payload.json()));
    }

    public record Request(String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("vaoadmintickets", "request"));
        public static final StreamCodec<ByteBuf, Request> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(400_000), Request::json, Request::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    public record State(String json) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("vaoadmintickets", "state"));
        public static final StreamCodec<ByteBuf, State> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(2_800_000), State::json, State::new);

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
