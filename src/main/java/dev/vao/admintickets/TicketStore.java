/*
 * Keeps every ticket in memory, keyed by id in insertion order, together with a set of helper
 * UUIDs, and persists both plus the next id as one pretty-printed JSON file in the world folder.
 * load must run first: it sets the file and attachment paths, resets the state and reads the file.
 * If loading fails, the path is cleared so save does nothing. create and setHelper save at once. A
 * player counts as staff with permission level 2 or when listed as a helper.
 */
package dev.vao.admintickets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;

public final class TicketStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Map<Integer, Ticket> tickets = new LinkedHashMap<>();
    private final Set<UUID> helpers = new HashSet<>();
    private int nextId = 1;
    private Path dataFile;
    private Path attachmentDir;

    /**
     * The JSON shape on disk. Gson fills it on load and save builds it from the live state.
     */
    static final class DiskData { int nextId = 1; List<Ticket> tickets = new ArrayList<>(); Set<UUID> helpers = new HashSet<>(); }

    public void load(MinecraftServer server) {
        var root = server.getWorldPath(LevelResource.ROOT).resolve("vaoadmintickets");
        dataFile = root.resolve("tickets.json");
        attachmentDir = root.resolve("attachments");
        try {
            Files.createDirectories(attachmentDir);
            // State is cleared before reading, so calling load again does not merge old tickets
            // with those in the file.
            tickets.clear(); helpers.clear(); nextId = 1;
            if (Files.exists(dataFile)) {
                var d = GSON.fromJson(Files.readString(dataFile), DiskData.class);
                // A stored nextId below 1 is raised, for example 0 becomes 1.
                nextId = Math.max(1, d.nextId);
                // If two stored tickets share an id, the later one in the list replaces the
                // earlier one.
                if (d.tickets != null) d.tickets.forEach(t -> tickets.put(t.id, t));
                if (d.helpers != null) helpers.addAll(d.helpers);
            }
        } catch (Exception e) { dataFile = null; VaoAdminTickets.LOGGER.error("Could not load ticket data", e); }
    }

    public synchronized void save() {
        // Before load sets the path, or after it could not read the data file, saving does nothing,
        // so an unreadable file is never overwritten.
        if (dataFile == null) return;
        DiskData d = new DiskData(); d.nextId = nextId; d.tickets.addAll(tickets.values()); d.helpers.addAll(helpers);
        try {
            Files.createDirectories(dataFile.getParent());
            // The data is written to a sibling temp file first and then moved over the real file
            // atomically. A failure part way through the write leaves the previous tickets.json
            // unchanged.
            Path temp = dataFile.resolveSibling("tickets.json.tmp");
            Files.writeString(temp, GSON.toJson(d), StandardCharsets.UTF_8);
            Files.move(temp, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) { VaoAdminTickets.LOGGER.error("Could not save ticket data", e); }
    }

    public synchronized Ticket create(ServerPlayer creator, String title, String description) {
        // The id is taken before nextId is incremented, so the first ticket gets 1 and the next
        // gets 2.
        Ticket t = new Ticket(); t.id = nextId++; t.creator = creator.getUUID(); t.creatorName = creator.getGameProfile().getName();
        t.title = clean(title,80); t.description = clean(description,4000); t.dimension = creator.level().dimension().location().toString();
        // save is synchronized on the same store, so calling it from create re-enters the lock
        // that create already holds.
        tickets.put(t.id,t); save(); return t;
    }

    public Collection<Ticket> all() { return Collections.unmodifiableCollection(tickets.values()); }
    public Ticket get(int id) { return tickets.get(id); }
    /**
     * Operators at permission level 2 or higher count as staff whether or not they are listed as
     * helpers.
     */
    public boolean isStaff(ServerPlayer p) { return p.hasPermissions(2) || helpers.contains(p.getUUID()); }
    public boolean isOperator(ServerPlayer p) { return p.hasPermissions(2); }
    public Set<UUID> helpers() { return Collections.unmodifiableSet(helpers); }
    public void setHelper(UUID id, boolean enabled) { if (enabled) helpers.add(id); else helpers.remove(id); save(); }
    public long unresolvedCount() { return tickets.values().stream().filter(t -> !t.resolved).count(); }
    public long unresolvedCount(UUID creator) { return tickets.values().stream().filter(t -> !t.resolved && t.creator.equals(creator)).count(); }
    /**
     * Returns 0 when the creator has no tickets.
     */
    public long latestCreatedAt(UUID creator) { return tickets.values().stream().filter(t -> t.creator.equals(creator)).mapToLong(t -> t.createdAt).max().orElse(0L); }
    public Path attachmentDir() { return attachmentDir; }
    /**
     * Strips whitespace and then truncates. For example, "  hello  " with max 3 gives "hel", and
     * null gives an empty string.
     */
    public static String clean(String s, int max) { if (s == null) return ""; s = s.strip(); return s.substring(0, Math.min(max, s.length())); }
}
