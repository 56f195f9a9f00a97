/*
 * Writes a ticket as one self-contained HTML page, passing it in pieces to a string consumer
 * rather than building it as a single string. The description, messages and attachments are merged
 * into one time-ordered list of chat bubbles. Each attachment's stored file is streamed through a
 * Base64 encoder into ChunkOutput to form a data URI, and ticket text is escaped with esc.
 */
package dev.vao.admintickets;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public final class HtmlExporter {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");

    private HtmlExporter() {
    }

    public static void stream(Ticket t, Consumer<String> output) throws Exception {
        emit(output, "<!doctype html><html><head><meta charset='utf-8'><title>Ticket #" + t.id + "</title><style>" +
            "body{background:#171717;color:#eee;font-family:system-ui;margin:0}.wrap{max-width:900px;margin:auto;padding:24px}" +
            ".meta{color:#aaa}.chat{background:#000;padding:20px;border-radius:12px}.msg{max-width:70%;margin:14px 0}" +
            ".mine{margin-left:auto}.name,.time{font-size:12px;color:#aaa}.bubble{background:#333;padding:10px 14px;border-radius:16px;white-space:pre-wrap}" +
            ".mine .bubble{background:#1677d2}.media{max-width:100%;max-height:600px;border-radius:8px}video{width:100%}a{color:#7cff9b}</style></head><body>" +
            "<div class='wrap'><h1>Ticket #" + t.id + " \u2014 " + esc(t.title) + "</h1><div class='meta'>Opened by " +
            esc(t.creatorName) + " on " + date(t.createdAt) + "</div><div class='chat'>");

        List<Event> events = new ArrayList<>();
        // The description is shown as the creator's first bubble, at the ticket's creation time.
        events.add(new Event(t.createdAt, t.creatorName, t.description, null, true));
        for (Ticket.Message m : t.messages) events.add(new Event(m.sentAt(), m.authorName(), m.text(), null, m.author().equals(t.creator)));
        for (Ticket.Attachment a : t.attachments) events.add(new Event(a.uploadedAt(), a.uploaderName() == null ? "Attachment" : a.uploaderName(), a.fileName(), a, a.uploader().equals(t.creator)));
        // The sort is stable, so events with equal times keep the order description, messages,
        // attachments.
        events.sort(Comparator.comparingLong(Event::time));

        for (var e : events) {
            // Bubbles by the ticket creator get the mine class, which right-aligns them and
            // colours them blue.
            emit(output, "<div class='msg " + (e.creator ? "mine" : "") + "'><div class='name'>" +
                esc(e.author) + "</div><div class='bubble'>");

            if (e.attachment == null) {
                emit(output, esc(e.text));
            } else {
                streamAttachment(e, output);
            }

            emit(output, "</div><div class='time'>" + date(e.time) + "</div></div>");
        }

        emit(output, "</div><p class='meta'>Resolved: " +
            (t.resolved ? date(t.resolvedAt) + " by " + esc(t.resolvedByName) : "No") +
            " \u00b7 Rating: " + (t.rating == 0 ? "Unrated" : t.rating + "/5") + "</p></div></body></html>");
    }

    private static void streamAttachment(Event e, Consumer<String> output) throws Exception {
        // Stored files are named by attachment id, not by their original file name.
        Path file = VaoAdminTickets.STORE.attachmentDir().resolve(e.attachment.id());

        if (!Files.isRegularFile(file)) {
            emit(output, "[Media file missing] " + esc(e.text));
            return;
        }

        String lower = e.text.toLowerCase(Locale.ROOT);
        String mime = e.attachment.mimeType() == null ? "application/octet-stream" : e.attachment.mimeType();
        // A .mov name forces the QuickTime type, whatever mimeType says.
        if (lower.endsWith(".mov")) mime = "video/quicktime";

        boolean image = mime.startsWith("image/");
        // Either the type or the extension marks a video, so an octet-stream .mp4 still gets a
        // player. Anything that is neither an image nor a video becomes a download link.
        boolean video = mime.startsWith("video/") || lower.matches(".*\\.(mov|mp4|webm|m4v)$");

        // Only the start of the tag, up to the Base64 comma, is written here; the data comes from
        // the stream below.
        if (image) emit(output, "<img class='media' src='data:" + esc(mime) + ";base64,");
        else if (video) emit(output, "<video controls src='data:" + esc(mime) + ";base64,");
        else emit(output, "<a download='" + esc(e.text) + "' href='data:" + esc(mime) + ";base64,");

        try (InputStream in = Files.newInputStream(file);
             OutputStream encoded = Base64.getEncoder().wrap(new ChunkOutput(output))) {
            in.transferTo(encoded);
        }

        if (image) emit(output, "' alt='" + esc(e.text) + "'>");
        else if (video) emit(output, "'></video>");
        else emit(output, "'>Download " + esc(e.text) + "</a>");
    }

    private static void emit(Consumer<String> out, String value) {
        out.accept(value);
    }

    private static String date(long millis) {
        // Zero means the time was never set and shows as an em dash; other values are formatted in
        // the system time zone.
        return millis == 0 ? "\u2014" : DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String esc(String s) {
        if (s == null) return "";
        // The ampersand is replaced first so the entities added after it are not escaped again.
        // Quotes are escaped because values also go inside single-quoted attributes.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    }

    // Buffers Base64 output and passes it on in fixed-size string chunks
    private static final class ChunkOutput extends OutputStream {
        private static final int SIZE = 64 * 1024 * 3;

        private final Consumer<String> output;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(SIZE);

        ChunkOutput(Consumer<String> output) {
            this.output = output;
        }

        @Override
        public void write(int b) {
            buffer.write(b);
            flushIfNeeded();
        }

        @Override
        public void write(byte[] b, int off, int len) {
            int cursor = off;
            int remaining = len;

            while (remaining > 0) {
                // Takes only what fits before the buffer reaches SIZE. For example, 300000 bytes
                // written into an empty buffer pass on one 196608-character chunk and keep 103392
                // for later writes or close.
                int count = Math.min(SIZE - buffer.size(), remaining);
                buffer.write(b, cursor, count);
                cursor += count;
                remaining -= count;
                flushIfNeeded();
            }
        }

        private void flushIfNeeded() {
            if (buffer.size() >= SIZE) flushBuffer();
        }

        @Override
        public void close() {
            flushBuffer();
        }

        private void flushBuffer() {
            if (buffer.size() == 0) return;
            // Base64 output is pure ASCII, so decoding it as US-ASCII gives the characters
            // unchanged.
            output.accept(buffer.toString(StandardCharsets.US_ASCII));
            buffer.reset();
        }
    }

    private record Event(long time, String author, String text, Ticket.Attachment attachment, boolean creator) {}
}
