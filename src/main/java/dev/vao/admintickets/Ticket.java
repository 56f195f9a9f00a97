/*
 * A mutable record of one support ticket, holding its creator, text, resolution, archive state,
 * staff contributors, participants, messages and attachments. TicketStore writes whole Ticket
 * objects to JSON and reads them back. Access is decided here: a staff flag, the creator or a
 * participant may view, but only the creator or a participant may reply. The accessors for the
 * contributor map replace a null map with an empty ordered one before use.
 */
package dev.vao.admintickets;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Ticket {
    public int id;
    public UUID creator;
    public String creatorName;
    public String title;
    public String description;
    public String dimension;
    /**
     * Set to the current time in epoch milliseconds when the object is built.
     */
    public long createdAt = Instant.now().toEpochMilli();

    public long resolvedAt;
    public UUID resolvedBy;
    public String resolvedByName;

    public UUID primaryStaff;
    public String primaryStaffName;

    public boolean resolved;
    public int rating;
    public long lastMoreHelpAt;

    public boolean archived;
    public long archivedAt;
    public UUID archivedBy;
    public String archivedByName;

    public Map<UUID, String> staffContributors = new LinkedHashMap<>();
    public final Set<UUID> participants = new HashSet<>();
    public final List<Message> messages = new ArrayList<>();
    public final List<Attachment> attachments = new ArrayList<>();

    /**
     * The creator must be set, because equals is called on it whenever the staff flag is false.
     */
    public boolean mayView(UUID user, boolean staff) { return staff || creator.equals(user) || participants.contains(user); }
    /**
     * The staff flag is not checked here, so a staff member who is not the creator or a
     * participant can view a ticket but not reply to it.
     */
    public boolean mayReply(UUID user) { return creator.equals(user) || participants.contains(user); }

    /**
     * Putting an id that is already present replaces the stored name but keeps that contributor's
     * original place in the insertion order.
     */
    public void addStaff(UUID id, String name) {
        if (staffContributors == null) staffContributors = new LinkedHashMap<>();
        staffContributors.put(id, name);
    }

    public Map<UUID, String> staffContributors() {
        if (staffContributors == null) staffContributors = new LinkedHashMap<>();
        return staffContributors;
    }

    public record Message(UUID author, String authorName, String text, long sentAt) {}
    public record Attachment(String id, String fileName, String mimeType, long size, UUID uploader, String uploaderName, long uploadedAt) {}
}
