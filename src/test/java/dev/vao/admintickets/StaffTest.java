/*
 * Checks what operators and helpers can do: teleporting to coordinates written in a ticket,
 * approving and removing helpers, archiving, and the resolved-and-rating scoreboard. Each step
 * acts as a named player and reads chat, button lines or the stored ticket.
 */
package dev.vao.admintickets;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static dev.vao.admintickets.Game.DENIED;
import static dev.vao.admintickets.Game.ticket;
import static org.junit.jupiter.api.Assertions.*;

class StaffTest {
    @TempDir Path dir;
    Game g;

    @BeforeEach void start() { g = new Game(dir.resolve("world")); g.act("join Alex op", "join Sam"); }

    @Test void operatorsTeleportToUpToFiveCoordinatesInTheTicketsDimension() {
        // The comma-separated group with a decimal is still recognised, and its button label drops
        // the commas.
        g.create("Sam", "Lost", "[1 2 3] [4.5, 5, -6] [7 8 9]");
        g.act("/staff open 1");
        // With the reply, there are six coordinate groups; only the first five get buttons, so [16
        // 17 18] has none.
        assertTrue(g.request("reply", 1, "text", "or [10 11 12] [13 14 15] [16 17 18]").contains("text \"or [10 11 12]"));
        // Sam, the creator, is not an operator and sees no TP buttons.
        assertFalse(g.act("/staff open 1").contains("button [TP"));
        assertTrue(g.request("tp", 1, "coords", "1 2 3").contains("[Sam] " + DENIED));
        var out = g.act("as Alex", "/staff open 1");
        assertTrue(out.contains("button [TP [13 14 15]]") && !out.contains("TP [16 17 18]"));
        // The ticket's own dimension is used, which here is the overworld; after it is changed to
        // the nether, the same buttons teleport there.
        assertTrue(g.act("click TP [4.5 5 -6]").contains("[Alex] teleported to minecraft:overworld 4.5 5.0 -6.0"));
        ticket().dimension = "minecraft:the_nether";
        assertTrue(g.act("click TP [1 2 3]").contains("[Alex] teleported to minecraft:the_nether 1.0 2.0 3.0"));
    }

    @Test void operatorsApproveAndRemoveHelpersByCommandOrTab() {
        assertTrue(g.act("/staff helper add Sam").contains("[Alex] chat: Approved Sam as a ticket helper."));
        assertTrue(g.act("as Sam", "/staff").contains("button [Open tickets] at"));
        // For a non-operator the helper subcommand is reported as unknown.
        assertTrue(g.act("/staff helper add Alex").contains("[Sam] chat: Unknown or incomplete command"));
        assertTrue(g.act("as Alex", "/staff helper add Zed").contains("[Alex] chat: Unknown player: Zed"));
        g.act("/staff", "click Manage approved helpers", "click Exact player name", "type Sam", "click Remove helper");
        assertTrue(VaoAdminTickets.STORE.helpers().isEmpty());
        g.act("click Exact player name", "type Zed");
        assertTrue(g.act("click Approve helper").contains("[Alex] chat: Unknown player: Zed"));
        // After removal, Sam's Open tickets button is inactive again.
        assertTrue(g.act("as Sam", "/staff").contains("button [Open tickets] (inactive)"));
        assertTrue(g.act("/staff helper remove Sam").contains("Unknown or incomplete command"));
    }

    @Test void operatorsArchiveAResolvedTicketWithTwoClicks() {
        g.create("Sam", "Lost", "x");
        g.act("as Alex");
        // Even an operator cannot archive a ticket that is still open.
        assertTrue(g.request("archive", 1).contains("[Alex] " + DENIED));
        g.act("/staff open 1", "click Resolve", "click Back", "click Resolved", "click \u25b6 Alex (1)");
        assertTrue(g.act("click Archive").contains("button [Confirm]"));
        assertFalse(ticket().archived);
        g.act("click Confirm");
        assertTrue(ticket().archived && "Alex".equals(ticket().archivedByName));
        assertTrue(g.act("click Archived").contains("button [#1 | Sam | "));
        // An archived ticket leaves the Resolved groups and is listed under Archived.
        assertFalse(g.act("click Resolved").contains("Alex (1)"));
    }

    @Test void theScoreboardCountsResolvedTicketsAndAverageRatingPerStaffMember() {
        g.act("join Bo", "/staff helper add Bo");
        g.create("Sam", "One", "x");
        g.create("Sam", "Two", "x");
        g.create("Sam", "Three", "x");
        g.act("as Alex", "/staff open 1", "click Resolve", "/staff open 2", "click Resolve");
        g.act("as Bo", "/staff open 3", "click Resolve");
        g.act("as Sam");
        g.request("rate", 1, "rating", 4);
        g.request("rate", 2, "rating", 5);
        var out = g.act("/staff");
        // Alex's ratings of 4 and 5 average 4.5; Bo's ticket has no rating, so he is shown as
        // unrated.
        assertTrue(out.contains("text \"Alex - 2 resolved, 4.5 stars\"") && out.contains("text \"Bo - 1 resolved, unrated\""));
    }
}
