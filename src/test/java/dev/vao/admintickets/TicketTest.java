/*
 * Checks the ticket life cycle from players' and staff's side: creating, limits and cooldowns,
 * opening and claiming, replies, calls for more help, adding players, resolving, rating and
 * refusals. Alex is the operator, Bo an approved helper and Sam a plain player. Cooldowns are
 * tested by moving the stored timestamps rather than waiting.
 */
package dev.vao.admintickets;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.vao.admintickets.Game.DENIED;
import static dev.vao.admintickets.Game.ticket;
import static org.junit.jupiter.api.Assertions.*;

class TicketTest {
    @TempDir Path dir;
    Game g;

    @BeforeEach void start() { g = new Game(dir.resolve("world")); g.act("join Alex op", "join Sam", "join Bo", "/staff helper add Bo"); }

    @Test void aPlayerCreatesATicketFromTheTicketsTab() {
        g.act("as Sam", "/staff");
        // Empty title and description are refused before anything is stored.
        assertTrue(g.act("click Create ticket").contains("[Sam] chat: Title and description are required."));
        // Add current coords appends the player's position, [0 64 0], to the description.
        var out = g.act("click Ticket title", "type Lost my chest", "click Describe", "type It was here", "click Add current coords", "click Create ticket");
        assertTrue(out.contains("[Alex] chat: New ticket #1 from Sam: Lost my chest [Open] (click: /staff open 1)"));
        // The operator gets a chat line with an open link, and helper Bo hears a sound.
        assertTrue(out.contains("[Bo] sound: minecraft:block.note_block.pling"));
        assertTrue(out.contains("text \"#1 - Lost my chest\"") && out.contains("text \"It was here [0 64 0]\""));
    }

    @Test void aPlayerHasAtMostFiveUnresolvedTicketsAndOneEveryFiveMinutes() {
        g.create("Sam", "One", "x");
        // Game.create moved the ticket five minutes back, so adding 5 min − 90 s leaves it 90 s
        // old, with 5 min − 90 s = 3m 30s still to wait.
        ticket().createdAt += 5 * 60_000 - 90_000;
        assertTrue(g.request("create", 0, "title", "Two", "description", "x").contains("You can create another ticket in 3m 30s."));
        // This moves it to 6m 30s ago, which ends the wait for the four tickets below.
        ticket().createdAt -= 5 * 60_000;
        for (int i = 2; i <= 5; i++) g.create("Sam", "T" + i, "x");
        // Five unresolved tickets block a sixth, so the store keeps five.
        assertTrue(g.create("Sam", "Six", "x").contains("You already have 5 unresolved tickets."));
        assertEquals(5, VaoAdminTickets.STORE.all().size());
    }

    @Test void aTicketOpensFromItsRowACommandOrItsLink() {
        assertTrue(g.create("Sam", "Lost", "x").contains("[Bo] chat: New ticket #1 from Sam: Lost [Open] (click: /staff open 1)"));
        assertTrue(g.act("as Alex", "/staff", "click Open tickets", "click #1 |").contains("text \"#1 - Lost\""));
        // Opening from the row claims the ticket for Alex; Bo opening it later does not take over.
        assertEquals("Alex", ticket().primaryStaffName);
        assertTrue(g.act("as Bo", "/staff open 1").contains("text \"#1 - Lost\""));
        assertEquals("Alex", ticket().primaryStaffName);
        assertTrue(g.act("/staff open 9").contains("[Bo] chat: Ticket not found."));
        // Zero fails the command's argument bound of 1 before any lookup.
        assertTrue(g.act("as Alex", "/staff open 0").contains("Integer must not be less than 1, found 0"));
        g.request("resolve", 1);
        g.request("archive", 1);
        g.act("as Bo");
        // Once the ticket is resolved and archived, helper Bo may no longer open it, while
        // operator Alex still can.
        assertTrue(g.request("open_ticket", 1).contains("[Bo] " + DENIED));
        assertTrue(g.act("as Alex", "/staff open 1").contains("text \"#1 - Lost\""));
    }

    @Test void staffRefreshClaimAndJoinByRequest() {
        g.create("Sam", "Lost", "x");
        g.act("as Alex");
        assertTrue(g.request("refresh", 1).contains("text \"#1 - Lost\""));
        g.request("claim", 1);
        assertEquals("Alex", ticket().primaryStaffName);
        g.act("as Bo");
        g.request("claim", 1);
        // Bo's claim and join leave Alex as primary while he holds the ticket.
        assertTrue(g.request("join", 1).contains("[Bo] " + DENIED));
        assertEquals("Alex", ticket().primaryStaffName);
        g.act("as Sam");
        assertTrue(g.request("claim", 1).contains("[Sam] " + DENIED));
        // Sam's call for more help clears the primary staff member, so Bo's join below succeeds
        // and Bo is also recorded as a participant.
        g.request("more_help", 1);
        g.act("as Bo");
        g.request("join", 1);
        assertEquals("Bo", ticket().primaryStaffName);
        assertTrue(ticket().participants.contains(ticket().primaryStaff));
    }

    @Test void onlyTheCreatorAndParticipantsReplyUntilTheTicketIsResolved() {
        g.create("Sam", "Lost", "x");
        g.act("as Alex", "/staff open 1", "click Write a message", "type On my way", "click Send", "click Write a message", "type Here", "key enter", "click Send");
        assertEquals(java.util.List.of("On my way", "Here"), ticket().messages.stream().map(Ticket.Message::text).toList());
        g.act("as Bo");
        // Bo has not taken part, so his reply is denied.
        assertTrue(g.request("reply", 1, "text", "Hi").contains("[Bo] " + DENIED));
        g.act("as Sam", "/staff open 1");
        assertTrue(g.request("reply", 1, "text", "Thanks").contains("text \"Thanks\""));
        g.act("as Alex");
        g.request("resolve", 1);
        g.act("as Sam");
        var out = g.act("/staff open 1");
        assertTrue(out.contains("box [Reply] hint \"This ticket is resolved\" value \"\" (inactive)"));
        assertTrue(g.request("reply", 1, "text", "More").contains("[Sam] " + DENIED));
        // Only Alex's two messages and Sam's "Thanks" were stored, with no reply accepted after
        // resolving.
        assertEquals(3, ticket().messages.size());
    }

    @Test void callForMoreHelpOnceEveryTenMinutes() {
        g.create("Sam", "Lost", "x");
        g.act("as Alex", "/staff open 1");
        var out = g.act("as Sam", "/staff open 1", "click Call for more help");
        assertTrue(out.contains("[Bo] chat: Sam needs more help on ticket #1 [Open] (click: /staff open 1)") && out.contains("[Alex] sound:"));
        // The call notifies helpers by chat and the operator by sound, and leaves the ticket
        // unclaimed.
        assertNull(ticket().primaryStaff);
        assertTrue(g.act("click Call for more help").contains("You can request more help for ticket #1 again in 10m 0s."));
        // Moving the last call ten minutes back ends the cooldown.
        ticket().lastMoreHelpAt -= 10 * 60_000;
        assertTrue(g.act("click Call for more help").contains("[Alex] chat: Sam needs more help"));
        g.act("as Bo");
        // Only the creator may call; Bo is denied.
        assertTrue(g.request("more_help", 1).contains("[Bo] " + DENIED));
    }

    @Test void addAnOnlineOrOfflinePlayerByName() {
        g.create("Sam", "Lost", "x");
        // Cy has left and so is offline, while Dee is online.
        g.act("join Cy", "leave Cy", "join Dee", "as Sam", "/staff open 1");
        var out = g.act("click Add player", "click Exact username", "type Dee", "click Add");
        assertTrue(out.contains("[Dee] chat: You were added to ticket #1 by Sam [Open] (click: /staff open 1)") && out.contains("[Sam] chat: Added Dee to ticket #1."));
        // The lowercase name "cy" is matched and reported as "Cy".
        assertTrue(g.request("add_player", 1, "player", "cy").contains("[Sam] chat: Added Cy to ticket #1."));
        assertTrue(g.request("add_player", 1, "player", "Sam").contains("Sam already has access to this ticket."));
        assertTrue(g.request("add_player", 1, "player", "Zed").contains("[Sam] chat: Unknown player: Zed"));
        // Dee and Cy are the two participants; the creator is not counted among them.
        assertEquals(2, ticket().participants.size());
        assertTrue(g.act("as Dee", "/staff open 1").contains("button [Call for more help]"));
    }

    @Test void staffWhoTakePartResolve() {
        g.create("Sam", "Lost", "x");
        g.act("as Alex", "/staff open 1");
        // Bo has not taken part, so his Resolve button is inactive.
        assertTrue(g.act("as Bo", "/staff open 1").contains("button [Resolve] (inactive)"));
        assertTrue(g.request("resolve", 1).contains("[Bo] " + DENIED));
        g.act("as Sam");
        assertTrue(g.request("resolve", 1).contains("[Sam] " + DENIED));
        g.act("as Alex", "/staff open 1");
        // After resolving, the Resolve button is gone, and the resolver's name is stored.
        assertFalse(g.act("click Resolve").contains("button [Resolve]"));
        assertTrue(ticket().resolved && "Alex".equals(ticket().resolvedByName));
    }

    @Test void theCreatorRatesAResolvedTicketOnce() {
        g.create("Sam", "Lost", "x");
        g.act("as Sam");
        assertTrue(g.request("rate", 1, "rating", 5).contains("[Sam] " + DENIED));
        g.act("as Alex", "/staff open 1", "click Resolve");
        assertTrue(g.request("rate", 1, "rating", 5).contains("[Alex] " + DENIED));
        assertTrue(g.act("as Sam", "/staff open 1").contains("button [5 star]"));
        // A rating of 6 is out of range and is denied.
        assertTrue(g.request("rate", 1, "rating", 6).contains(DENIED));
        assertFalse(g.act("click 4 star").contains("button [1 star]"));
        // Once 4 stars is chosen, the stars vanish and a second rating is denied, so 4 stays.
        assertTrue(g.request("rate", 1, "rating", 5).contains(DENIED));
        assertEquals(4, ticket().rating);
    }

    @Test void refusalsSayWhy() {
        g.create("Sam", "Lost", "x");
        assertTrue(g.act("request {\"action\":\"fly\"}").contains("[Sam] chat: Unknown action."));
        assertTrue(g.request("archive", 1).contains("[Sam] " + DENIED));
        g.act("as Alex");
        // Coordinates that are not numbers give the generic failure message rather than a denial.
        assertTrue(g.request("tp", 1, "coords", "a b c").contains("[Alex] chat: Ticket action failed."));
    }
}
