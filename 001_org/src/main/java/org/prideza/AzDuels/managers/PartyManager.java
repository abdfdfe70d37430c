/*
 * Keeps party state for the duels plugin in memory and turns player commands into checked state
 * changes with chat replies. Parties are held by lowercased name, and a second map from player
 * UUID to that name is what isInParty and getPlayerParty read, so every join, leave, kick and
 * disband updates both together. An invitation is recorded twice, in the Party and in a per-player
 * set of party names, and accepting needs both. Each action checks its preconditions in turn and,
 * on the first failure, sends a configured message and returns false; otherwise it changes state,
 * refreshes scoreboards when a scoreboard manager exists and tells online members.
 */
package org.prideza.AzDuels.managers;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Party;

public class PartyManager {

    private final AzDuels plugin;
    /**
     * Keyed by the lowercased party name, so lookups ignore case while Party keeps the name as
     * typed; e.g. a party created as "Knights" is stored under "knights".
     */
    private final Map<String, Party> parties;
    /**
     * Holds the lowercased key into parties, and an entry here is the only test isInParty uses, so
     * every route out of a party removes it.
     */
    private final Map<UUID, String> playerParties; // player UUID -> party name
    /**
     * Lowercased party names, checked together with the party's own invitation list when
     * accepting; each value is a plain HashSet held inside the concurrent map.
     */
    private final Map<UUID, Set<String>> playerInvitations; // player UUID -> set of party names they're invited to
    /**
     * A missing entry means off; entries are dropped on leave, kick, disband and cleanup, so a
     * player who joins again starts with party chat off.
     */
    private final Map<UUID, Boolean> partyChatToggle; // player UUID -> party chat enabled
    /**
     * Compared with the current size before an invite and again on accept, so with 8 members both
     * inviting and accepting are refused.
     */
    private final int maxPartySize = 8;
    /**
     * Captured once in the constructor; this class never reads it again.
     */
    private FileConfiguration messagesConfig;

    public PartyManager(AzDuels plugin) {
        this.plugin = plugin;
        this.parties = new ConcurrentHashMap<>();
        this.playerParties = new ConcurrentHashMap<>();
        this.playerInvitations = new ConcurrentHashMap<>();
        this.partyChatToggle = new ConcurrentHashMap<>();
        this.messagesConfig = plugin.getMessagesConfig();
    }

    /**
     * Looks the key up under "party.", e.g. "created" reads "party.created"; a missing key yields
     * "&cMessage not found: created". Either way '&' colour codes become chat colours before
     * returning.
     */
    private String getMessage(String path) {
        String message = messagesConfig.getString("party." + path, "&cMessage not found: " + path);
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Replaces every occurrence of the token, e.g. placeholder "party" with value "Knights" turns
     * "%party%" into "Knights"; colour translation runs before this, so '&' codes inside the value
     * stay literal.
     */
    private String getMessage(String path, String placeholder, String value) {
        String message = getMessage(path);
        return message.replace("%" + placeholder + "%", value);
    }

    /**
     * Applies each entry as the single-placeholder form does, in the map's iteration order, after
     * colour translation.
     */
    private String getMessage(String path, java.util.Map<String, String> placeholders) {
        String message = getMessage(path);
        for (java.util.Map.Entry<String, String> entry : placeholders.entrySet()) {
            message = message.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return message;
    }

    // Party Management

    public boolean createParty(Player leader, String partyName) {
        // Checks run in order and stop at the first failure: a blank name, more than 16 characters
        // (a 17-character name is refused), a name already taken in any letter case, then a leader
        // already in a party.
        if (partyName == null || partyName.trim().isEmpty()) {
            leader.sendMessage(getMessage("name_empty"));
            return false;
        }

        if (partyName.length() > 16) {
            leader.sendMessage(getMessage("name_too_long"));
            return false;
        }

        if (parties.containsKey(partyName.toLowerCase())) {
            leader.sendMessage(getMessage("party_exists"));
            return false;
        }

        if (isInParty(leader)) {
            leader.sendMessage(getMessage("already_in_party"));
            return false;
        }

        Party party = new Party(partyName, leader.getUniqueId());
        // Both maps get the same lowercased key, so getPlayerParty resolves the new leader
        // straight away.
        parties.put(partyName.toLowerCase(), party);
        playerParties.put(leader.getUniqueId(), partyName.toLowerCase());

        // Update scoreboard
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().setPartyScoreboard(leader);
        }

        leader.sendMessage(getMessage("created", "party", partyName));
        return true;
    }

    public boolean invitePlayer(Player inviter, String targetName) {
        // Bukkit.getPlayer looks up online players, so a name with no online player ends here with
        // player_not_found.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            inviter.sendMessage(getMessage("player_not_found", "target", targetName));
            return false;
        }

        Party party = getPlayerParty(inviter);
        if (party == null) {
            inviter.sendMessage(getMessage("not_in_party"));
            return false;
        }

        if (!party.isLeader(inviter.getUniqueId())) {
            inviter.sendMessage(getMessage("not_leader"));
            return false;
        }

        // The check against this party comes before isInParty so a target already in it gets the
        // more specific message.
        if (party.isMember(target.getUniqueId())) {
            inviter.sendMessage(getMessage("target_in_party", "target", target.getName()));
            return false;
        }

        if (isInParty(target)) {
            inviter.sendMessage(getMessage("target_in_another_party", "target", target.getName()));
            return false;
        }

        if (party.hasInvitation(target.getUniqueId())) {
            inviter.sendMessage(getMessage("already_invited", "target", target.getName()));
            return false;
        }

        // Counts current members only; pending invitations are not counted, which is why
        // acceptInvitation checks the size again.
        if (party.getSize() >= maxPartySize) {
            inviter.sendMessage(getMessage("party_full"));
            return false;
        }

        party.addInvitation(target.getUniqueId());
        // The player's set is created on the first invite and stores the lowercased name, matching
        // the key used by parties.
        playerInvitations.computeIfAbsent(target.getUniqueId(), k -> new HashSet<>()).add(party.getName().toLowerCase());

        inviter.sendMessage(getMessage("invite_sent", "target", target.getName()));
        java.util.Map<String, String> placeholders = new java.util.HashMap<>();
        placeholders.put("player", inviter.getName());
        placeholders.put("party", party.getName());
        target.sendMessage(getMessage("invited", placeholders));
        target.sendMessage(getMessage("invite_accept_help", "party", party.getName()));

        return true;
    }

    public boolean acceptInvitation(Player player, String partyName) {
        if (isInParty(player)) {
            player.sendMessage(getMessage("already_in_party"));
            return false;
        }

        Set<String> invitations = playerInvitations.get(player.getUniqueId());
        // Invitation names are stored lowercased. The party's own invitation list is checked
        // below, so an invitation to a disbanded party does not let the player into a new party
        // of the same name.
        if (invitations == null || !invitations.contains(partyName.toLowerCase())) {
            player.sendMessage(getMessage("no_invitation", "party", partyName));
            return false;
        }

        Party party = parties.get(partyName.toLowerCase());
        if (party == null || !party.hasInvitation(player.getUniqueId())) {
            player.sendMessage(getMessage("invalid_party", "party", partyName));
            return false;
        }

        // Checked again here because other invitations may have been accepted since this one was
        // sent.
        if (party.getMembers().size() >= maxPartySize) {
            player.sendMessage(getMessage("party_full"));
            return false;
        }

        party.addMember(player.getUniqueId());
        // The lowercased typed name equals the parties key that found the party above.
        playerParties.put(player.getUniqueId(), partyName.toLowerCase());
        // Only this party's name leaves the player's set; other pending invitations remain in it.
        invitations.remove(partyName.toLowerCase());

        // Update scoreboard for all party members
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().setPartyScoreboard(player);
        }
        // Refreshes the scoreboard of each online member; getPlayer gives null for offline
        // members, who are skipped.
        for (UUID memberId : party.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null && plugin.getScoreboardManager() != null) {
                plugin.getScoreboardManager().setPartyScoreboard(member);
            }
        }

        player.sendMessage(getMessage("joined", "party", party.getName()));
        // The joining player is excluded because they already got the joined message above.
        broadcastToParty(party, getMessage("member_joined", "player", player.getName()), player.getUniqueId());

        return true;
    }

    public boolean leaveParty(Player player) {
        if (!isInParty(player)) {
            player.sendMessage(getMessage("not_in_party"));
            return false;
        }

        Party party = getPlayerParty(player);
        // A player whose stored name no longer maps to a Party gets no message and false.
        if (party == null) {
            return false;
        }

        // A leaving leader ends the whole party through disbandParty, which repeats the party and
        // leader checks itself.
        if (party.getLeader().equals(player.getUniqueId())) {
            // Party leader leaving - disband party
            return disbandParty(player);
        }

        // The player is taken out of the party before the broadcast below, which walks the party's
        // members.
        party.removeMember(player.getUniqueId());
        playerParties.remove(player.getUniqueId());
        partyChatToggle.remove(player.getUniqueId());

        // Update scoreboard
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().setLobbyScoreboard(player);
        }
        for (UUID memberId : party.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null && plugin.getScoreboardManager() != null) {
                plugin.getScoreboardManager().setPartyScoreboard(member);
            }
        }

        player.sendMessage(getMessage("left"));
        broadcastToParty(party, getMessage("member_left", "player", player.getName()), null);

        return true;
    }

    public boolean disbandParty(Player leader) {
        Party party = getPlayerParty(leader);
        if (party == null) {
            leader.sendMessage(getMessage("not_in_party"));
            return false;
        }

        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(getMessage("not_leader"));
            return false;
        }

        // Notify all members
        broadcastToParty(party, getMessage("disbanded"), null);

        // Remove all members from party
        for (UUID memberId : party.getMembers()) {
            // The disbanded message was broadcast before this loop, while the members were still
            // listed; here each member, online or not, loses both map entries, and only online
            // members get the lobby scoreboard.
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null && plugin.getScoreboardManager() != null) {
                plugin.getScoreboardManager().setLobbyScoreboard(member);
            }
            playerParties.remove(memberId);
            partyChatToggle.remove(memberId);
        }

        // Removing the Party frees the name for a new party; invitation sets still holding the
        // name are then refused on accept by the new party's own invitation check.
        parties.remove(party.getName().toLowerCase());
        return true;
    }

    public boolean kickPlayer(Player leader, String targetName) {
        Party party = getPlayerParty(leader);
        if (party == null) {
            leader.sendMessage(getMessage("not_in_party"));
            return false;
        }

        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(getMessage("not_leader"));
            return false;
        }

        // Leadership is checked before the target lookup, so a non-leader gets not_leader even for
        // an unknown name.
        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            leader.sendMessage(getMessage("player_not_found", "target", targetName));
            return false;
        }

        if (!party.isMember(target.getUniqueId())) {
            leader.sendMessage(getMessage("not_member", "target", target.getName()));
            return false;
        }

        // The caller is the leader, so a leader target means the leader named themselves.
        if (party.isLeader(target.getUniqueId())) {
            leader.sendMessage(getMessage("kick_self"));
            return false;
        }

        party.removeMember(target.getUniqueId());
        playerParties.remove(target.getUniqueId());
        partyChatToggle.remove(target.getUniqueId());

        // Update scoreboard
        if (plugin.getScoreboardManager() != null) {
            plugin.getScoreboardManager().setLobbyScoreboard(target);
        }
        for (UUID memberId : party.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null && plugin.getScoreboardManager() != null) {
                plugin.getScoreboardManager().setPartyScoreboard(member);
            }
        }

        target.sendMessage(getMessage("kicked"));
        broadcastToParty(party, getMessage("member_kicked", "player", target.getName()), null);

        return true;
    }

    public boolean promotePlayer(Player leader, String targetName) {
        Party party = getPlayerParty(leader);
        if (party == null) {
            leader.sendMessage(getMessage("not_in_party"));
            return false;
        }

        if (!party.isLeader(leader.getUniqueId())) {
            leader.sendMessage(getMessage("not_leader"));
            return false;
        }

        Player target = Bukkit.getPlayer(targetName);
        if (target == null) {
            leader.sendMessage(getMessage("player_not_found", "target", targetName));
            return false;
        }

        if (!party.isMember(target.getUniqueId())) {
            leader.sendMessage(getMessage("not_member", "target", target.getName()));
            return false;
        }

        if (party.isLeader(target.getUniqueId())) {
            leader.sendMessage(getMessage("already_leader", "target", target.getName()));
            return false;
        }

        // Only the Party changes: playerParties maps to the party name, which stays the same, so
        // no map update or scoreboard refresh is made here.
        party.setLeader(target.getUniqueId());
        broadcastToParty(party, getMessage("promoted", "player", target.getName()), null);

        return true;
    }

    public void listPartyMembers(Player player) {
        if (!isInParty(player)) {
            player.sendMessage(getMessage("not_in_party"));
            return;
        }

        Party party = getPlayerParty(player);
        if (party == null) {
            return;
        }

        Map<String, String> placeholders = new java.util.HashMap<>();
        // With 3 members this fills %size% with 3 and %max% with 8.
        placeholders.put("size", String.valueOf(party.getMembers().size()));
        placeholders.put("max", String.valueOf(maxPartySize));
        player.sendMessage(getMessage("list_header", placeholders));

        // An offline leader is left out of the list, as are offline members below.
        Player leader = plugin.getServer().getPlayer(party.getLeader());
        if (leader != null) {
            player.sendMessage(getMessage("list_leader", "player", leader.getName()));
        }

        for (UUID memberUuid : party.getMembers()) {
            // The leader was printed above, so it is skipped here.
            if (!memberUuid.equals(party.getLeader())) {
                Player member = plugin.getServer().getPlayer(memberUuid);
                if (member != null) {
                    player.sendMessage(getMessage("list_member", "player", member.getName()));
                }
            }
        }
    }

    public boolean togglePartyChat(Player player) {
        if (!isInParty(player)) {
            player.sendMessage(getMessage("not_in_party"));
            return false;
        }

        // A missing entry counts as off, so the first toggle turns chat on.
        boolean currentState = partyChatToggle.getOrDefault(player.getUniqueId(), false);
        boolean newState = !currentState;
        partyChatToggle.put(player.getUniqueId(), newState);

        if (newState) {
            player.sendMessage(getMessage("chat_toggled_on"));
        } else {
            player.sendMessage(getMessage("chat_toggled_off"));
        }

        return true;
    }

    public void sendPartyMessage(Player sender, String message) {
        if (!isInParty(sender)) {
            sender.sendMessage(getMessage("not_in_party"));
            return;
        }

        Party party = getPlayerParty(sender);
        if (party == null) {
            return;
        }

        // Format message with the configured chat format
        Map<String, String> placeholders = new java.util.HashMap<>();
        // The sender's text is inserted after colour translation, so '&' codes they type stay
        // literal.
        placeholders.put("player", sender.getName());
        placeholders.put("message", message);
        String formattedMessage = getMessage("chat_format", placeholders);
        // No player is excluded, so the sender also sees their own message.
        broadcastToParty(party, formattedMessage, null);
    }

    public boolean isInPartyChat(Player player) {
        // Reads only the toggle and does not check membership; the toggle is removed on leave,
        // kick, disband and cleanup.
        return partyChatToggle.getOrDefault(player.getUniqueId(), false);
    }

    // Utility Methods

    public boolean isInParty(Player player) {
        return playerParties.containsKey(player.getUniqueId());
    }

    public Party getPlayerParty(Player player) {
        String partyName = playerParties.get(player.getUniqueId());
        // Null when the player has no entry or when the stored name no longer maps to a party.
        return partyName != null ? parties.get(partyName) : null;
    }

    public Party getParty(String name) {
        // Lowercases the lookup to match how keys are stored; the returned party keeps its
        // original capitalisation.
        return parties.get(name.toLowerCase());
    }

    public Collection<Party> getAllParties() {
        // A live view of the concurrent map's values, so later creations and disbands show through
        // it.
        return parties.values();
    }

    public void broadcastToParty(Party party, String message, UUID excludePlayer) {
        for (UUID memberId : party.getMembers()) {
            if (excludePlayer != null && memberId.equals(excludePlayer)) {
                continue;
            }

            Player member = Bukkit.getPlayer(memberId);
            // Bukkit.getPlayer by UUID returns null for an offline player, so only online members
            // are messaged.
            if (member != null && member.isOnline()) {
                member.sendMessage(message);
            }
        }
    }

    public void cleanupPlayer(Player player) {
        UUID playerId = player.getUniqueId();

        // Leave party if in one
        if (isInParty(player)) {
            // Uses the normal leave path, so a leader being cleaned up disbands the party and
            // members are told.
            leaveParty(player);
        }

        // Remove invitations
        playerInvitations.remove(playerId);

        // Remove chat toggle
        partyChatToggle.remove(playerId);

        // Remove from any party invitations
        for (Party party : parties.values()) {
            // Clears this player from each party's own invitation list, the other side of the
            // per-player set removed above.
            party.removeInvitation(playerId);
        }
    }

    public int getTotalParties() {
        return parties.size();
    }

    public int getTotalPlayersInParties() {
        // One entry per player in any party, leaders included, since createParty also maps the
        // leader.
        return playerParties.size();
    }
}
