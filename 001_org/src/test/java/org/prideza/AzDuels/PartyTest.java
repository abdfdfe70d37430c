/*
 * Drives /party through typed console lines against a freshly started server, then checks the
 * lines each player receives. Each test starts the server, joins players with "join" lines and
 * runs party commands as those players. Setup lines are typed in one call, and only the list
 * returned by a later call is checked, so setup messages cannot satisfy or spoil an assertion. The
 * tests cover create, invite, accept, list, party chat, promote, kick, leave, disband, re-invite
 * and tab completion of party names.
 */
package org.prideza.AzDuels;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * /party and the Party rules it rests on.
 */
class PartyTest extends ServerTestBase {

    @Test
    void createInviteAcceptAndList() throws Exception {
        start();
        type("join alice", "join bob", "alice /party create Reds");
        List<String> out = type("alice /party invite bob", "bob /party accept Reds", "bob /party list");
        assertHas(out, "[bob] alice invited you to the party Reds.");
        assertHas(out, "[bob] You joined the party Reds.");
        assertHas(out, "[alice] bob joined the party.");
        // The list header shows the member count over the party limit: after the accept there are
        // two members, so it reads 2/8.
        assertHas(out, "[bob] Party members (2/8):");
        assertHas(out, "[bob] * alice (leader)");
        assertHas(out, "[bob] - bob");
    }

    @Test
    void acceptWithoutInvitationIsRefused() throws Exception {
        start();
        type("join alice", "join bob", "alice /party create Reds");
        // With no invitation the accept fails, so bob is still outside any party when he lists.
        List<String> out = type("bob /party accept Reds", "bob /party list");
        assertHas(out, "[bob] You have no invitation from the party Reds.");
        assertHas(out, "[bob] You are not in a party.");
    }

    @Test
    void chatTogglesPartyChat() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "alice /party create Reds", "alice /party invite bob", "bob /party accept Reds");
        List<String> out = type("alice /party chat", "alice chat hello team");
        assertHas(out, "[alice] Party chat on: your chat goes to the party.");
        assertHas(out, "[bob] [Party] alice: hello team");
        // Carol is not in the party, so while party chat is on she must receive no line at all.
        assertHasNot(out, "[carol]");
        // A second /party chat switches it off, so chat goes to everyone again in the plain <name>
        // form.
        out = type("alice /party chat", "alice chat hello all");
        assertHas(out, "[alice] Party chat off.");
        assertHas(out, "[carol] <alice> hello all");
    }

    @Test
    void promoteKickLeaveAndDisband() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "alice /party create Reds",
                "alice /party invite bob", "bob /party accept Reds", "alice /party invite carol", "carol /party accept Reds");
        // The order matters: bob's kick comes before the promotion, so it is refused; after the
        // promotion bob leads and may kick alice.
        List<String> out = type("bob /party kick carol", "alice /party promote bob", "bob /party kick alice");
        assertHas(out, "[bob] Only the party leader can do that.");
        // Carol is checked for the announcement to show that it goes to every member, not only to
        // the new leader.
        assertHas(out, "[carol] bob is now the party leader.");
        assertHas(out, "[alice] You were kicked from the party.");
        out = type("carol /party leave", "bob /party list");
        assertHas(out, "[carol] You left the party.");
        // Alice was kicked and carol has left, so only bob remains: 1/8.
        assertHas(out, "[bob] Party members (1/8):");
        out = type("bob /party disband", "bob /party list");
        assertHas(out, "[bob] The party has been disbanded.");
        assertHas(out, "[bob] You are not in a party.");
    }

    @Test
    void aMemberWhoLeftCanBeInvitedAgain() throws Exception {
        start();
        type("join alice", "join bob", "alice /party create Reds", "alice /party invite bob", "bob /party accept Reds",
                "bob /party leave");
        List<String> out = type("alice /party invite bob");
        assertHas(out, "[alice] Invited bob to the party.");
        // Leaving has to clear the earlier invitation; otherwise the re-invite would be refused as
        // already invited.
        assertHasNot(out, "already been invited");
    }

    @Test
    void tabOffersOnlyThePartiesThatInvited() throws Exception {
        start();
        type("join alice", "join bob", "join carol", "alice /party create Reds", "carol /party create Rovers",
                "alice /party invite bob");
        // Rovers also starts with R but never invited bob, so completing "R" offers only Reds.
        List<String> out = type("bob tab /party accept R");
        assertHas(out, "[bob] tab: [Reds]");
    }
}
