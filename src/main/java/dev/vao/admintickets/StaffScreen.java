/*
 * Client screen for a help-ticket system that draws everything from a JSON snapshot sent by the
 * server and never edits tickets locally; each user action becomes a JSON object with an "action"
 * key that send() passes to the server as a Net.Request packet. New snapshots arrive through
 * update(), which reparses the state, resets scrolling and rebuilds every widget. A positive
 * `selected` switches the screen to one ticket's conversation, built by buildDetail and drawn by
 * renderConversation; otherwise it shows a tabbed home view with a create form, filtered and paged
 * lists, a resolved-by-staff tree or helper management. File and clipboard uploads run on
 * background threads and report progress through the shared volatile `status` field.
 */
package dev.vao.admintickets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

public final class StaffScreen extends Screen {
    /**
     * Matches a bracketed triple of numbers with optional sign and decimals, separated by a comma
     * or a space; for example "[10, -64 200.5]" yields groups 10, -64 and 200.5, and the "[x y z]"
     * text added by the coords button fits it.
     */
    private static final Pattern COORDS = Pattern.compile("\\[\\s*(-?\\d+(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*[, ]\\s*(-?\\d+(?:\\.\\d+)?)\\s*]");
    /**
     * Used only for hover tooltips in the conversation; list labels format dates with their own
     * pattern.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a");
    /**
     * Latest server snapshot; the keys read are tickets, staff, operator, scores and, optionally,
     * selected.
     */
    private JsonObject state;
    /**
     * One of tickets, open, mine, resolved, helpers or archived; any value that is not tickets or
     * helpers gets the search row and a list.
     */
    private String tab = "tickets";
    /**
     * Display name of the one resolved-tree group that is expanded; null keeps every group
     * collapsed.
     */
    private String expandedStaff;
    /**
     * Stored stripped and lowercased when Search is pressed, so matchesSearch can compare it
     * against lowercased fields.
     */
    private String searchQuery = "";
    /**
     * selected is the id of the ticket being viewed, with 0 meaning the home view;
     * confirmArchiveId is the ticket awaiting a second Archive click, with 0 meaning none.
     */
    private int selected, confirmArchiveId;
    /**
     * Zero-based page: plain lists show 8 tickets per page, and the resolved tree shows 6 staff
     * headers per page.
     */
    private int page;
    private EditBox titleBox, replyBox, helperBox, inviteBox, searchBox;
    /**
     * Created by buildSearch and then enabled or disabled by buildList or buildResolvedTree once
     * they have counted results, so buildSearch must run first.
     */
    private Button nextPageButton;
    private MultiLineEditBox descriptionBox;
    private boolean confirmClear;
    private boolean addingPlayer;
    /**
     * Pixels the conversation is shifted down from its bottom-anchored position;
     * renderConversation clamps it every frame.
     */
    private double scrollOffset;
    /**
     * Volatile because the file-picker and clipboard threads write it while the render thread
     * reads it.
     */
    private volatile String status = "";
    /**
     * Refilled on every conversation frame, so clicks are tested against the rectangles of the
     * last drawn frame.
     */
    private final List<AttachmentHit> attachmentHits = new ArrayList<>();

    /**
     * Parses the first snapshot before init so staff() and operator() have state to read.
     */
    public StaffScreen(String json) { super(Component.literal("VaoAdminTickets")); updateState(json); }

    /**
     * Keeps the tab, page and search across server updates, but returns the conversation to its
     * newest message.
     */
    public void update(String json) { updateState(json); scrollOffset = 0; rebuildWidgets(); }
    /**
     * The server can change the open ticket by including "selected"; without that key the current
     * selection stays. A change of selection drops any pending media-clear confirmation and
     * add-player mode, so neither carries over to another ticket.
     */
    private void updateState(String json) { state = JsonParser.parseString(json).getAsJsonObject(); int was = selected; selected = state.has("selected") ? state.get("selected").getAsInt() : selected; if (selected != was) { confirmClear = false; addingPlayer = false; } }

    @Override protected void init() { rebuildWidgets(); }
    /**
     * Throws away all widgets and recreates them from the current fields; every local navigation
     * change calls it, and any text typed into recreated boxes is lost.
     */
    @Override
    protected void rebuildWidgets() {
        clearWidgets();
        // The detail view replaces the whole home layout, including the tabs.
        if (selected > 0) { buildDetail(); return; }
        int cx = width / 2, top = 24;
        addRenderableWidget(Button.builder(Component.literal("Tickets"), b -> { tab = "tickets"; page = 0; rebuildWidgets(); }).bounds(cx - 204, top, 98, 20).build());
        // Non-staff still see this tab, but it is disabled.
        addRenderableWidget(Button.builder(Component.literal("Open tickets"), b -> { tab = "open"; page = 0; rebuildWidgets(); }).bounds(cx - 102, top, 98, 20).build()).active = staff();
        addRenderableWidget(Button.builder(Component.literal("My tickets"), b -> { tab = "mine"; page = 0; rebuildWidgets(); }).bounds(cx, top, 98, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Resolved"), b -> { tab = "resolved"; page = 0; rebuildWidgets(); }).bounds(cx + 102, top, 98, 20).build());
        // Operators get two extra tabs on a second row.
        if (operator()) {
            addRenderableWidget(Button.builder(Component.literal("Manage approved helpers"), b -> { tab = "helpers"; page = 0; rebuildWidgets(); }).bounds(cx - 100, top + 24, 200, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Archived"), b -> { tab = "archived"; expandedStaff = null; page = 0; rebuildWidgets(); }).bounds(cx + 105, top + 24, 95, 20).build());
        }
        // The search row sits at y 94, and list rows start 26 pixels below it.
        if (tab.equals("tickets")) buildCreate(cx, 94); else if (tab.equals("helpers")) buildHelpers(cx, 94); else { buildSearch(cx, 94); buildList(cx, 120); }
    }
    private void buildSearch(int cx, int y) {
        // Restoring the committed query keeps the box in step with the active filter; text typed
        // without pressing Search is discarded by the next rebuild.
        searchBox = new EditBox(font, cx - 200, y, 245, 20, Component.literal("Search by player or ticket ID")); searchBox.setHint(Component.literal("Player name or #ID")); searchBox.setValue(searchQuery); addRenderableWidget(searchBox);
        // Filtering only happens here, and a new query returns to the first page and collapses any
        // expanded staff group.
        addRenderableWidget(Button.builder(Component.literal("Search"), b -> { searchQuery = searchBox.getValue().strip().toLowerCase(Locale.ROOT); page = 0; expandedStaff = null; rebuildWidgets(); }).bounds(cx + 50, y, 65, 20).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> { if (page > 0) { page--; rebuildWidgets(); } }).bounds(cx + 120, y, 35, 20).build()).active = page > 0;
        // The page label is a button only for layout; clicking it does nothing.
        addRenderableWidget(Button.builder(Component.literal("Page " + (page + 1)), b -> {}).bounds(cx + 160, y, 75, 20).build());
        nextPageButton = addRenderableWidget(Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); }).bounds(cx + 240, y, 35, 20).build());
    }

    private void buildHelpers(int cx, int y) {
        helperBox = new EditBox(font, cx - 160, y, 320, 20, Component.literal("Player name")); helperBox.setHint(Component.literal("Exact player name")); addRenderableWidget(helperBox);
        addRenderableWidget(Button.builder(Component.literal("Approve helper"), b -> setHelper(true)).bounds(cx - 160, y + 26, 155, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Remove helper"), b -> setHelper(false)).bounds(cx + 5, y + 26, 155, 20).build());
    }
    /**
     * Sends the box text unstripped; true approves the named player and false removes them.
     */
    private void setHelper(boolean enabled) { JsonObject o = action("set_helper"); o.addProperty("player", helperBox.getValue()); o.addProperty("enabled", enabled); send(o); }

    /**
     * These boxes are recreated on every rebuild, so a server update after "Create ticket" leaves
     * the form empty again.
     */
    private void buildCreate(int cx, int y) {
        titleBox = new EditBox(font, cx - 160, y, 320, 20, Component.literal("Ticket title")); titleBox.setHint(Component.literal("Ticket title")); addRenderableWidget(titleBox);
        descriptionBox = new MultiLineEditBox(font, cx - 160, y + 26, 320, 92, Component.literal("Describe the problem"), Component.literal("Description"));
        descriptionBox.setCharacterLimit(4000); addRenderableWidget(descriptionBox);
        addRenderableWidget(Button.builder(Component.literal("Add current coords"), b -> {
            // Appends the player's block position as " [x y z]", for example " [10 64 -5]", in the
            // form COORDS later turns into operator teleport buttons; it does nothing when no
            // player exists.
            LocalPlayer p = Minecraft.getInstance().player; if (p != null) descriptionBox.setValue(descriptionBox.getValue() + " [" + p.getBlockX() + " " + p.getBlockY() + " " + p.getBlockZ() + "]");
        }).bounds(cx - 160, y + 124, 155, 20).build());
        // Sends the title and description as typed, with no checks on the client side.
        addRenderableWidget(Button.builder(Component.literal("Create ticket"), b -> { JsonObject o = action("create"); o.addProperty("title", titleBox.getValue()); o.addProperty("description", descriptionBox.getValue()); send(o); }).bounds(cx + 5, y + 124, 155, 20).build());
    }
    private void buildList(int cx, int y) {
        if (tab.equals("resolved")) { buildResolvedTree(cx, y); return; }
        List<JsonObject> tickets = new ArrayList<>();
        for (JsonElement el : state.getAsJsonArray("tickets")) {
            JsonObject t = el.getAsJsonObject();
            boolean resolved = t.get("resolved").getAsBoolean(), creator = isCreator(t), archived = t.has("archived") && t.get("archived").getAsBoolean();
            // Open hides resolved and archived tickets, mine keeps the viewer's own non-archived
            // tickets including resolved ones, archived keeps only archived ones, and every tab
            // also applies the search filter.
            if ((tab.equals("open") && (resolved || archived)) || (tab.equals("mine") && (!creator || archived)) || (tab.equals("archived") && !archived) || !matchesSearch(t)) continue;
            tickets.add(t);
        }
        // Newest first by archivedAt when it is positive, otherwise by createdAt, so each ticket
        // must carry both fields. Next is enabled when results pass the current page; for example,
        // 17 tickets on page 1 gives 17 > 16, so page 2 shows one ticket.
        tickets.sort(Comparator.comparingLong((JsonObject t) -> t.get("archivedAt").getAsLong() > 0 ? t.get("archivedAt").getAsLong() : t.get("createdAt").getAsLong()).reversed()); nextPageButton.active = tickets.size() > (page + 1) * 8;
        int start = page * 8, row = 0;
        // A page beyond the results simply adds no rows.
        for (int i = start; i < tickets.size() && row < 8; i++) {
            JsonObject t = tickets.get(i); int id = t.get("id").getAsInt();
            // This only asks the server to open the ticket; the detail view appears once a
            // snapshot arrives carrying the new selected id.
            addRenderableWidget(Button.builder(Component.literal(ticketLabel(t)), b -> send(withId("open_ticket", id))).bounds(cx - 260, y + row++ * 24, 520, 20).build());
        }
    }

    private void buildResolvedTree(int cx, int y) {
        Map<String, List<JsonObject>> groups = new HashMap<>();
        for (JsonElement el : state.getAsJsonArray("tickets")) {
            JsonObject t = el.getAsJsonObject();
            // Only resolved, non-archived tickets that pass the search are grouped.
            if (!t.get("resolved").getAsBoolean() || (t.has("archived") && t.get("archived").getAsBoolean()) || !matchesSearch(t)) continue;
            // Only the values of this object, which are display names, are used; its keys are
            // ignored.
            JsonObject contributors = t.has("staffContributors") && !t.get("staffContributors").isJsonNull() ? t.getAsJsonObject("staffContributors") : new JsonObject();
            // When there are no contributors, the resolver's name becomes the group. A ticket with
            // neither joins no group, and a ticket with several contributors appears under each
            // one.
            if (contributors.size() == 0 && t.has("resolvedByName") && !t.get("resolvedByName").isJsonNull()) {
                groups.computeIfAbsent(t.get("resolvedByName").getAsString(), k -> new ArrayList<>()).add(t); continue;
            }
            for (Map.Entry<String, JsonElement> contributor : contributors.entrySet()) groups.computeIfAbsent(contributor.getValue().getAsString(), k -> new ArrayList<>()).add(t);
        }
        // Each group lists its newest resolution first.
        for (List<JsonObject> list : groups.values()) list.sort(Comparator.comparingLong((JsonObject t) -> t.get("resolvedAt").getAsLong()).reversed());
        // Groups are never empty, so getFirst is that staff member's latest resolution, and staff
        // are ordered by it, newest first.
        List<String> staff = new ArrayList<>(groups.keySet()); staff.sort(Comparator.comparingLong((String name) -> groups.get(name).getFirst().get("resolvedAt").getAsLong()).reversed()); nextPageButton.active = staff.size() > (page + 1) * 6;
        int row = 0, start = page * 6;
        // A page holds at most six staff headers and at most nine rows in total. An expanded group
        // shows only as many tickets as leave a row for each later header on this page.
        for (int index = start; index < staff.size() && row < 9 && index < start + 6; index++) {
            String name = staff.get(index); boolean expanded = name.equals(expandedStaff);
            String label = (expanded ? "▼ " : "▶ ") + name + " (" + groups.get(name).size() + ")";
            // Clicking toggles this group and collapses any other, and it clears a pending archive
            // confirmation.
            addRenderableWidget(Button.builder(Component.literal(label), b -> { expandedStaff = expanded ? null : name; confirmArchiveId = 0; rebuildWidgets(); }).bounds(cx - 260, y + row++ * 24, 520, 20).build());
            if (expanded) for (JsonObject t : groups.get(name)) {
                // Stops adding tickets when the remaining headers on this page would no longer fit
                // in nine rows. For example, with 3 staff, expanding the first gives row 1 after
                // its header and 2 later headers, so tickets fill rows 1 to 6 and the headers take
                // rows 7 and 8.
                if (row + Math.min(staff.size(), start + 6) - index - 1 >= 9) break;
                int id = t.get("id").getAsInt();
                // The row is narrower for operators to leave room for the Archive button.
                addRenderableWidget(Button.builder(Component.literal(ticketLabel(t)), b -> send(withId("open_ticket", id))).bounds(cx - 250, y + row * 24, operator() ? 415 : 510, 20).build());
                // Two-click archive: the first click marks this ticket and rebuilds, and only a
                // second click on the same ticket sends the request.
                if (operator()) addRenderableWidget(Button.builder(Component.literal(confirmArchiveId == id ? "Confirm" : "Archive"), b -> { if (confirmArchiveId == id) send(withId("archive", id)); else { confirmArchiveId = id; rebuildWidgets(); } }).bounds(cx + 170, y + row * 24, 90, 20).build());
                row++;
            }
        }
    }
    /**
     * A query such as "#12" or "12" matches ticket 12 exactly, and it is also matched as a
     * substring of the creator, title, primary staff, contributors, message authors and message
     * text; the description is not searched.
     */
    private boolean matchesSearch(JsonObject t) {
        if (searchQuery.isBlank()) return true;
        if (Integer.toString(t.get("id").getAsInt()).equals(searchQuery.replace("#", ""))) return true;
        if (t.get("creatorName").getAsString().toLowerCase(Locale.ROOT).contains(searchQuery) || t.get("title").getAsString().toLowerCase(Locale.ROOT).contains(searchQuery)) return true;
        if (t.has("primaryStaffName") && !t.get("primaryStaffName").isJsonNull() && t.get("primaryStaffName").getAsString().toLowerCase(Locale.ROOT).contains(searchQuery)) return true;
        if (t.has("staffContributors") && !t.get("staffContributors").isJsonNull()) for (Map.Entry<String, JsonElement> e : t.getAsJsonObject("staffContributors").entrySet()) if (e.getValue().getAsString().toLowerCase(Locale.ROOT).contains(searchQuery)) return true;
        for (JsonElement e : t.getAsJsonArray("messages")) { JsonObject m = e.getAsJsonObject(); if (m.get("authorName").getAsString().toLowerCase(Locale.ROOT).contains(searchQuery) || m.get("text").getAsString().toLowerCase(Locale.ROOT).contains(searchQuery)) return true; }
        return false;
    }
    /**
     * Builds labels like "#12 | Steve | 2024-01-05 14:30 | 3h old | Title" in the system time
     * zone.
     */
    private String ticketLabel(JsonObject t) { long created = t.get("createdAt").getAsLong(); String date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(Instant.ofEpochMilli(created).atZone(ZoneId.systemDefault())); return "#" + t.get("id").getAsInt() + " | " + t.get("creatorName").getAsString() + " | " + date + " | " + age(created) + " | " + t.get("title").getAsString(); }
    /**
     * Future timestamps clamp to zero, and anything under an hour shows at least 1 minute; for
     * example, 90 s gives "1m old", 7200 s gives "2h old" and 200000 s gives "2d old".
     */
    private String age(long created) { long seconds = Math.max(0, (System.currentTimeMillis() - created) / 1000); if (seconds < 3600) return Math.max(1, seconds / 60) + "m old"; if (seconds < 86400) return seconds / 3600 + "h old"; return seconds / 86400 + "d old"; }
    private void buildDetail() {
        // When the selected id is missing from the snapshot, the screen falls back to home;
        // setting selected to 0 first keeps the rebuild from coming back here.
        JsonObject t = findTicket(); if (t == null) { selected = 0; rebuildWidgets(); return; }
        int id = t.get("id").getAsInt(), y = 8; boolean resolved = t.get("resolved").getAsBoolean();
        // Going back is purely local, with no message sent to the server.
        addRenderableWidget(Button.builder(Component.literal("Back"), b -> { selected = 0; scrollOffset = 0; rebuildWidgets(); }).bounds(8, y, 60, 20).build());
        if (addingPlayer) {
            // Sixteen characters is the Minecraft username length limit.
            inviteBox = new EditBox(font, 76, y, 180, 20, Component.literal("Player username")); inviteBox.setHint(Component.literal("Exact username")); inviteBox.setMaxLength(16); addRenderableWidget(inviteBox);
            addRenderableWidget(Button.builder(Component.literal("Add"), b -> invitePlayer(id)).bounds(262, y, 55, 20).build());
            addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> { addingPlayer = false; rebuildWidgets(); }).bounds(323, y, 65, 20).build());
        } else if (!resolved && mayReply(t)) {
            addRenderableWidget(Button.builder(Component.literal("Add player"), b -> { addingPlayer = true; rebuildWidgets(); }).bounds(76, y, 94, 20).build());
        }
        // Only the creator or a participant of an unresolved ticket can call for help.
        if (!addingPlayer && !resolved && mayReply(t)) addRenderableWidget(Button.builder(Component.literal("Call for more help"), b -> send(withId("more_help", id))).bounds(width - 276, y, 130, 20).build());
        // Any staff member sees Resolve on an unresolved ticket, but it works only for staff who
        // may also reply.
        if (!addingPlayer && staff() && !resolved) addRenderableWidget(Button.builder(Component.literal("Resolve"), b -> send(withId("resolve", id))).bounds(width - 140, y, 132, 20).build()).active = mayReply(t);
        if (operator()) addRenderableWidget(Button.builder(Component.literal("Export HTML"), b -> send(withId("export_html", id))).bounds(8, y + 24, 120, 20).build());
        // The reply box leaves 216 pixels on the right for the Send, Add file and Paste image
        // buttons.
        int bottom = height - 28; replyBox = new EditBox(font, 8, bottom, width - 224, 20, Component.literal("Reply")); replyBox.setHint(Component.literal(resolved ? "This ticket is resolved" : "Write a message..."));
        // Replying needs an unresolved ticket and reply rights, and the three buttons below copy
        // this active flag.
        replyBox.setMaxLength(2000); replyBox.active = !resolved && mayReply(t); addRenderableWidget(replyBox);
        var send = addRenderableWidget(Button.builder(Component.literal("Send"), b -> sendReply(id)).bounds(width - 210, bottom, 62, 20).build()); send.active = replyBox.active;
        var file = addRenderableWidget(Button.builder(Component.literal("Add file"), b -> chooseFile(id)).bounds(width - 144, bottom, 66, 20).build()); file.active = replyBox.active;
        var paste = addRenderableWidget(Button.builder(Component.literal("Paste image"), b -> pasteImage(id)).bounds(width - 74, bottom, 66, 20).build()); paste.active = replyBox.active;
        // The creator of a resolved ticket with a rating of 0 gets five star buttons in the row
        // that holds Add player on unresolved tickets.
        if (resolved && isCreator(t) && t.get("rating").getAsInt() == 0) for (int i = 1; i <= 5; i++) { int rating = i; addRenderableWidget(Button.builder(Component.literal(i + " star"), b -> { JsonObject o = withId("rate", id); o.addProperty("rating", rating); send(o); }).bounds(76 + (i - 1) * 58, y, 54, 20).build()); }
        // Two-click media clear: the first click turns the label into a question, and the second
        // sends clear_cache.
        if (t.getAsJsonArray("attachments").size() > 0) addRenderableWidget(Button.builder(Component.literal(confirmClear ? "Delete files?" : "Clear media"), b -> { if (confirmClear) { confirmClear = false; send(withId("clear_cache", id)); } else { confirmClear = true; rebuildWidgets(); } }).bounds(width - 140, y + 24, 132, 20).build());
        // Operators get at most five teleport buttons, taken first from the description and then
        // from messages in order, with n carried across the calls.
        if (operator()) { int n = 0; n = addCoordButtons(t.get("description").getAsString(), id, n); for (JsonElement e : t.getAsJsonArray("messages")) n = addCoordButtons(e.getAsJsonObject().get("text").getAsString(), id, n); }
    }
    private void invitePlayer(int id) {
        // A blank name is ignored; leaving add-player mode takes visible effect only at the next
        // rebuild.
        String name = inviteBox.getValue().strip(); if (name.isBlank()) return;
        JsonObject o = withId("add_player", id); o.addProperty("player", name); addingPlayer = false; send(o);
    }
    /**
     * Stops at the fifth button overall and sends the coordinates space-separated whatever
     * separator the text used; buttons stack 22 pixels apart from y 56.
     */
    private int addCoordButtons(String text, int id, int n) { Matcher m = COORDS.matcher(text); while (m.find() && n < 5) { String coords = m.group(1) + " " + m.group(2) + " " + m.group(3); JsonObject o = withId("tp", id); o.addProperty("coords", coords); addRenderableWidget(Button.builder(Component.literal("TP [" + coords + "]"), b -> send(o)).bounds(8, 56 + n++ * 22, 122, 20).build()); } return n; }
    /**
     * Blank replies are ignored, and the box is cleared right away, so the message shows up only
     * through the next server snapshot.
     */
    private void sendReply(int id) { if (replyBox.getValue().isBlank()) return; JsonObject o = withId("reply", id); o.addProperty("text", replyBox.getValue()); replyBox.setValue(""); send(o); }

    /**
     * The conversation is drawn before the widgets so its buttons appear on top; the home text is
     * drawn after the widgets.
     */
    @Override public void render(GuiGraphics g, int mx, int my, float partial) { if (selected > 0) { renderConversation(g, mx, my); super.render(g, mx, my, partial); } else { super.render(g, mx, my, partial); renderHome(g); } }
    private void renderHome(GuiGraphics g) { int cx = width / 2; g.drawCenteredString(font, "VaoAdminTickets", cx, 8, 0xFFFFFFFF); String heading = tab.equals("tickets") ? "Create a help ticket" : tab.equals("open") ? "Open tickets" : tab.equals("mine") ? "My tickets" : tab.equals("helpers") ? "Approve or remove helpers" : tab.equals("archived") ? "Archived audit records" : "Resolved tickets by staff member (newest first)"; g.drawCenteredString(font, heading, cx, 78, 0xFFFFFFFF); if (tab.equals("tickets")) renderScores(g, cx); }
    private void renderConversation(GuiGraphics g, int mx, int my) {
        // The panel is at most 620 pixels wide and centred, and messages scroll between y 58 and
        // 34 pixels above the screen bottom.
        JsonObject t = findTicket(); if (t == null) return; int left = Math.max(8, width / 2 - 310), right = Math.min(width - 8, width / 2 + 310), top = 58, bottom = height - 34; g.fill(left, 32, right, bottom, 0xF0000000);
        g.drawCenteredString(font, "#" + selected + " - " + t.get("title").getAsString(), width / 2, 39, 0xFFFFFFFF);
        // The viewer's UUID decides which bubbles are right-aligned as their own.
        String me = Minecraft.getInstance().player.getUUID().toString(); List<Bubble> bubbles = new ArrayList<>();
        // The description is shown as the first message from the creator.
        bubbles.add(new Bubble(t.get("creatorName").getAsString(), t.get("description").getAsString(), t.get("createdAt").getAsLong(), isCreator(t), null, false));
        for (JsonElement e : t.getAsJsonArray("messages")) { JsonObject m = e.getAsJsonObject(); bubbles.add(new Bubble(m.get("authorName").getAsString(), m.get("text").getAsString(), m.get("sentAt").getAsLong(), m.get("author").getAsString().equals(me), null, false)); }
        // An image attachment without cached media asks for an inline download only when
        // InlineMediaCache.request returns true; other files become a clickable text line with a
        // human-readable size, and a missing uploader name shows as "Attachment".
        for (JsonElement e : t.getAsJsonArray("attachments")) { JsonObject a = e.getAsJsonObject(); String uploader = a.has("uploaderName") && !a.get("uploaderName").isJsonNull() ? a.get("uploaderName").getAsString() : "Attachment", fileName = a.get("fileName").getAsString(), attachmentId = a.get("id").getAsString(); boolean image = isInlineImage(fileName); if (image && InlineMediaCache.get(attachmentId) == null && InlineMediaCache.request(attachmentId)) { JsonObject request = withId("attachment_download", selected); request.addProperty("attachmentId", attachmentId); request.addProperty("inline", true); send(request); } String size = formatBytes(a.get("size").getAsLong()); bubbles.add(new Bubble(uploader, image ? fileName : "File: " + fileName + " (" + size + ") - click to view/play", a.get("uploadedAt").getAsLong(), a.get("uploader").getAsString().equals(me), attachmentId, image)); }
        // List.sort is stable, so messages with equal times keep the order description, messages,
        // then attachments.
        bubbles.sort(Comparator.comparingLong(Bubble::time));
        // At offset 0 the last bubble ends 4 pixels above the panel bottom, and scrolling moves
        // content down to show older messages. For example, a total of 500 in a 204-pixel viewport
        // allows up to 296 pixels of scroll.
        attachmentHits.clear(); int bubbleW = Math.min(360, (right - left) * 3 / 4), total = 0; for (Bubble b : bubbles) total += bubbleHeight(b, bubbleW); int viewport = bottom - top - 4, maxScroll = Math.max(0, total - viewport); scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll)); int y = bottom - 4 - total + (int) scrollOffset;
        // Off-screen bubbles are skipped but still move y forward. Images keep their aspect ratio
        // within bubble width minus 12 by 125, so 800x600 in a 360-wide bubble scales by 0.208 to
        // 166x125, centred. Only visible file bubbles register click areas.
        g.enableScissor(left, top, right, bottom); for (Bubble b : bubbles) { int h = bubbleHeight(b, bubbleW), x = b.mine ? right - bubbleW - 8 : left + 8; if (y + h >= top && y <= bottom) { g.drawString(font, b.author, x + 4, y, 0xFFBDBDBD); int by = y + 11; g.fill(x, by, x + bubbleW, by + h - 5, b.mine ? 0xFF1677D2 : 0xFF303030); if (b.inlineImage) { g.drawString(font, b.text, x + 6, by + 5, 0xFF7CFF9B); InlineMediaCache.Media media = InlineMediaCache.get(b.attachmentId); if (media == null) g.drawCenteredString(font, "Loading image...", x + bubbleW / 2, by + 72, 0xFFFFFFFF); else { double scale = Math.min((bubbleW - 12d) / media.width(), 125d / media.height()); int iw = Math.max(1, (int) (media.width() * scale)), ih = Math.max(1, (int) (media.height() * scale)), ix = x + (bubbleW - iw) / 2, iy = by + 20 + (125 - ih) / 2; g.blit(media.frame(), ix, iy, iw, ih, 0F, 0F, media.width(), media.height(), media.width(), media.height()); } } else { List<FormattedCharSequence> lines = font.split(Component.literal(b.text), bubbleW - 12); int ty = by + 5; for (FormattedCharSequence line : lines) { g.drawString(font, line, x + 6, ty, b.attachmentId == null ? 0xFFFFFFFF : 0xFF7CFF9B); ty += font.lineHeight; } if (b.attachmentId != null) attachmentHits.add(new AttachmentHit(x, by, x + bubbleW, by + h - 5, b.attachmentId)); } if (mx >= x && mx <= x + bubbleW && my >= by && my <= by + h - 5) g.renderTooltip(font, Component.literal(TIME.format(Instant.ofEpochMilli(b.time).atZone(ZoneId.systemDefault()))), mx, my); } y += h; }
        g.disableScissor(); if (!status.isBlank()) g.drawString(font, status, left + 5, bottom - 12, 0xFFFFFF55);
    }
    /**
     * Must split text at the same width as the renderer so that height and drawing agree; image
     * bubbles use a fixed 165 pixels.
     */
    private int bubbleHeight(Bubble b, int w) { return b.inlineImage ? 165 : 20 + font.split(Component.literal(b.text), w - 12).size() * font.lineHeight; }
    /**
     * Decided only by the file name's extension, ignoring case.
     */
    private boolean isInlineImage(String name) { String lower = name.toLowerCase(Locale.ROOT); return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif") || lower.endsWith(".bmp"); }
    /**
     * For example, 1536 gives "1.5 KB" and 1048576 gives "1.0 MB"; the default locale sets the
     * decimal separator.
     */
    private String formatBytes(long value) { if (value >= 1024L * 1024L) return String.format("%.1f MB", value / 1_048_576d); if (value >= 1024L) return String.format("%.1f KB", value / 1024d); return value + " B"; }
    /**
     * One line per scores entry, 12 pixels apart from y 262, in the order the snapshot lists them;
     * a ratingCount of 0 shows "unrated".
     */
    private void renderScores(GuiGraphics g, int cx) { int y = 250; g.drawCenteredString(font, "Staff scoreboard", cx, y, 0xFFFFD966); for (Map.Entry<String, JsonElement> e : state.getAsJsonObject("scores").entrySet()) { JsonObject s = e.getValue().getAsJsonObject(); String rating = s.get("ratingCount").getAsInt() == 0 ? "unrated" : String.format("%.1f stars", s.get("rating").getAsDouble()); y += 12;  g.drawCenteredString(font, e.getKey() + " - " + s.get("resolved").getAsInt() + " resolved, " + rating, cx, y, 0xFFDDDDDD); } }
    /**
     * Runs on its own thread because the native dialog blocks. The size limit is checked before
     * the whole file is read into memory, and an unknown content type is passed as null for upload
     * to replace.
     */
    private void chooseFile(int id) { new Thread(() -> { try { String path = TinyFileDialogs.tinyfd_openFileDialog("Attach a file", null, null, "Images and videos", false); if (path == null) return; Path p = Path.of(path); long size = Files.size(p); if (size > VaoAdminTickets.MAX_ATTACHMENT_BYTES) { status = "File is larger than 100 MB"; return; } status = "Uploading " + p.getFileName() + "..."; upload(id, p.getFileName().toString(), Files.probeContentType(p), Files.readAllBytes(p)); } catch (Exception e) { status = "File selection failed: " + e.getMessage(); } }, "VaoAdminTickets file picker").start(); }
    // On Windows, falls back to PowerShell when AWT cannot read the clipboard image.
    private void pasteImage(int id) { new Thread(() -> { Path nativeCopy = null; try { BufferedImage bi = null; try { var clipboard = Toolkit.getDefaultToolkit().getSystemClipboard(); if (clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) { Image image = (Image) clipboard.getData(DataFlavor.imageFlavor); bi = new BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB); Graphics2D gr = bi.createGraphics(); gr.drawImage(image, 0, 0, null); gr.dispose(); } } catch (Exception ignored) { } if (bi == null && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) { nativeCopy = Files.createTempFile("vaoadmintickets-clipboard-", ".png"); String path = nativeCopy.toAbsolutePath().toString().replace("'", "''"); String script = "Add-Type -AssemblyName System.Windows.Forms; Add-Type -AssemblyName System.Drawing; $i=[Windows.Forms.Clipboard]::GetImage(); if($null -eq $i){exit 2}; $i.Save('" + path + "',[Drawing.Imaging.ImageFormat]::Png); $i.Dispose()"; Process process = new ProcessBuilder("powershell.exe", "-NoProfile", "-STA", "-Command", script).redirectErrorStream(true).start(); if (process.waitFor() == 0 && Files.size(nativeCopy) > 0) bi = ImageIO.read(nativeCopy.toFile()); } if (bi == null) { status = "Clipboard does not contain a readable image"; return; } ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(bi, "png", out); status = "Uploading clipboard image..."; upload(id, "clipboard.png", "image/png", out.toByteArray()); } catch (Exception e) { status = "Clipboard image failed: " + e.getMessage(); } finally { if (nativeCopy != null) try { Files.deleteIfExists(nativeCopy); } catch (Exception ignored) { } } }, "VaoAdminTickets clipboard").start(); }
    /**
     * Sends upload_start with the id, name, MIME type and size, then base64 chunks of 256 KiB,
     * then upload_finish; a 600 KiB file becomes three chunks. "Upload complete" is set once every
     * packet has been handed to send, without any reply from the server.
     */
    private void upload(int id, String name, String mime, byte[] bytes) { if (bytes.length > VaoAdminTickets.MAX_ATTACHMENT_BYTES) { status = "Attachment is larger than 100 MB"; return; } String uploadId = UUID.randomUUID().toString(); JsonObject start = withId("upload_start", id); start.addProperty("uploadId", uploadId); start.addProperty("name", name); start.addProperty("mime", mime == null ? "application/octet-stream" : mime); start.addProperty("size", bytes.length); send(start); for (int offset = 0; offset < bytes.length; offset += 256 * 1024) { int length = Math.min(256 * 1024, bytes.length - offset); JsonObject chunk = action("upload_chunk"); chunk.addProperty("uploadId", uploadId); chunk.addProperty("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, offset, offset + length))); send(chunk); } JsonObject finish = action("upload_finish"); finish.addProperty("uploadId", uploadId); send(finish); status = "Upload complete"; }

    /**
     * Each scroll notch moves 30 pixels, and scrolling up shows older messages; render does the
     * clamping.
     */
    @Override public boolean mouseScrolled(double x, double y, double dx, double dy) { if (selected > 0) { scrollOffset += dy * 30; return true; } return super.mouseScrolled(x, y, dx, dy); }
    /**
     * A left click inside a file bubble's last drawn rectangle asks the server for that
     * attachment.
     */
    @Override public boolean mouseClicked(double x, double y, int button) { if (selected > 0 && button == 0) for (AttachmentHit hit : attachmentHits) if (x >= hit.x1 && x <= hit.x2 && y >= hit.y1 && y <= hit.y2) { status = "Downloading attachment..."; JsonObject o = withId("attachment_download", selected); o.addProperty("attachmentId", hit.id); send(o); return true; } return super.mouseClicked(x, y, button); }
    /**
     * Left empty so the default background is not drawn behind the screen.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}
    /**
     * In the detail view Ctrl+V always pastes an image, even while the reply box has focus, and
     * Enter sends only when the reply box is focused.
     */
    @Override public boolean keyPressed(int key, int scan, int mods) { if (selected > 0 && key == GLFW.GLFW_KEY_V && hasControlDown()) { pasteImage(selected); return true; } if (selected > 0 && key == GLFW.GLFW_KEY_ENTER && replyBox != null && replyBox.isFocused()) { sendReply(selected); return true; } return super.keyPressed(key, scan, mods); }
    @Override public boolean isPauseScreen() { return false; }
    /**
     * Reply rights belong only to the creator and the UUIDs in participants; being staff does not
     * grant them.
     */
    private boolean mayReply(JsonObject t) { String me = Minecraft.getInstance().player.getUUID().toString(); if (t.get("creator").getAsString().equals(me)) return true; if (t.has("participants")) for (JsonElement e : t.getAsJsonArray("participants")) if (e.getAsString().equals(me)) return true; return false; }
    private boolean isCreator(JsonObject t) { return t.get("creator").getAsString().equals(Minecraft.getInstance().player.getUUID().toString()); }
    /**
     * A linear search by id that returns null when the ticket is not present.
     */
    private JsonObject findTicket() { for (JsonElement e : state.getAsJsonArray("tickets")) if (e.getAsJsonObject().get("id").getAsInt() == selected) return e.getAsJsonObject(); return null; }
    /**
     * Both this check and the next require the snapshot to contain the staff and operator keys.
     */
    private boolean staff() { return state != null && state.get("staff").getAsBoolean(); }
    private boolean operator() { return state != null && state.get("operator").getAsBoolean(); }
    private JsonObject action(String name) { JsonObject o = new JsonObject(); o.addProperty("action", name); return o; }
    private JsonObject withId(String name, int id) { JsonObject o = action(name); o.addProperty("id", id); return o; }
    /**
     * The whole action object travels as one JSON string.
     */
    private void send(JsonObject o) { PacketDistributor.sendToServer(new Net.Request(o.toString())); }
    /**
     * attachmentId is null for text bubbles, and inlineImage marks bubbles drawn as pictures.
     */
    private record Bubble(String author, String text, long time, boolean mine, String attachmentId, boolean inlineImage) {}
    /**
     * Screen-space bounds, inclusive on every edge as mouseClicked tests them.
     */
    private record AttachmentHit(int x1, int y1, int x2, int y2, String id) {}
}
