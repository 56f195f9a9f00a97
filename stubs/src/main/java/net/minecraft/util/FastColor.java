// Stand-in for Minecraft 1.21.1's FastColor: packed colour conversions.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ABGR32 {
        private ABGR32() {}
        public static int fromArgb32(int argb) { return argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >> 16 & 0xFF; }
    }
}
