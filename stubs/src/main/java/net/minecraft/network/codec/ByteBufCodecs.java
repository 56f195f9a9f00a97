// Stand-in for Minecraft 1.21.1's ByteBufCodecs: here the UTF-8 string, a VarInt byte length and the
// bytes, refused past its maximum length.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override public String decode(ByteBuf buffer) {
                int length = readVarInt(buffer);
                // A negative length passes this check, and a length past the readable bytes fails
                // only inside readCharSequence. The game refuses both before reading, and throws
                // netty's DecoderException rather than IllegalStateException.
                if (length > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 3 + ")");
                String value = buffer.readCharSequence(length, StandardCharsets.UTF_8).toString();
                if (value.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + value.length() + " > " + maxLength + ")");
                return value;
            }
            @Override public void encode(ByteBuf buffer, String value) {
                if (value.length() > maxLength) throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + maxLength + ")");
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    private static void writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) { buffer.writeByte((value & 0x7F) | 0x80); value >>>= 7; }
        buffer.writeByte(value);
    }
}
