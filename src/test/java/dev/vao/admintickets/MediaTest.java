/*
 * Checks ticket attachments: picking a file, pasting an image, chunked uploads and their limits,
 * inline images and GIFs, opening cached files, clearing media and HTML export. Files are checked
 * on disk in two places: the store's attachment folder, where a file is named by its attachment
 * id, and the vaoadmintickets-cache folder beside the world. Each test starts from one ticket that
 * Sam created.
 */
package dev.vao.admintickets;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashSet;
import java.util.Random;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.vao.admintickets.Game.DENIED;
import static dev.vao.admintickets.Game.ticket;
import static org.junit.jupiter.api.Assertions.*;

class MediaTest {
    @TempDir Path dir;
    Game g;

    /**
     * The title's angle brackets are needed by the export check, which expects them escaped.
     */
    @BeforeEach void start() { g = new Game(dir.resolve("world")); g.act("join Alex op", "join Sam"); g.create("Sam", "Lost <chest>", "x"); }

    private Path stored(int index) { return VaoAdminTickets.STORE.attachmentDir().resolve(ticket().attachments.get(index).id()); }
    /**
     * Makes a blank ARGB image of the given size and encodes it as PNG bytes.
     */
    private static byte[] png(int width, int height) throws Exception { var out = new ByteArrayOutputStream(); ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out); return out.toByteArray(); }
    private static long files(Path folder) throws Exception { try (var list = Files.list(folder)) { return list.count(); } }

    @Test void attachAFileFromTheChooserOrAnImageFromTheClipboard() throws Exception {
        // This is 600 KiB of seeded random bytes, larger than one 256 KiB chunk, and it is
        // compared byte for byte once stored.
        byte[] notes = new byte[600 * 1024];
        new Random(1).nextBytes(notes);
        Path file = Files.write(dir.resolve("notes.txt"), notes);
        // The Add file click is expected to pick the path that is written into the file named by
        // ZENITY_ANSWER.
        Files.writeString(Path.of(System.getenv("ZENITY_ANSWER")), file.toString());
        g.act("/staff open 1", "click Add file");
        assertEquals("notes.txt", ticket().attachments.getFirst().fileName());
        assertArrayEquals(notes, Files.readAllBytes(stored(0)));
        var image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.imageFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.imageFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return image; }
        }, null);
        // The clipboard holds the 3 by 2 image, so the paste should store a PNG named
        // clipboard.png that is 3 pixels wide.
        g.act("key ctrl+v");
        assertEquals("clipboard.png", ticket().attachments.get(1).fileName());
        assertEquals(3, ImageIO.read(stored(1).toFile()).getWidth());
    }

    @Test void uploadsKeepToTheirSize256KiBChunksAnd100MB() throws Exception {
        // The limit is 100 × 1024 × 1024 = 104857600 bytes, so one byte more is refused at the
        // start.
        assertTrue(g.request("upload_start", 1, "uploadId", "u", "name", "big.bin", "size", 100L * 1024 * 1024 + 1).contains("Attachments are limited to 100 MB."));
        g.request("upload_start", 1, "uploadId", "u", "name", "a.bin", "size", 300_000);
        // A chunk of 262145 bytes, one more than 256 KiB, is denied.
        assertTrue(g.request("upload_chunk", 0, "uploadId", "u", "data", Base64.getEncoder().encodeToString(new byte[256 * 1024 + 1])).contains("[Sam] " + DENIED));
        g.request("upload_chunk", 0, "uploadId", "u", "data", Base64.getEncoder().encodeToString(new byte[256 * 1024]));
        // Only 262144 of the 300000 declared bytes arrived, so finishing fails, and no attachment
        // or stored file is left behind.
        assertTrue(g.request("upload_finish", 0, "uploadId", "u").contains("[Sam] chat: Upload was incomplete; please retry."));
        assertTrue(ticket().attachments.isEmpty());
        assertEquals(0, files(VaoAdminTickets.STORE.attachmentDir()));
    }

    @Test void imagesShowInlineGifsAnimateAndOtherFilesOpenFromTheGameFolder() throws Exception {
        g.act("/staff open 1");
        // An image first shows a loading placeholder.
        assertTrue(g.upload(1, "red.png", png(8, 4)).contains("text \"Loading image...\""));
        g.upload(1, "two.gif", getClass().getResourceAsStream("/two-frames.gif").readAllBytes());
        g.upload(1, "notes.txt", "hello".getBytes());
        g.upload(1, "fix.bat", "echo".getBytes());
        var frames = new HashSet<String>();
        var gif = Pattern.compile("image \"(minecraft:dynamic/vaoadmintickets_inline_gif_\\d+)\"");
        String out = "";
        // The screen is redrawn six times, 100 ms apart, and the GIF texture names seen are
        // collected; two distinct names show that the frames advanced.
        for (int i = 0; i < 6; i++, Thread.sleep(100)) for (var m = gif.matcher(out = g.act("scroll 0")); m.find(); ) frames.add(m.group(1));
        assertEquals(2, frames.size());
        // The 250x125 size keeps the 2:1 ratio of the 8 by 4 PNG.
        assertTrue(out.contains("image \"minecraft:dynamic/vaoadmintickets_inline_") && out.contains(" size 250x125"));
        int[] bubble = Game.at(out, "File: notes.txt (5 B)");
        // Attachment 2 is notes.txt, by upload order, and its cached copy is named by the
        // attachment id, a hyphen and the file's own name.
        Path cached = dir.resolve("vaoadmintickets-cache").resolve(ticket().attachments.get(2).id() + "-notes.txt");
        assertTrue(g.act("click " + bubble[0] + " " + bubble[1]).contains("opened file " + cached));
        assertEquals("hello", Files.readString(cached));
        int[] script = Game.at(out, "File: fix.bat");
        // Clicking fix.bat opens the cache folder rather than the file itself.
        assertTrue(g.act("click " + script[0] + " " + script[1]).contains("opened file " + cached.getParent() + "\n"));
    }

    @Test void staffClearATicketsFilesWithASecondClick() throws Exception {
        g.upload(1, "red.png", png(2, 2));
        g.create("Sam", "Two", "y");
        g.upload(2, "blue.png", png(2, 2));
        assertTrue(g.request("clear_cache", 1).contains("[Sam] " + DENIED));
        // Sam, as the creator, was refused above; Alex views ticket 1, and two cached files exist
        // by then.
        g.act("as Alex", "/staff open 1", "scroll 0");
        assertEquals(2, files(dir.resolve("vaoadmintickets-cache")));
        // The first click only turns the button into a confirmation, so the attachment is still
        // there.
        assertTrue(g.act("click Clear media").contains("button [Delete files?]"));
        assertEquals(1, ticket().attachments.size());
        // Confirming tells the creator through an attachment_clear state payload, then removes
        // ticket 1's stored and cached files, which leaves only ticket 2's.
        assertTrue(g.act("click Delete files?").contains("[Sam] payload: vaoadmintickets:state attachment_clear"));
        assertTrue(ticket().attachments.isEmpty());
        assertEquals(1, files(VaoAdminTickets.STORE.attachmentDir()));
        assertEquals(1, files(dir.resolve("vaoadmintickets-cache")));
        g.act("click Back");
        assertTrue(g.act("/staff open 2").contains("button [Clear media]"));
        g.act("click Clear media");
        // The confirmation does not carry over to ticket 2, where one click asks again and deletes
        // nothing.
        assertEquals(1, VaoAdminTickets.STORE.get(2).attachments.size());
    }

    @Test void operatorsExportATicketToDownloadsOnceAMinute() throws Exception {
        String home = System.getProperty("user.home");
        // Pointing user.home at the temp folder puts Downloads there; the finally block restores
        // it.
        System.setProperty("user.home", dir.toString());
        try {
            byte[] image = png(2, 2);
            g.upload(1, "red.png", image);
            assertTrue(g.request("export_html", 1).contains("[Sam] " + DENIED));
            g.act("as Alex", "/staff open 1");
            assertTrue(g.act("click Export HTML").contains("[Alex] client: Ticket export saved to Downloads: VaoAdminTickets-ticket-1-"));
            Path downloads = dir.resolve("Downloads");
            String html;
            try (var list = Files.list(downloads)) { html = Files.readString(list.findFirst().orElseThrow()); }
            // The title's brackets are escaped as HTML entities, and the image is embedded as its
            // Base64 bytes.
            assertTrue(html.contains("Ticket #1 \u2014 Lost &lt;chest&gt;") && html.contains(Base64.getEncoder().encodeToString(image)) && html.endsWith("</html>"));
            assertTrue(g.act("click Export HTML").contains("[Alex] chat: Please wait 60 seconds before exporting again."));
            // Adding a message with a null first field makes operator Cy's export fail, so
            // Downloads still holds only Alex's file.
            ticket().messages.add(new Ticket.Message(null, "Ghost", "Boo", 1));
            assertTrue(g.act("join Cy op", "as Cy", "/staff open 1", "click Export HTML").contains("[Cy] chat: Ticket action failed."));
            assertEquals(1, files(downloads));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
