// Stand-in for Minecraft 1.21.1's NativeImage: an RGBA pixel buffer, read with javax.imageio.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import net.minecraft.util.FastColor;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    /**
     * Ignores useCalloc and keeps pixels in a Java array; Minecraft's NativeImage allocates native
     * memory, calloc-zeroed when set.
     */
    public NativeImage(int width, int height, boolean useCalloc) { this.width = width; this.height = height; pixels = new int[width * height]; }

    public static NativeImage read(InputStream in) throws IOException {
        BufferedImage source = ImageIO.read(in);
        if (source == null) throw new IOException("Could not load image: unknown format");
        var image = new NativeImage(source.getWidth(), source.getHeight(), false);
        for (int y = 0; y < image.height; y++) for (int x = 0; x < image.width; x++) image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(source.getRGB(x, y)));
        return image;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public void setPixelRGBA(int x, int y, int abgr) { pixels[y * width + x] = abgr; }
}
