/*
 * Decodes downloaded images into Minecraft textures, keyed by attachment id, so they can be drawn
 * inline. A GIF is rebuilt frame by frame on a full-size canvas that follows each frame's offset
 * and disposal method, giving one texture and one delay per frame; other files become a single
 * texture. REQUESTED lets a caller tell the first request for an id from repeats. clear releases
 * an id's textures and forgets both records, and Media.frame picks the frame for the current
 * wall-clock time.
 */
package dev.vao.admintickets;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;

import org.w3c.dom.Node;

public final class InlineMediaCache {
    private static final Map<String, Media> MEDIA = new ConcurrentHashMap<>();
    /**
     * Ids already asked for; request returns true only the first time for each id.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();

    private InlineMediaCache() {
    }

    public static Media get(String id) {
        return MEDIA.get(id);
    }

    public static boolean request(String id) {
        return REQUESTED.add(id);
    }

    public static void clear(String id) {
        Media media = MEDIA.remove(id);
        REQUESTED.remove(id);
        if (media == null) return;
        for (ResourceLocation frame : media.frames()) Minecraft.getInstance().getTextureManager().release(frame);
    }

    public static void load(String id, Path file) {
        try {
            // Only the .gif extension selects the animated path; any other name is read through
            // NativeImage.
            var media = file.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".gif") ? gif(file) : staticImage(file);
            MEDIA.put(id, media);
        } catch (Exception e) {
            // Dropping the id from REQUESTED lets request return true again for it.
            REQUESTED.remove(id);
            VaoAdminTickets.LOGGER.warn("Could not decode inline image {}", file, e);
        }
    }

    private static Media staticImage(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            NativeImage image = NativeImage.read(in);
            ResourceLocation texture = Minecraft.getInstance().getTextureManager()
                    .register("vaoadmintickets_inline", new DynamicTexture(image));
            // A single frame with the largest possible delay and duration, which frame returns
            // directly.
            return new Media(List.of(texture), List.of(Integer.MAX_VALUE), image.getWidth(), image.getHeight(), Integer.MAX_VALUE);
        }
    }

    private static Media gif(Path file) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in, false, false);

            var streamRoot = reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0");
            Node screen = find(streamRoot, "LogicalScreenDescriptor");
            // The canvas takes the logical screen size from the stream metadata, falling back to
            // the first frame's size when that attribute is missing or unreadable.
            int width = integer(screen, "logicalScreenWidth", reader.getWidth(0));
            int height = integer(screen, "logicalScreenHeight", reader.getHeight(0));

            BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            List<ResourceLocation> textures = new ArrayList<>();
            List<Integer> delays = new ArrayList<>();
            int duration = 0;

            try {
                // Passing true makes the reader scan the stream to count the frames, rather than
                // return -1 when the count is not yet known.
                int count = reader.getNumImages(true);
                for (int i = 0; i < count; i++) {
                    IIOMetadata metadata = reader.getImageMetadata(i);
                    Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
                    Node descriptor = find(root, "ImageDescriptor");
                    Node control = find(root, "GraphicControlExtension");

                    int left = integer(descriptor, "imageLeftPosition", 0);
                    int top = integer(descriptor, "imageTopPosition", 0);
                    // GIF delays are in hundredths of a second
                    int delay = Math.max(20, integer(control, "delayTime", 10) * 10);
                    String disposal = attribute(control, "disposalMethod", "none");

                    // Saved before drawing so that restoreToPrevious can put the canvas back after
                    // this frame is captured.
                    BufferedImage previous = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    BufferedImage raw = reader.read(i);

                    Graphics2D draw = canvas.createGraphics();
                    draw.setComposite(AlphaComposite.SrcOver);
                    draw.drawImage(raw, left, top, null);
                    draw.dispose();

                    // Each texture is a snapshot of the composited canvas, not just the raw
                    // sub-image.
                    textures.add(texture(copy(canvas), width, height));
                    delays.add(delay);
                    duration += delay;

                    // restoreToBackgroundColor clears only the area this frame covered, making it
                    // transparent. restoreToPrevious swaps in the saved canvas, and any other
                    // value keeps the drawing for the next frame.
                    if (disposal.equals("restoreToBackgroundColor")) {
                        Graphics2D clear = canvas.createGraphics();
                        clear.setComposite(AlphaComposite.Clear);
                        clear.fillRect(left, top, raw.getWidth(), raw.getHeight());
                        clear.dispose();
                    } else if (previous != null) {
                        canvas = previous;
                    }
                }

                return new Media(textures, delays, width, height, duration);
            } catch (Exception e) {
                // Frames already registered are released, so a failed decode leaves no textures
                // behind.
                for (ResourceLocation frame : textures) Minecraft.getInstance().getTextureManager().release(frame);
                throw e;
            } finally {
                reader.dispose();
            }
        }
    }

    private static ResourceLocation texture(BufferedImage source, int width, int height) {
        NativeImage image = new NativeImage(width, height, true);
        // Each ARGB canvas pixel is converted to the ABGR packing that NativeImage stores.
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setPixelRGBA(x, y, FastColor.ABGR32.fromArgb32(source.getRGB(x, y)));
        return Minecraft.getInstance().getTextureManager()
                .register("vaoadmintickets_inline_gif", new DynamicTexture(image));
    }

    private static BufferedImage copy(BufferedImage source) {
        BufferedImage copy = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = copy.createGraphics();
        // Src replaces pixels, alpha included, instead of blending them onto the empty copy.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static Node find(Node root, String name) {
        // Depth-first search that returns the first node with the given name, or null.
        if (root == null) return null;
        if (root.getNodeName().equals(name)) return root;
        for (Node c = root.getFirstChild(); c != null; c = c.getNextSibling()) {
            Node found = find(c, name);
            if (found != null) return found;
        }
        return null;
    }

    private static String attribute(Node node, String name, String fallback) {
        return node != null && node.getAttributes() != null && node.getAttributes().getNamedItem(name) != null
                ? node.getAttributes().getNamedItem(name).getNodeValue() : fallback;
    }

    /**
     * Falls back when the node or attribute is missing or its value is not a number.
     */
    private static int integer(Node node, String name, int fallback) {
        try {
            return Integer.parseInt(attribute(node, name, Integer.toString(fallback)));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    public record Media(List<ResourceLocation> frames, List<Integer> delays, int width, int height, int duration) {
        public ResourceLocation frame() {
            if (frames.size() == 1) return frames.getFirst();
            // The time modulo the whole loop is matched against running sums of delays. For
            // example, delays of 100, 50 and 200 give a 350 ms loop, and an elapsed 120 passes 100
            // but falls under 150, so frame 1 is shown.
            long elapsed = System.currentTimeMillis() % Math.max(1, duration);
            int sum = 0;
            for (int i = 0; i < delays.size(); i++) {
                sum += delays.get(i);
                if (elapsed < sum) return frames.get(i);
            }
            return frames.getLast();
        }
    }
}
