// Stand-in for Minecraft 1.21.1's Util: the platform, which opens a file with the desktop's program.
// The console host has no desktop to hand it to, so it prints the file it would open.
package net.minecraft;

import java.io.File;

public final class Util {
    private Util() {}
    public static OS getPlatform() { return OS.LINUX; }

    public enum OS {
        LINUX;
        public void openFile(File file) { System.out.println("opened file " + file.getAbsolutePath()); }
    }
}
