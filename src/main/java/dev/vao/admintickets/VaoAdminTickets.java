/*
 * Runs the server side of a staff ticket system: it registers the /staff command and lifecycle
 * listeners, then dispatches JSON requests from the client screen by their "action" field. Each
 * handler checks permission, changes tickets in the shared STORE, saves, writes an audit entry and
 * pushes a fresh state JSON back to the player. A permission failure throws Denied, which handle
 * turns into a red chat message, while other exceptions are logged and reported generically.
 * Attachments and HTML exports travel as Base64 or text chunks between start and finish events,
 * and uploads keep one session per player in UPLOADS across upload_start, upload_chunk and
 * upload_finish.
 */
package dev.vao.admintickets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;

@Mod(VaoAdminTickets.MODID)
public final class VaoAdminTickets {
    public static final String MODID = "vaoadmintickets";
    public static final Logger LOGGER = LogUtils.getLogger();
    public static final Gson GSON = new GsonBuilder().create();
    /**
     * Shared by every handler and by the lifecycle listeners: loaded when the server starts and
     * saved on stopping and after changes.
     */
    public static final TicketStore STORE = new TicketStore();
    /**
     * 100 MiB, which is 104,857,600 bytes. uploadStart, uploadChunk and the staff screen check against it.
     */
    static final long MAX_ATTACHMENT_BYTES = 100L * 1024L * 1024L;
    /**
     * 600,000 ms, counted per ticket from lastMoreHelpAt in requestMoreHelp.
     */
    private static final long MORE_HELP_COOLDOWN_MS = 10L * 60L * 1000L;
    /**
     * 300,000 ms, counted from the creation time of the player's latest ticket.
     */
    private static final long CREATE_TICKET_COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * Compared with >=, so a player who already has five unresolved tickets is refused a sixth.
     */
    private static final int MAX_UNRESOLVED_TICKETS_PER_PLAYER = 5;
    /**
     * Keyed by player UUID, so a player has at most one upload in progress; starting another
     * deletes the earlier temp file.
     */
    private static final Map<UUID, UploadSession> UPLOADS = new HashMap<>();
    /**
     * Per-player time of the last HTML export, kept only in memory, used for the 60-second gap in
     * exportHtml.
     */
    private static final Map<UUID, Long> LAST_EXPORT = new HashMap<>();

    public VaoAdminTickets(IEventBus bus) {
        bus.addListener(Net::register);
        NeoForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void serverStarted(ServerStartedEvent event) {
        STORE.load(event.getServer());
        AuditLog.init(event.getServer());
    }
    @SubscribeEvent
    public void serverStopping(ServerStoppingEvent event) { STORE.save(); }

    @SubscribeEvent
    public void commands(RegisterCommandsEvent event) {
        // Bare /staff opens the screen; /staff open <id> accepts ids from 1 up and is what the
        // clickable [Open] chat links run; helper add/remove needs permission level 2. Every
        // branch calls getPlayerOrException, so it works only for a player source.
        event.getDispatcher().register(Commands.literal("staff")
                .executes(context -> { open(context.getSource().getPlayerOrException()); return 1; })
                .then(Commands.literal("open").then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(context -> { openTicket(context.getSource().getPlayerOrException(), IntegerArgumentType.getInteger(context, "id")); return 1; })))
                .then(Commands.literal("helper").requires(source -> source.hasPermission(2))
                        .then(Commands.literal("add").then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> helper(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "player"), true))))
                        .then(Commands.literal("remove").then(Commands.argument("player", StringArgumentType.word())
                                .executes(context -> helper(context.getSource().getPlayerOrException(), StringArgumentType.getString(context, "player"), false))))));
        LOGGER.info("Registered /staff command for VaoAdminTickets");
    }

    /**
     * Looks the name up in the server's profile cache, so players who are offline can be approved
     * as long as the cache knows them; returns 0 to Brigadier when the name is unknown.
     */
    private int helper(ServerPlayer actor, String name, boolean add) {
        Optional<GameProfile> profile = actor.server.getProfileCache().get(name);
        if (profile.isEmpty()) {
            actor.sendSystemMessage(Component.literal("Unknown player: " + name).withStyle(ChatFormatting.RED));
            return 0;
        }
        STORE.setHelper(profile.get().getId(), add);
        AuditLog.record(actor, add ? "HELPER_APPROVED" : "HELPER_REMOVED", 0, profile.get().getName());
        actor.sendSystemMessage(Component.literal((add ? "Approved " : "Removed ") + profile.get().getName() + (add ? " as a ticket helper." : " from ticket helpers.")));
        return 1;
    }

    @SubscribeEvent
    public void login(PlayerEvent.PlayerLoggedInEvent event) {
        // Only staff get the login notice, with the count of unresolved tickets across all players
        // and "ticket" pluralised unless the count is 1.
        if (event.getEntity() instanceof ServerPlayer p && STORE.isStaff(p)) {
            long n = STORE.unresolvedCount();
            p.sendSystemMessage(Component.literal("VaoAdminTickets: " + n + " unresolved ticket" + (n == 1 ? "" : "s") + ".").withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * Sends the full state with selected 0, which no valid ticket id uses since the command
     * argument starts at 1.
     */
    public static void open(ServerPlayer p) { send(p, stateFor(p, "open", 0)); }

    /**
     * A missing "action" becomes "" and falls to the default branch; a missing "id" becomes 0,
     * which then finds no ticket.
     */
    public static void handle(Player raw, String json) {
        if (!(raw instanceof ServerPlayer p)) return;
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            String action = str(o, "action");
            int id = integer(o, "id");
            switch (action) {
                case "refresh" -> send(p, stateFor(p, "refresh", id));
                case "open_ticket" -> openTicket(p, id);
                case "create" -> {
                    // The checks run in order (required fields, open-ticket cap, cooldown), and
                    // each failure breaks out before anything is created.
                    String title = TicketStore.clean(str(o, "title"), 80);
                    String body = TicketStore.clean(str(o, "description"), 4000);
                    if (title.isBlank() || body.isBlank()) {
                        error(p, "Title and description are required.");
                        break;
                    }
                    long openCount = STORE.unresolvedCount(p.getUUID());
                    if (openCount >= MAX_UNRESOLVED_TICKETS_PER_PLAYER) {
                        p.sendSystemMessage(Component.literal("You already have " + openCount + " unresolved tickets. Resolve one before creating another.").withStyle(ChatFormatting.YELLOW));
                        break;
                    }
                    // Rounds the wait up to whole seconds: with the last ticket made 100,500 ms
                    // ago, remaining is 199,500, totalSeconds is (199,500 + 999) / 1000 = 200,
                    // shown as "3m 20s".
                    long remaining = CREATE_TICKET_COOLDOWN_MS - (System.currentTimeMillis() - STORE.latestCreatedAt(p.getUUID()));
                    if (remaining > 0) {
                        long totalSeconds = (remaining + 999L) / 1000L;
                        long minutes = totalSeconds / 60L;
                        long seconds = totalSeconds % 60L;
                        p.sendSystemMessage(Component.literal("You can create another ticket in " + minutes + "m " + seconds + "s.").withStyle(ChatFormatting.YELLOW));
                        break;
                    }
                    // The ticket is created and audited first, then online staff are alerted, and
                    // the creator gets a "created" state with the new ticket selected.
                    Ticket t = STORE.create(p, title, body);
                    AuditLog.record(p, "TICKET_CREATED", t.id, title);
                    messageStaff(p.server.getPlayerList().getPlayers(), t);
                    send(p, stateFor(p, "created", t.id));
                }
                // Claiming only takes effect when nobody holds primaryStaff; a later claimer is
                // not an error and simply gets the refreshed state.
                case "claim" -> mutate(p, id, ticket -> { requireStaff(p); if (ticket.primaryStaff == null) { ticket.primaryStaff = p.getUUID(); ticket.primaryStaffName = p.getGameProfile().getName(); ticket.participants.add(p.getUUID()); ticket.addStaff(p.getUUID(), p.getGameProfile().getName()); } });
                case "more_help" -> requestMoreHelp(p, id);
                // Join is refused once primaryStaff is set; otherwise the caller becomes a
                // participant and contributor, and becomes primary when primaryStaffName is still
                // null.
                case "join" -> mutate(p, id, ticket -> { requireStaff(p); if (ticket.primaryStaff != null) deny(); ticket.participants.add(p.getUUID()); ticket.addStaff(p.getUUID(), p.getGameProfile().getName()); if (ticket.primaryStaffName == null) { ticket.primaryStaff = p.getUUID(); ticket.primaryStaffName = p.getGameProfile().getName(); } });
                // Needs view rights, reply rights and an open ticket; a staff replier is recorded
                // as a contributor even when the cleaned text is blank, and a blank text adds no
                // message. The audit entry stores only the text length.
                case "reply" -> mutate(p, id, ticket -> { requireView(p, ticket); if (!ticket.mayReply(p.getUUID()) || ticket.resolved) deny(); if (STORE.isStaff(p)) { ticket.addStaff(p.getUUID(), p.getGameProfile().getName()); } String text = TicketStore.clean(str(o, "text"), 2000); if (!text.isBlank()) { ticket.messages.add(new Ticket.Message(p.getUUID(), p.getGameProfile().getName(), text, Instant.now().toEpochMilli())); AuditLog.record(p, "MESSAGE_SENT", id, "length=" + text.length()); } });
                // Adding the resolver as a contributor makes the ticket count toward that person
                // in the scores built by stateFor.
                case "resolve" -> mutate(p, id, ticket -> { requireStaff(p); if (!ticket.mayReply(p.getUUID()) || ticket.resolved) deny(); ticket.addStaff(p.getUUID(), p.getGameProfile().getName()); ticket.resolved = true; ticket.resolvedAt = Instant.now().toEpochMilli(); ticket.resolvedBy = p.getUUID(); ticket.resolvedByName = p.getGameProfile().getName(); AuditLog.record(p, "TICKET_RESOLVED", id, ""); });
                // Only the creator may rate, only after resolution and only once, since a rating
                // of 0 means unrated; a missing rating reads as 0 and is denied like anything
                // outside 1 to 5.
                case "rate" -> mutate(p, id, ticket -> { if (!ticket.creator.equals(p.getUUID()) || !ticket.resolved || ticket.rating != 0) deny(); int rating = integer(o, "rating"); if (rating < 1 || rating > 5) deny(); ticket.rating = rating; AuditLog.record(p, "TICKET_RATED", id, rating + "/5"); });
                case "clear_cache" -> clearMedia(p, id);
                case "upload_start" -> uploadStart(p, id, o);
                case "upload_chunk" -> uploadChunk(p, o);
                case "upload_finish" -> uploadFinish(p, o);
                // The inline flag is optional and defaults to false.
                case "attachment_download" -> sendAttachment(p, id, str(o, "attachmentId"), o.has("inline") && o.get("inline").getAsBoolean());
                case "tp" -> teleport(p, id, o);
                // Does the same as the helper command but checks STORE.isOperator instead of
                // command permission level, then resends the state.
                case "set_helper" -> { if (!STORE.isOperator(p)) deny(); String name = str(o, "player"); Optional<GameProfile> profile = p.server.getProfileCache().get(name); if (profile.isEmpty()) { error(p, "Unknown player: " + name); break; } boolean enabled = o.get("enabled").getAsBoolean(); STORE.setHelper(profile.get().getId(), enabled); AuditLog.record(p, enabled ? "HELPER_APPROVED" : "HELPER_REMOVED", 0, profile.get().getName()); send(p, stateFor(p, "helper_updated", 0)); }
                case "add_player" -> addPlayer(p, id, str(o, "player"));
                case "archive" -> archiveTicket(p, id);
                case "export_html" -> exportHtml(p, id);
                default -> error(p, "Unknown action.");
            }
        } catch (Denied ignored) { error(p, "You do not have permission for that action."); }
        catch (Exception exception) { LOGGER.warn("Ticket request failed for {}", p.getGameProfile().getName(), exception); error(p, "Ticket action failed."); }
    }

    /**
     * Lets the mutate lambdas throw checked exceptions as well as Denied.
     */
    private interface Change { void run(Ticket ticket) throws Exception; }
    /**
     * The change runs before the save and the send, so a Denied or other exception thrown inside
     * it skips both and reaches handle.
     */
    private static void mutate(ServerPlayer p, int id, Change change) throws Exception {
        Ticket t = STORE.get(id);
        if (t == null) { error(p, "Ticket not found."); return; }
        change.run(t); STORE.save(); send(p, stateFor(p, "updated", id));
    }

    /**
     * A missing ticket is ignored silently; the caller must be able to view and reply, and the
     * ticket must still be open.
     */
    private static void uploadStart(ServerPlayer p, int id, JsonObject o) throws Exception {
        Ticket t = STORE.get(id); if (t == null) return; requireView(p, t); if (!t.mayReply(p.getUUID()) || t.resolved) deny();
        // The declared size must lie between 0 and 104,857,600 bytes.
        long total = o.get("size").getAsLong(); if (total < 0 || total > MAX_ATTACHMENT_BYTES) { error(p, "Attachments are limited to 100 MB."); return; }
        UploadSession old = UPLOADS.remove(p.getUUID()); if (old != null) Files.deleteIfExists(old.tempFile());
        String uploadId = str(o, "uploadId");
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, so "my pic!.png" is stored as "my_pic_.png".
        String original = TicketStore.clean(str(o, "name").replaceAll("[^a-zA-Z0-9._-]", "_"), 100);
        // The temp file has a random name inside the attachment directory, so concurrent uploads
        // from different players never share a file.
        Path temp = STORE.attachmentDir().resolve("upload-" + UUID.randomUUID() + ".tmp");
        Files.createFile(temp);
        // The session starts with 0 bytes received and remembers the declared size for the checks
        // in uploadChunk and uploadFinish.
        UPLOADS.put(p.getUUID(), new UploadSession(id, uploadId, original, str(o, "mime"), total, temp, 0));
    }

    private static void uploadChunk(ServerPlayer p, JsonObject o) throws Exception {
        // The uploadId must match the player's current session, so chunks from an abandoned upload
        // are refused.
        UploadSession s = UPLOADS.get(p.getUUID()); if (s == null || !s.uploadId().equals(str(o, "uploadId"))) deny();
        byte[] chunk = Base64.getDecoder().decode(str(o, "data")); long next = s.receivedBytes() + chunk.length;
        // Checked after decoding but before writing, so a rejected chunk never reaches disk: with
        // a declared 600,000 bytes, two full 262,144-byte chunks leave room for exactly 75,712
        // more.
        if (chunk.length > 256 * 1024 || next > s.expectedBytes() || next > MAX_ATTACHMENT_BYTES) deny();
        // The record is immutable, so a copy with the new count replaces the map entry.
        Files.write(s.tempFile(), chunk, StandardOpenOption.APPEND); UPLOADS.put(p.getUUID(), s.received(next));
    }

    private static void uploadFinish(ServerPlayer p, JsonObject o) throws Exception {
        // Removing the session first ends it whatever happens next; on an id mismatch the removed
        // session's temp file is deleted before denying.
        UploadSession s = UPLOADS.remove(p.getUUID()); if (s == null || !s.uploadId().equals(str(o, "uploadId"))) { if (s != null) Files.deleteIfExists(s.tempFile()); deny(); }
        // The byte count must equal the declared size exactly; a short upload is discarded and the
        // player asked to retry.
        if (s.receivedBytes() != s.expectedBytes()) { Files.deleteIfExists(s.tempFile()); error(p, "Upload was incomplete; please retry."); return; }
        // Only the creator and participants may attach, and they may also view the ticket.
        Ticket t = STORE.get(s.ticketId()); if (t == null || !t.mayReply(p.getUUID()) || t.resolved) { Files.deleteIfExists(s.tempFile()); deny(); }
        // The stored file is named by a fresh random UUID, which is also the attachment id; the
        // cleaned client name lives only in the metadata.
        String key = UUID.randomUUID().toString(); Files.move(s.tempFile(), STORE.attachmentDir().resolve(key));
        t.attachments.add(new Ticket.Attachment(key, s.fileName(), s.mimeType(), s.receivedBytes(), p.getUUID(), p.getGameProfile().getName(), Instant.now().toEpochMilli()));
        STORE.save(); AuditLog.record(p, "MEDIA_UPLOADED", s.ticketId(), s.fileName() + " (" + s.receivedBytes() + " bytes)");
        send(p, stateFor(p, "uploaded", s.ticketId()));
    }

    /**
     * Operators only; requireView also refuses a missing ticket.
     */
    private static void teleport(ServerPlayer p, int id, JsonObject o) {
        Ticket t = STORE.get(id); if (!STORE.isOperator(p)) deny(); requireView(p, t);
        // Expects exactly three whitespace-separated numbers such as "10 64 -20"; a non-numeric
        // part throws NumberFormatException and is reported as a failed action.
        String[] v = str(o, "coords").trim().split("\\s+"); if (v.length != 3) deny();
        double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]), z = Double.parseDouble(v[2]);
        // The target level comes from the dimension stored on the ticket, and an unknown dimension
        // is denied.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(t.dimension));
        ServerLevel level = p.server.getLevel(key); if (level == null) deny();
        // The audit entry is written before the move, and the player keeps their current yaw and
        // pitch.
        AuditLog.record(p, "TELEPORTED_TO_TICKET", id, str(o, "coords")); p.teleportTo(level, x, y, z, Set.of(), p.getYRot(), p.getXRot());
    }

    /**
     * Every online staff member gets a clickable link that runs /staff open for the ticket, which
     * claims it when unclaimed, plus a notification sound.
     */
    private static void messageStaff(List<ServerPlayer> players, Ticket t) {
        for (ServerPlayer s : players) {
            if (STORE.isStaff(s)) {
                Component notice = Component.literal("New ticket #" + t.id + " from " + t.creatorName + ": " + t.title + " ")
                        .withStyle(ChatFormatting.YELLOW)
                        .append(Component.literal("[Open]").withStyle(style -> style
                                .withColor(ChatFormatting.GREEN)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/staff open " + t.id))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open and claim ticket #" + t.id)))));
                s.sendSystemMessage(notice);
                s.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0F, 1.0F);
            }
        }
    }

    private static void openTicket(ServerPlayer p, int id) {
        Ticket t = STORE.get(id); if (t == null) { error(p, "Ticket not found."); return; } requireView(p, t);
        // Archived tickets open only for operators, matching the filter in stateFor.
        if (t.archived && !STORE.isOperator(p)) deny();
        boolean claimed = false;
        // Staff opening an unresolved ticket become contributors, and if nobody is primary they
        // claim it and join the participants; only this branch saves.
        if (STORE.isStaff(p) && !t.resolved) {
            t.addStaff(p.getUUID(), p.getGameProfile().getName());
            if (t.primaryStaff == null) { t.primaryStaff = p.getUUID(); t.primaryStaffName = p.getGameProfile().getName(); t.participants.add(p.getUUID()); claimed = true; }
            STORE.save();
        }
        // The audit type records whether opening also claimed the ticket.
        AuditLog.record(p, claimed ? "TICKET_OPENED_AND_CLAIMED" : "TICKET_OPENED", id, "");
        send(p, stateFor(p, "open", id));
    }

    private static void requestMoreHelp(ServerPlayer p, int id) throws Exception {
        Ticket t = STORE.get(id); if (t == null) return; requireView(p, t);
        if (!t.mayReply(p.getUUID()) || t.resolved) deny();
        long now = System.currentTimeMillis();
        // For example, a request made 240,000 ms after the last one leaves 360,000 ms, which shows
        // as "6m 0s".
        long remaining = MORE_HELP_COOLDOWN_MS - (now - t.lastMoreHelpAt);
        if (remaining > 0) {
            long totalSeconds = (remaining + 999L) / 1000L;
            long minutes = totalSeconds / 60L;
            long seconds = totalSeconds % 60L;
            p.sendSystemMessage(Component.literal("You can request more help for ticket #" + id + " again in "
                    + minutes + "m " + seconds + "s.").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Clearing the primary staff lets any staff member claim the ticket again through open,
        // claim or join.
        t.lastMoreHelpAt = now; t.primaryStaff = null; t.primaryStaffName = null; STORE.save();
        AuditLog.record(p, "MORE_HELP_REQUESTED", id, "");
        for (ServerPlayer s : p.server.getPlayerList().getPlayers()) {
            if (STORE.isStaff(s)) {
                Component notice = Component.literal(p.getGameProfile().getName() + " needs more help on ticket #" + id + " ")
                        .withStyle(ChatFormatting.GOLD)
                        .append(Component.literal("[Open]").withStyle(style -> style
                                .withColor(ChatFormatting.GREEN)
                                .withUnderlined(true)
                                .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/staff open " + id))
                                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open ticket #" + id)))));
                s.sendSystemMessage(notice);
                s.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0F, 1.0F);
            }
        }
        send(p, stateFor(p, "updated", id));
    }

    private static void sendAttachment(ServerPlayer p, int ticketId, String attachmentId, boolean inline) throws Exception {
        Ticket t = STORE.get(ticketId); requireView(p, t);
        // An attachment id that is not on this ticket is treated as a permission denial, so only
        // files listed on a viewable ticket can be fetched.
        Ticket.Attachment attachment = t.attachments.stream().filter(candidate -> candidate.id().equals(attachmentId)).findFirst().orElseThrow(Denied::new);
        Path file = STORE.attachmentDir().resolve(attachment.id()); if (!Files.isRegularFile(file)) { error(p, "Attachment file is missing."); return; }
        JsonObject start = new JsonObject(); start.addProperty("event", "attachment_start"); start.addProperty("id", attachment.id()); start.addProperty("name", attachment.fileName()); start.addProperty("inline", inline); send(p, start);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[256 * 1024]; int count;
            while ((count = in.read(buffer)) != -1) {
                JsonObject chunk = new JsonObject(); chunk.addProperty("event", "attachment_chunk"); chunk.addProperty("id", attachment.id());
                // A short final read is copied to its exact length so bytes left from the previous
                // read are not sent; a 600,000-byte file read in full buffers goes out as 262,144,
                // 262,144 and 75,712 bytes.
                chunk.addProperty("data", Base64.getEncoder().encodeToString(count == buffer.length ? buffer : Arrays.copyOf(buffer, count)));
                send(p, chunk);
            }
        }
        JsonObject finish = new JsonObject(); finish.addProperty("event", "attachment_finish"); finish.addProperty("id", attachment.id()); send(p, finish);
    }

    private static void addPlayer(ServerPlayer actor, int ticketId, String name) {
        Ticket t = STORE.get(ticketId); if (t == null) { error(actor, "Ticket not found."); return; }
        requireView(actor, t); if (!t.mayReply(actor.getUUID()) || t.resolved) deny();
        // An online player is matched first; otherwise the profile cache supplies UUID and name so
        // offline players can be added.
        ServerPlayer online = actor.server.getPlayerList().getPlayerByName(name); UUID targetId; String targetName;
        if (online != null) { targetId = online.getUUID(); targetName = online.getGameProfile().getName(); }
        else { Optional<GameProfile> profile = actor.server.getProfileCache().get(name); if (profile.isEmpty()) { error(actor, "Unknown player: " + name); return; } targetId = profile.get().getId(); targetName = profile.get().getName(); }
        // The creator and existing participants are refused, so the participant set never gets a
        // duplicate through this path.
        if (targetId.equals(t.creator) || t.participants.contains(targetId)) { error(actor, targetName + " already has access to this ticket."); return; }
        t.participants.add(targetId);
        // The addition is also written into the ticket's message log as a message from the actor.
        t.messages.add(new Ticket.Message(actor.getUUID(), actor.getGameProfile().getName(), "Added " + targetName + " to the ticket.", Instant.now().toEpochMilli()));
        STORE.save();
        AuditLog.record(actor, "PLAYER_ADDED", ticketId, targetName + " (" + targetId + ")");
        if (online != null) {
            Component notice = Component.literal("You were added to ticket #" + ticketId + " by " + actor.getGameProfile().getName() + " ")
                    .withStyle(ChatFormatting.GOLD)
                    .append(Component.literal("[Open]").withStyle(style -> style
                            .withColor(ChatFormatting.GREEN)
                            .withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/staff open " + ticketId))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.literal("Open ticket #" + ticketId)))));
            online.sendSystemMessage(notice);
            online.playNotifySound(SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.MASTER, 1.0F, 1.0F);
        }
        actor.sendSystemMessage(Component.literal("Added " + targetName + " to ticket #" + ticketId + ".").withStyle(ChatFormatting.GREEN));
        send(actor, stateFor(actor, "updated", ticketId));
    }

    /**
     * Staff only, and the ticket must be viewable by them.
     */
    private static void clearMedia(ServerPlayer actor, int ticketId) throws Exception {
        Ticket t = STORE.get(ticketId); if (t == null) return; requireView(actor, t); requireStaff(actor);
        List<String> ids = t.attachments.stream().map(Ticket.Attachment::id).toList();
        // Files are deleted from disk first, then each online player who may view the ticket is
        // told to drop every attachment id before the list itself is cleared and saved.
        for (String id : ids) Files.deleteIfExists(STORE.attachmentDir().resolve(id));
        for (ServerPlayer online : actor.server.getPlayerList().getPlayers()) {
            if (t.mayView(online.getUUID(), STORE.isStaff(online))) for (String id : ids) {
                JsonObject clear = new JsonObject(); clear.addProperty("event", "attachment_clear"); clear.addProperty("id", id); send(online, clear);
            }
        }
        t.attachments.clear(); STORE.save();
        AuditLog.record(actor, "MEDIA_CLEARED", ticketId, ids.size() + " files deleted");
        send(actor, stateFor(actor, "updated", ticketId));
    }


    /**
     * Operators may archive only a ticket that is resolved and not yet archived; anything else,
     * including a missing ticket, is denied.
     */
    private static void archiveTicket(ServerPlayer actor, int id) {
        if (!STORE.isOperator(actor)) deny();
        Ticket t = STORE.get(id);
        if (t == null || !t.resolved || t.archived) deny();
        t.archived = true; t.archivedAt = Instant.now().toEpochMilli(); t.archivedBy = actor.getUUID(); t.archivedByName = actor.getGameProfile().getName();
        STORE.save(); AuditLog.record(actor, "TICKET_ARCHIVED", id, "");
        send(actor, stateFor(actor, "archived", 0));
    }

    private static void exportHtml(ServerPlayer actor, int id) throws Exception {
        if (!STORE.isOperator(actor)) deny();
        Ticket t = STORE.get(id); if (t == null) deny();
        // For example, an export 45,200 ms after the last one waits (60,000 - 45,200 + 999) / 1000
        // = 15 seconds.
        long now = System.currentTimeMillis(); long last = LAST_EXPORT.getOrDefault(actor.getUUID(), 0L);
        if (now - last < 60_000L) { error(actor, "Please wait " + ((60_000L - (now - last) + 999L) / 1000L) + " seconds before exporting again."); return; }
        // The time is recorded before streaming starts, so a failed export still counts toward the
        // wait.
        LAST_EXPORT.put(actor.getUUID(), now);
        String name = "VaoAdminTickets-ticket-" + id + "-" + now + ".html";
        JsonObject start = new JsonObject(); start.addProperty("event", "export_start"); start.addProperty("name", name); send(actor, start);
        try {
            // On an exporter failure the client gets export_abort, then the exception is rethrown
            // so handle logs it and reports a failed action.
            HtmlExporter.stream(t, part -> { JsonObject chunk = new JsonObject(); chunk.addProperty("event", "export_chunk"); chunk.addProperty("data", part); send(actor, chunk); });
        } catch (Exception exception) { JsonObject abort = new JsonObject(); abort.addProperty("event", "export_abort"); send(actor, abort); throw exception; }
        JsonObject finish = new JsonObject(); finish.addProperty("event", "export_finish"); finish.addProperty("name", name); send(actor, finish);
        AuditLog.record(actor, "HTML_EXPORTED", id, "streamed to requesting client as " + name);
    }

    private static JsonObject stateFor(ServerPlayer p, String event, int selected) {
        JsonObject root = new JsonObject(); root.addProperty("event", event); root.addProperty("staff", STORE.isStaff(p)); root.addProperty("operator", STORE.isOperator(p)); root.addProperty("selected", selected);
        // Lists every ticket the player may view, with archived ones included only for operators.
        JsonArray arr = new JsonArray(); for (Ticket t : STORE.all()) if (t.mayView(p.getUUID(), STORE.isStaff(p)) && (!t.archived || STORE.isOperator(p))) arr.add(GSON.toJsonTree(t)); root.add("tickets", arr);
        JsonObject scores = new JsonObject();
        Map<String, int[]> map = new TreeMap<>();
        // Scores cover resolved, unarchived tickets; each contributor's array holds resolved
        // count, rating sum and rated count, and the resolver stands in when no contributor was
        // recorded.
        for (Ticket t : STORE.all()) if (t.resolved && !t.archived) {
            Map<UUID, String> contributors = t.staffContributors();
            if (contributors.isEmpty() && t.resolvedBy != null) contributors.put(t.resolvedBy, t.resolvedByName);
            for (String name : contributors.values()) {
                int[] counts = map.computeIfAbsent(name, k -> new int[3]);
                counts[0]++;
                if (t.rating > 0) { counts[1] += t.rating; counts[2]++; }
            }
        }
        // The TreeMap yields names in sorted order; a name with 3 resolved tickets rated 5 and 4
        // and one unrated gets resolved 3, ratingCount 2 and rating 4.5, and an unrated name gets
        // 0.0.
        for (Map.Entry<String, int[]> entry : map.entrySet()) {
            JsonObject score = new JsonObject();
            score.addProperty("resolved", entry.getValue()[0]);
            score.addProperty("ratingCount", entry.getValue()[2]);
            score.addProperty("rating", entry.getValue()[2] == 0 ? 0.0 : (double) entry.getValue()[1] / entry.getValue()[2]);
            scores.add(entry.getKey(), score);
        }
        root.add("scores", scores);
        return root;
    }

    /**
     * Serializes the JSON to a string and sends it in a Net.State payload to that player alone.
     */
    private static void send(ServerPlayer p, JsonObject state) { PacketDistributor.sendToPlayer(p, new Net.State(GSON.toJson(state))); }
    private static void error(ServerPlayer p, String message) { p.sendSystemMessage(Component.literal(message).withStyle(ChatFormatting.RED)); }
    private static void requireStaff(ServerPlayer p) { if (!STORE.isStaff(p)) deny(); }
    /**
     * A null ticket counts as not viewable, so callers can pass the result of STORE.get unchecked.
     */
    private static void requireView(ServerPlayer p, Ticket t) { if (t == null || !t.mayView(p.getUUID(), STORE.isStaff(p))) deny(); }
    private static void deny() { throw new Denied(); }
    /**
     * Both readers fall back to "" or 0 when the key is absent, which most handlers then reject as
     * not found or denied.
     */
    private static String str(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsString() : ""; }
    private static int integer(JsonObject o, String k) { return o.has(k) ? o.get(k).getAsInt() : 0; }
    /**
     * Unchecked, so it passes through the Change lambdas and stream calls up to handle.
     */
    private static final class Denied extends RuntimeException {}
    /**
     * Immutable upload state; received returns a copy with only the byte count replaced.
     */
    private record UploadSession(int ticketId, String uploadId, String fileName, String mimeType,
                                 long expectedBytes, Path tempFile, long receivedBytes) {
        UploadSession received(long value) { return new UploadSession(ticketId, uploadId, fileName, mimeType, expectedBytes, tempFile, value); }
    }
}
