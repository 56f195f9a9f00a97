/*
 * Drives the staff ticket lists through the console host and checks what each screen draws.
 * Tickets are made through Game.create, then pages, searches and expanded groups are read back
 * from the printed button and text lines. Each check compares the order or presence of those
 * lines.
 */
package dev.vao.admintickets;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ListTest {
    @TempDir Path dir;
    Game g;

    /**
     * Only Alex joins with "op", which makes him the operator; Sam and Bo join as plain players.
     */
    @BeforeEach void start() { g = new Game(dir.resolve("world")); g.act("join Alex op", "join Sam", "join Bo"); }

    @Test void listsShowEightTicketsAPageNewestFirstAndSearchByPlayerTextOrId() {
        // Tickets 1 to 5 belong to Sam and 6 to 9 to Bo.
        for (int i = 1; i <= 9; i++) g.create(i <= 5 ? "Sam" : "Bo", "Issue " + i, "x");
        var out = g.act("as Alex", "/staff", "click Open tickets");
        // Newest first, with eight rows a page: the first page runs from #9 down to #2, which
        // leaves #1 for the next page.
        assertTrue(out.indexOf("button [#9 | Bo") < out.indexOf("button [#2 | Sam") && !out.contains("button [#1 |") && out.contains("button [>] at"));
        out = g.act("click >");
        assertTrue(out.contains("button [#1 | Sam") && !out.contains("button [#2 |") && out.contains("button [<] at"));
        out = g.act("click Player name or #ID", "type #3", "click Search");
        assertTrue(out.contains("button [#3 |") && !out.contains("button [#4 |") && out.contains("button [>] (inactive)"));
        // The two backspaces erase "#3", so the field holds just "BO", which matches Bo's tickets
        // whatever the case.
        g.act("click Player name or #ID", "key backspace", "key backspace", "type BO");
        // Bo owns #6 to #9, so four rows match; splitting yields one more piece than there are
        // matches.
        assertEquals(4, g.act("click Search").split("button \\[#\\d \\| Bo").length - 1);
        // Alex posts the reply, and the search on the next line finds #9 by this message text
        // alone.
        g.request("reply", 9, "text", "found it");
        assertTrue(g.act("click Player name or #ID", "key backspace", "key backspace", "type found", "click Search").contains("button [#9 |"));
        out = g.act("as Sam", "/staff", "click My tickets");
        assertTrue(out.contains("button [#5 | Sam") && !out.contains("| Bo |"));
    }

    /**
     * Each of seven tickets is resolved by its own new helper, so the Resolved tab shows seven
     * one-ticket groups, six a page.
     */
    @Test void theResolvedTabGroupsTicketsBySixStaffMembersAPage() {
        for (int i = 1; i <= 7; i++) {
            g.create(i <= 5 ? "Sam" : "Bo", "Issue " + i, "x");
            g.act("as Alex", "join H" + i, "/staff helper add H" + i, "as H" + i, "/staff open " + i, "click Resolve");
        }
        var out = g.act("/staff", "click Resolved");
        // The first page holds H7 down to H2, and H1 moves to the second page.
        assertTrue(out.contains("button [\u25b6 H7 (1)]") && out.contains("button [\u25b6 H2 (1)]") && !out.contains("H1 (1)") && out.contains("button [>] at"));
        assertTrue(g.act("click >").contains("button [\u25b6 H1 (1)]"));
        out = g.act("click \u25b6 H1");
        // The current player is still H7, a helper, and no Archive button appears for them,
        // whereas StaffTest shows one to operator Alex.
        assertTrue(out.contains("button [\u25bc H1 (1)]") && out.contains("button [#1 | Sam") && !out.contains("button [Archive]"));
    }

    @Test void theConversationShowsBubblesInTimeOrderOwnOnTheRightScrollsAndShowsTimes() {
        g.create("Sam", "Lost", "Help me");
        g.act("as Alex", "/staff open 1");
        String out = "";
        // Twenty replies from Alex push the ticket's description out of view, and the later reply
        // is drawn lower on the screen.
        for (int i = 1; i <= 20; i++) out = g.request("reply", 1, "text", "Reply " + i);
        assertNull(Game.at(out, "Help me"));
        assertTrue(Game.at(out, "Reply 19")[1] < Game.at(out, "Reply 20")[1]);
        out = g.act("scroll 20");
        int[] description = Game.at(out, "Help me"), reply = Game.at(out, "Reply 1");
        // After scrolling up, Sam's description sits above and to the left of Alex's own first
        // reply, and the twentieth reply is no longer drawn.
        assertTrue(description[1] < reply[1] && description[0] < reply[0] && Game.at(out, "Reply 20") == null);
        // Clicking the description shows a tooltip with a three-letter month, the day, the year
        // and a 12-hour time with AM or PM.
        assertTrue(g.act("click " + description[0] + " " + description[1]).matches("(?s).*tooltip \"\\w{3} \\d+, \\d{4} \\d+:\\d{2} [AP]M\".*"));
    }
}
