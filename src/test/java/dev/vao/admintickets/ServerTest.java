/*
 * Checks the server side across starts and restarts of a world: payload channel registration,
 * login counts of unresolved tickets, saving tickets to tickets.json, and the audit log.
 * Game.restart stops the host and starts it on the same world, which replaces g.log with the new
 * startup output. The audit log is read as one JSON object a line, chained by hashes.
 */
package dev.vao.admintickets;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class ServerTest {
    @TempDir Path dir;

    @Test void theGameLoadsTheModWithItsChannelAndHandlers() {
        var g = new Game(dir.resolve("world"));
        // The registrar's maps are keyed by payload type, one map for each direction.
        assertTrue(PayloadRegistrar.TO_SERVER.containsKey(Net.Request.TYPE) && PayloadRegistrar.TO_CLIENT.containsKey(Net.State.TYPE));
        assertTrue(g.log.contains("Registered /staff command"));
        // An operator with nothing open is still told, as "0 unresolved tickets".
        assertTrue(g.act("join Alex op").contains("[Alex] chat: VaoAdminTickets: 0 unresolved tickets."));
    }

    @Test void ticketsHelpersAndTheNextIdOutliveARestart() throws Exception {
        var g = new Game(dir.resolve("world"));
        g.act("join Alex op", "join Sam", "/staff helper add Sam");
        g.create("Sam", "Lost my chest", "At spawn");
        // The title is changed only in memory, yet tickets.json holds it once the server has
        // restarted.
        VaoAdminTickets.STORE.get(1).title = "Lost my chests";
        g.restart();
        assertTrue(Files.readString(g.world.resolve("vaoadmintickets/tickets.json")).contains("Lost my chests"));
        assertTrue(g.act("join Sam").contains("[Sam] chat: VaoAdminTickets: 1 unresolved ticket."));
        // Ticket numbering continues at #2, so the next id survives the restart.
        assertTrue(g.create("Sam", "Again", "Still lost").contains("text \"#2 - Again\""));
        assertFalse(g.log.contains("integrity failure"));
        // A second world whose tickets.json is only "{" starts empty and numbers from #1, and the
        // broken file is left unchanged.
        Path unreadable = Files.writeString(Files.createDirectories(dir.resolve("other/vaoadmintickets")).resolve("tickets.json"), "{");
        var other = new Game(dir.resolve("other"));
        other.act("join Sam");
        assertTrue(other.create("Sam", "Lost", "x").contains("text \"#1 - Lost\""));
        assertEquals("{", Files.readString(unreadable));
    }

    @Test void aChangedAuditLineIsReportedAtStart() throws Exception {
        var g = new Game(dir.resolve("world"));
        g.act("join Alex op", "join Sam");
        g.create("Sam", "One", "x");
        g.act("as Alex", "/staff open 1");
        g.request("reply", 1, "text", "On my way");
        Path audit = g.world.resolve("vaoadmintickets/audit.jsonl");
        var lines = Files.readAllLines(audit);
        lines.set(1, lines.get(1).replace("TICKET_OPENED_AND_CLAIMED", "TICKET_OPENED"));
        Files.write(audit, lines);
        g.restart();
        assertTrue(g.log.contains("VaoAdminTickets audit integrity failure at line 2."));
    }

    @Test void staffOpensTheTicketScreenOnItsHomeView() {
        var g = new Game(dir.resolve("world"));
        g.act("join Sam");
        g.create("Sam", "One", "x");
        var out = g.act("/staff");
        // A plain player's /staff opens the home view with the create form, not the ticket.
        assertTrue(out.contains("text \"Create a help ticket\"") && out.contains("button [Create ticket]"));
        assertFalse(out.contains("text \"#1 - One\""));
    }

    @Test void staffWhoLogInAreToldHowManyTicketsAreUnresolved() {
        var g = new Game(dir.resolve("world"));
        g.act("join Alex op", "join Sam", "/staff helper add Sam");
        g.create("Sam", "One", "x");
        g.create("Sam", "Two", "x");
        var out = g.act("join Bo op", "join Cy");
        assertTrue(out.contains("[Bo] chat: VaoAdminTickets: 2 unresolved tickets."));
        // Cy is neither operator nor helper, so nothing is sent to his chat.
        assertFalse(out.contains("[Cy] chat"));
        g.act("leave Sam");
        // Helpers are told on rejoining, the same as operators.
        assertTrue(g.act("join Sam").contains("[Sam] chat: VaoAdminTickets: 2 unresolved tickets."));
    }

    @Test void eachActionAppendsAnAuditLineLinkedToTheOneBefore() throws Exception {
        var g = new Game(dir.resolve("world"));
        g.act("join Alex op", "join Sam");
        g.create("Sam", "One", "x");
        g.act("as Alex", "/staff open 1");
        g.request("resolve", 1);
        var lines = Files.readAllLines(g.world.resolve("vaoadmintickets/audit.jsonl"));
        var actions = lines.stream().map(l -> com.google.gson.JsonParser.parseString(l).getAsJsonObject()).toList();
        assertEquals(List.of("TICKET_CREATED", "TICKET_OPENED_AND_CLAIMED", "TICKET_RESOLVED"), actions.stream().map(o -> o.get("action").getAsString()).toList());
        // The first line links to GENESIS, and each later previousHash equals the hash on the line
        // before it.
        assertEquals("GENESIS", actions.get(0).get("previousHash").getAsString());
        for (int i = 1; i < actions.size(); i++) assertEquals(actions.get(i - 1).get("hash").getAsString(), actions.get(i).get("previousHash").getAsString());
        g.restart();
        assertFalse(g.log.contains("integrity failure"));
    }
}
