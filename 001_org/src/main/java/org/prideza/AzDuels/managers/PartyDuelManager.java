/*
 * Runs party-versus-party duels in two ways: a party leader challenges another party by name, or a
 * party joins a matchmaking queue tied to one arena or to no arena. A challenge is stored as a
 * pending request until the target leader accepts or denies it. Queue entries are paired by an
 * immediate match attempt on join and by a repeating timer that first drops entries whose leader
 * is offline. Both paths mark an arena occupied, register a PartyDuel and every fighter, save and
 * replace inventories, and run a countdown. Deaths turn fighters into spectators and score rounds;
 * when the match ends, spectators are released, fighters restored and sent to the lobby, and all
 * tracking is cleared.
 */
package org.prideza.AzDuels.managers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.prideza.AzDuels.AzDuels;
import org.prideza.AzDuels.models.Arena;
import org.prideza.AzDuels.models.Kit;
import org.prideza.AzDuels.models.Party;
import org.prideza.AzDuels.models.PartyDuel;
import org.prideza.AzDuels.models.PartyDuelRequest;
import org.prideza.AzDuels.models.PartyQueueEntry;
import org.prideza.AzDuels.utils.MessageUtils;

public class PartyDuelManager {
    
    private final AzDuels plugin;
    /**
     * Running duels keyed by the random UUID made when each duel starts; lookups by player scan
     * these values.
     */
    private final Map<UUID, PartyDuel> activePartyDuels;
    /**
     * At most one pending challenge per target party, keyed by the lowercased target party name,
     * so a second challenger is refused until the first request is accepted or denied.
     */
    private final Map<String, PartyDuelRequest> pendingPartyRequests;
    /**
     * Checked together with the DuelManager's own duel state before any challenge, acceptance or
     * queue join, and cleared per player when they leave spectating or the duel is cleaned up.
     */
    private final Set<UUID> playersInPartyDuel; // Track all players in party duels
    private final ArenaManager arenaManager;
    private final PartyManager partyManager;
    private final KitManager kitManager;
    
    // Party queue system
    private final Map<String, List<PartyQueueEntry>> arenaPartyQueues; // Arena-specific queues
    private final List<PartyQueueEntry> generalPartyQueue; // General party queue
    /**
     * Index of queued parties by lowercased name, pointing at the same entry object held in the
     * arena list or the general list; it must be updated whenever an entry is added to or removed
     * from those lists.
     */
    private final Map<String, PartyQueueEntry> partyQueues; // Track which parties are in queue
    
    // Store original player states for restoration
    private final Map<UUID, ItemStack[]> originalInventories;
    /**
     * Paired with originalInventories: both are filled by savePlayerState when a duel begins and
     * drained by restorePlayerState, which removes the entries, so a second restore of the same
     * player leaves their inventory as it is.
     */
    private final Map<UUID, ItemStack[]> originalArmor;
    /**
     * Only players whose kit was actually found get an entry here, and startNextRound re-applies
     * kits only for these players.
     */
    private final Map<UUID, String> appliedKits;
    /**
     * Filled for every fighter at the start of each countdown and emptied when it reaches FIGHT,
     * or on restore; read through isMovementRestricted and isPvpRestricted.
     */
    private final Set<UUID> movementRestricted;
    private final Set<UUID> pvpRestricted;
    
    // Store spectators for party duels
    private final Set<UUID> partyDuelSpectators;
    /**
     * The game mode and location a player had when eliminated, recorded once per elimination and
     * used by removePlayerFromSpectator to put them back.
     */
    private final Map<UUID, GameMode> originalSpectatorGameModes;
    private final Map<UUID, Location> originalSpectatorLocations;

    /**
     * The arena, party and kit managers are read once from the plugin here, so they must already
     * exist when this constructor runs; the matching timer also starts here, so construction
     * should happen while the plugin is enabled.
     */
    public PartyDuelManager(AzDuels plugin) {
        this.plugin = plugin;
        this.activePartyDuels = new ConcurrentHashMap<>();
        this.pendingPartyRequests = new ConcurrentHashMap<>();
        this.playersInPartyDuel = ConcurrentHashMap.newKeySet();
        this.arenaManager = plugin.getArenaManager();
        this.partyManager = plugin.getPartyManager();
        this.kitManager = plugin.getKitManager();
        
        this.arenaPartyQueues = new ConcurrentHashMap<>();
        this.generalPartyQueue = new ArrayList<>();
        this.partyQueues = new ConcurrentHashMap<>();
        this.originalInventories = new ConcurrentHashMap<>();
        this.originalArmor = new ConcurrentHashMap<>();
        this.appliedKits = new ConcurrentHashMap<>();
        this.movementRestricted = ConcurrentHashMap.newKeySet();
        this.pvpRestricted = ConcurrentHashMap.newKeySet();
        this.partyDuelSpectators = ConcurrentHashMap.newKeySet();
        this.originalSpectatorGameModes = new ConcurrentHashMap<>();
        this.originalSpectatorLocations = new ConcurrentHashMap<>();
        
        // From here on the timer runs for the life of the plugin; nothing in this class cancels
        // it.
        startPartyQueueMatchingTask();
    }

    // Party versus party challenge - simplified version
    public boolean challengeParty(Player challenger, String targetPartyName, PartyDuel.DuelType duelType) {
        // Defaults to a single round, no fixed arena (an available one is picked on acceptance)
        // and no kit (the arena's bound kit is used if it has one).
        return challengeParty(challenger, targetPartyName, duelType, 1, null, null);
    }

    // Full version with all parameters
    public boolean challengeParty(Player challenger, String targetPartyName, PartyDuel.DuelType duelType, 
                                int rounds, String arenaName, String kitName) {
        // Check if challenger is in a party
        Party challengerParty = partyManager.getPlayerParty(challenger);
        // Checks run in a fixed order and stop at the first failure, each sending one error to the
        // challenger and returning false with no state changed.
        if (challengerParty == null) {
            MessageUtils.sendError(challenger, "You must be in a party to challenge another party!");
            return false;
        }

        // Check if challenger is party leader
        if (!challengerParty.isLeader(challenger.getUniqueId())) {
            MessageUtils.sendError(challenger, "Only the party leader can challenge other parties!");
            return false;
        }

        // Get target party
        Party targetParty = partyManager.getParty(targetPartyName);
        if (targetParty == null) {
            MessageUtils.sendError(challenger, "Party '" + targetPartyName + "' not found!");
            return false;
        }

        // Check if target party is the same as challenger party
        if (challengerParty.getName().equalsIgnoreCase(targetPartyName)) {
            // Compared ignoring case against the name as typed, so the same party written in
            // different case is still refused.
            MessageUtils.sendError(challenger, "You cannot challenge your own party!");
            return false;
        }

        // Check party sizes based on duel type
        int requiredSize = duelType.getPlayersPerSide();
        // For example, a duel type needing 3 players per side rejects a party of 2 but accepts a
        // party of 5, of which only 3 will fight.
        if (challengerParty.getSize() < requiredSize) {
            MessageUtils.sendError(challenger, "Your party needs at least " + requiredSize + 
                    " members for " + duelType.getLabel() + " duels!");
            return false;
        }
        if (targetParty.getSize() < requiredSize) {
            MessageUtils.sendError(challenger, "Target party needs at least " + requiredSize + 
                    " members for " + duelType.getLabel() + " duels!");
            return false;
        }

        // Check if any party members are already in duels
        for (UUID memberId : challengerParty.getMembers()) {
            // Both this manager's own tracking and the separate one-on-one duel manager are
            // consulted, so a member busy in either kind of duel blocks the challenge.
            if (playersInPartyDuel.contains(memberId) || plugin.getDuelManager().isPlayerInDuel(memberId)) {
                Player member = plugin.getServer().getPlayer(memberId);
                String memberName = member != null ? member.getName() : "Unknown";
                MessageUtils.sendError(challenger, "Party member " + memberName + " is already in a duel!");
                return false;
            }
        }
        for (UUID memberId : targetParty.getMembers()) {
            if (playersInPartyDuel.contains(memberId) || plugin.getDuelManager().isPlayerInDuel(memberId)) {
                Player member = plugin.getServer().getPlayer(memberId);
                String memberName = member != null ? member.getName() : "Unknown";
                MessageUtils.sendError(challenger, "Target party member " + memberName + " is already in a duel!");
                return false;
            }
        }

        // Check if party already has a pending request
        if (pendingPartyRequests.containsKey(targetPartyName.toLowerCase())) {
            // Keyed by the name as typed, lowercased, matching the key used when the request is
            // stored below.
            MessageUtils.sendError(challenger, "Party '" + targetPartyName + "' already has a pending duel request!");
            return false;
        }

        // The request needs the target leader's UUID, and the leader must be online now to receive
        // it; members' presence is not checked here.
        Player targetLeader = plugin.getServer().getPlayer(targetParty.getLeader());
        if (targetLeader == null) {
            MessageUtils.sendError(challenger, "Target party leader is not online!");
            return false;
        }

        // Create party duel request
        List<UUID> challengerAllMembers = new ArrayList<>(challengerParty.getMembers());
        List<UUID> targetAllMembers = new ArrayList<>(targetParty.getMembers());

        // Only include players needed for the duel type
        List<UUID> challengerMembers = challengerAllMembers.subList(0, 
            Math.min(requiredSize, challengerParty.getSize()));
        // Takes members in list order; because the size checks above guarantee size is at least
        // requiredSize, the min always equals requiredSize, e.g. 2 of a 4-member party.
        List<UUID> targetMembers = targetAllMembers.subList(0, 
            Math.min(requiredSize, targetParty.getSize()));
        
        // The creation time and all options are frozen into the request; acceptance later reuses
        // these member lists rather than rereading the parties.
        PartyDuelRequest request = new PartyDuelRequest(
            challengerParty.getName(), 
            targetParty.getName(), 
            challenger.getUniqueId(), 
            targetLeader.getUniqueId(),
            challengerMembers, // Only required players
            targetMembers,     // Only required players
            System.currentTimeMillis(),
            rounds,
            arenaName,
            kitName,
            duelType
        );

        // Stored only after every check has passed, so a refused challenge never occupies the
        // target's pending slot.
        pendingPartyRequests.put(targetPartyName.toLowerCase(), request);
        
        String duelTypeText = duelType.getLabel();
        // Builds the summary text, e.g. rounds=3 with no arena or kit gives "3 rounds, random
        // arena, default kit".
        String roundText = rounds > 1 ? rounds + " rounds" : "1 round";
        String arenaText = arenaName != null ? arenaName : "random arena";
        String kitText = kitName != null ? kitName : "default kit";
        
        MessageUtils.sendSuccess(challenger, "Party duel challenge sent to " + targetPartyName + 
                "! (" + duelTypeText + ", " + roundText + ", " + arenaText + ", " + kitText + ")");
        
        // Build the challenge notice for the target party
        String challengeMessage = ChatColor.YELLOW + "⚔ Party Challenge! " + ChatColor.RESET +
            ChatColor.GREEN + challengerParty.getName() + 
            ChatColor.YELLOW + " challenges your party to a " +
            ChatColor.GOLD + duelTypeText + ChatColor.YELLOW + " duel! (" + 
            roundText + ", " + arenaText + ", " + kitText + ")\n" +
            ChatColor.GRAY + "Leader can use " + ChatColor.WHITE + "/partyduel accept " + challengerParty.getName() +
            ChatColor.GRAY + " to accept or " + ChatColor.WHITE + "/partyduel deny " + challengerParty.getName() +
            ChatColor.GRAY + " to decline.";
        
        // Send to all members of target party
        for (UUID memberId : targetParty.getMembers()) {
            // Offline members are skipped silently; the challenge still stands because only the
            // leader needs to act on it.
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null) {
                member.sendMessage(challengeMessage);
            }
        }
        
        return true;
    }

    /**
     * Accepts the single pending request addressed to the caller's party, rechecks that nobody
     * became busy since the challenge, and then starts the duel immediately.
     */
    public boolean acceptPartyDuel(Player player) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        if (party == null) {
            MessageUtils.sendError(player, "You must be in a party!");
            return false;
        }

        // Check if player is party leader
        if (!party.isLeader(player.getUniqueId())) {
            MessageUtils.sendError(player, "Only the party leader can accept duel challenges!");
            return false;
        }

        // Find pending request for this party
        PartyDuelRequest request = pendingPartyRequests.get(party.getName().toLowerCase());
        // Looked up by the accepting party's lowercased name, the same slot challengeParty filled
        // for this target.
        if (request == null) {
            MessageUtils.sendError(player, "Your party doesn't have any pending duel requests!");
            return false;
        }

        // Check if challenger leader is still online
        Player challengerLeader = plugin.getServer().getPlayer(request.getChallengerLeaderId());
        // An offline challenger discards the request, so the target must be challenged again
        // rather than waiting.
        if (challengerLeader == null) {
            MessageUtils.sendError(player, "The challenger is no longer online!");
            pendingPartyRequests.remove(party.getName().toLowerCase());
            return false;
        }

        // Since the challenge, members may have entered a duel and either party a queue.
        List<UUID> members = request.getChallengerMembers();
        // Combines both sides' stored members so one loop checks all fighters against both duel
        // systems.
        members.addAll(request.getTargetMembers());
        for (UUID memberId : members) {
            if (playersInPartyDuel.contains(memberId) || plugin.getDuelManager().isPlayerInDuel(memberId)) {
                Player member = plugin.getServer().getPlayer(memberId);
                String memberName = member != null ? member.getName() : "Unknown";
                MessageUtils.sendError(player, "Party member " + memberName + " is already in a duel!");
                return false;
            }
        }
        // A party that joined a queue after being challenged cannot also start this duel; the
        // request stays pending so it can be accepted after leaving the queue.
        for (String partyName : new String[] {request.getChallengerPartyName(), request.getTargetPartyName()}) {
            if (isPartyInQueue(partyName)) {
                MessageUtils.sendError(player, "Party '" + partyName + "' is in the queue!");
                return false;
            }
        }

        // Accept the challenge and start the duel
        pendingPartyRequests.remove(party.getName().toLowerCase());
        // The request leaves the pending map before the arena is chosen, so if startPartyDuel
        // finds no arena the request is gone and a new challenge is needed.
        startPartyDuel(request);
        return true;
    }

    /**
     * Removes the caller's pending request and tells the challenging leader if they are online;
     * only the target party's leader can do this.
     */
    public boolean denyPartyDuel(Player player) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(player);
        if (party == null) {
            MessageUtils.sendError(player, "You must be in a party!");
            return false;
        }

        // Check if player is party leader
        if (!party.isLeader(player.getUniqueId())) {
            MessageUtils.sendError(player, "Only the party leader can deny duel challenges!");
            return false;
        }

        // Find and remove pending request
        PartyDuelRequest request = pendingPartyRequests.remove(party.getName().toLowerCase());
        // remove returns the request in the same step it deletes it, so a missing request and a
        // successful deny are told apart by null.
        if (request == null) {
            MessageUtils.sendError(player, "Your party doesn't have any pending duel requests!");
            return false;
        }

        MessageUtils.sendError(player, "Party duel challenge denied.");
        
        // Notify challenger
        Player challengerLeader = plugin.getServer().getPlayer(request.getChallengerLeaderId());
        if (challengerLeader != null) {
            MessageUtils.sendError(challengerLeader, 
                "Your party duel challenge was denied by " + party.getName() + ".");
        }
        
        return true;
    }

    /**
     * Validates the leader and party, builds one queue entry holding only the players needed,
     * files it in the arena list or the general list plus the name index, notifies members, and
     * tries to match at once.
     */
    public boolean joinPartyQueue(Player leader, PartyDuel.DuelType duelType, String arenaName, double money) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(leader);
        if (party == null) {
            MessageUtils.sendError(leader, "You must be in a party to join party queue!");
            return false;
        }

        // Check if player is party leader
        if (!party.isLeader(leader.getUniqueId())) {
            MessageUtils.sendError(leader, "Only the party leader can join party queue!");
            return false;
        }

        // Check if party is already in queue
        if (isPartyInQueue(party.getName())) {
            // Uses the name index, so a party already queued for any arena or for the general
            // queue cannot join a second time.
            MessageUtils.sendError(leader, "Your party is already in queue!");
            return false;
        }

        // Check party size based on duel type
        int requiredSize = duelType.getPlayersPerSide();
        // Only the size is checked here; extra members beyond the required count are left out of
        // the entry below.
        if (party.getSize() < requiredSize) {
            MessageUtils.sendError(leader, "Your party needs at least " + requiredSize + 
                    " members for " + duelType.getLabel() + " duels!");
            return false;
        }

        // Check if any party members are already in duels
        for (UUID memberId : party.getMembers()) {
            if (playersInPartyDuel.contains(memberId) || plugin.getDuelManager().isPlayerInDuel(memberId)) {
                Player member = plugin.getServer().getPlayer(memberId);
                String memberName = member != null ? member.getName() : "Unknown";
                MessageUtils.sendError(leader, "Party member " + memberName + " is already in a duel!");
                return false;
            }
        }

        // Check if specified arena exists and is available (if provided)
        if (arenaName != null) {
            // The arena must exist and be ready now, but may be occupied; matching only starts a
            // duel once startPartyQueueDuel finds it free.
            Arena arena = arenaManager.getArena(arenaName);
            if (arena == null) {
                MessageUtils.sendError(leader, "Arena '" + arenaName + "' not found!");
                return false;
            }
            if (!arena.isReady()) {
                MessageUtils.sendError(leader, "Arena '" + arenaName + "' is not ready!");
                return false;
            }
        }

        // Only include players needed for the duel type
        List<UUID> allMembers = new ArrayList<>(party.getMembers());
        // Same selection as in challengeParty: the first requiredSize members in list order.
        List<UUID> queueMembers = allMembers.subList(0, Math.min(requiredSize, party.getSize()));

        // Create party queue entry
        PartyQueueEntry entry = new PartyQueueEntry(
            party.getName(), 
            leader.getUniqueId(), 
            queueMembers, // Only required players
            arenaName, // Arena-specific or null for general queue
            null, // kitName - let arena handle it
            money,
            System.currentTimeMillis(),
            duelType
        );

        // Add to appropriate queue
        if (arenaName != null) {
            // Arena-specific queue
            arenaPartyQueues.computeIfAbsent(arenaName, k -> new ArrayList<>()).add(entry);
        } else {
            // General queue
            generalPartyQueue.add(entry);
        }
        
        // Added to the index only after the entry is in its list, keeping both views in step.
        partyQueues.put(party.getName().toLowerCase(), entry);

        // Notify all party members
        String queueMessage = ChatColor.GREEN + "Party joined " + duelType.getLabel() + " queue" +
            (arenaName != null ? " for arena '" + arenaName + "'" : "") +
            (money > 0 ? " with $" + money + " wager" : "") + "!";
        
        // Every online member, not just those picked to fight, gets the message and the queue
        // scoreboard.
        for (UUID memberId : party.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null) {
                member.sendMessage(queueMessage);
                plugin.getScoreboardManager().setQueueScoreboard(member);
            }
        }

        // Try immediate matching
        if (arenaName != null) {
            // Matching runs right away so two compatible parties pair without waiting for the next
            // timer tick.
            tryMatchPartyQueue(arenaName);
        } else {
            tryMatchGeneralPartyQueue();
        }
        
        return true;
    }

    /**
     * Removes the party's entry from the name index and from whichever list holds it, then returns
     * all online members to the party scoreboard.
     */
    public boolean leavePartyQueue(Player leader) {
        // Check if player is in a party
        Party party = partyManager.getPlayerParty(leader);
        if (party == null) {
            MessageUtils.sendError(leader, "You must be in a party!");
            return false;
        }

        // Check if player is party leader
        if (!party.isLeader(leader.getUniqueId())) {
            MessageUtils.sendError(leader, "Only the party leader can leave party queue!");
            return false;
        }

        // Find and remove party from queue
        PartyQueueEntry entry = partyQueues.remove(party.getName().toLowerCase());
        // The index entry tells which list to remove from: a non-null arena name means the arena
        // list, otherwise the general list.
        if (entry == null) {
            MessageUtils.sendError(leader, "Your party is not in queue!");
            return false;
        }

        // Remove from appropriate queue
        if (entry.getArenaName() != null) {
            // The arena's list may be missing if it was never created; in that case only the index
            // entry is dropped.
            List<PartyQueueEntry> arenaQueue = arenaPartyQueues.get(entry.getArenaName());
            if (arenaQueue != null) {
                arenaQueue.remove(entry);
            }
        } else {
            generalPartyQueue.remove(entry);
        }

        // Notify all party members
        for (UUID memberId : party.getMembers()) {
            Player member = plugin.getServer().getPlayer(memberId);
            if (member != null) {
                MessageUtils.sendSuccess(member, "Party left the queue.");
                plugin.getScoreboardManager().setPartyScoreboard(member);
            }
        }
        
        return true;
    }

    /**
     * Pairs at most one couple from the given arena's queue per call, scanning from the front so
     * the earliest compatible pair wins; the rest wait for later calls.
     */
    private void tryMatchPartyQueue(String arenaName) {
        List<PartyQueueEntry> queue = arenaPartyQueues.get(arenaName);
        // Fewer than two entries cannot form a pair, so lists that are missing, empty or single
        // return at once.
        if (queue == null || queue.size() < 2) {
            return;
        }

        // Find matching parties
        for (int i = 0; i < queue.size(); i++) {
            // For each earlier entry every later one is tried, e.g. with entries A, B, C where
            // only A and C are compatible, the pair A, C is chosen and B stays.
            PartyQueueEntry entry1 = queue.get(i);
            
            for (int j = i + 1; j < queue.size(); j++) {
                PartyQueueEntry entry2 = queue.get(j);
                
                // Compatibility is decided by the entries themselves; both leave the list and the
                // index before the duel starts so neither can be matched twice.
                if (entry1.isCompatibleWith(entry2)) {
                    // Found match! Start duel
                    queue.remove(entry2);
                    queue.remove(entry1);
                    partyQueues.remove(entry1.getPartyName().toLowerCase());
                    partyQueues.remove(entry2.getPartyName().toLowerCase());
                    
                    startPartyQueueDuel(entry1, entry2, arenaName);
                    return; // Exit after starting one duel
                }
            }
        }
    }

    /**
     * Like tryMatchPartyQueue but for entries with no arena; here an arena is picked only after a
     * pair is found.
     */
    private void tryMatchGeneralPartyQueue() {
        if (generalPartyQueue.size() < 2) {
            return;
        }

        // Find matching parties in general queue
        for (int i = 0; i < generalPartyQueue.size(); i++) {
            PartyQueueEntry entry1 = generalPartyQueue.get(i);
            
            for (int j = i + 1; j < generalPartyQueue.size(); j++) {
                PartyQueueEntry entry2 = generalPartyQueue.get(j);
                
                if (entry1.isCompatibleWith(entry2)) {
                    // Found match! Find available arena
                    generalPartyQueue.remove(entry2);
                    generalPartyQueue.remove(entry1);
                    partyQueues.remove(entry1.getPartyName().toLowerCase());
                    partyQueues.remove(entry2.getPartyName().toLowerCase());
                    
                    // With no free arena the pair is put back at the end of the list and the
                    // index, so on the next tick they are tried again, possibly after other
                    // entries.
                    Arena arena = arenaManager.getAvailableArena();
                    if (arena != null) {
                        startPartyQueueDuel(entry1, entry2, arena.getName());
                    } else {
                        // No arena available, requeue both parties
                        generalPartyQueue.add(entry1);
                        generalPartyQueue.add(entry2);
                        partyQueues.put(entry1.getPartyName().toLowerCase(), entry1);
                        partyQueues.put(entry2.getPartyName().toLowerCase(), entry2);
                    }
                    return; // Exit after starting one duel
                }
            }
        }
    }

    /**
     * Every two seconds the timer prunes, then tries every arena queue and the general queue once
     * each, so at most one duel per queue starts per tick.
     */
    private void startPartyQueueMatchingTask() {
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Clean up offline parties first
            cleanupOfflineParties();
            
            // Try to match arena-specific queues
            for (String arenaName : new HashSet<>(arenaPartyQueues.keySet())) {
                // The key set is copied first so the loop does not iterate the live map while
                // matching runs.
                tryMatchPartyQueue(arenaName);
            }
            
            // Try to match general queue
            tryMatchGeneralPartyQueue();
        }, 40L, 40L); // Check every 2 seconds
    }

    /**
     * Drops any queued entry whose leader is no longer online, from both the list and the name
     * index; members other than the leader are not checked.
     */
    private void cleanupOfflineParties() {
        // Clean up arena queues
        for (List<PartyQueueEntry> queue : arenaPartyQueues.values()) {
            // The index removal happens inside the predicate so each dropped entry is removed from
            // both places in one pass.
            queue.removeIf(entry -> {
                Player leader = plugin.getServer().getPlayer(entry.getPartyLeaderId());
                if (leader == null || !leader.isOnline()) {
                    partyQueues.remove(entry.getPartyName().toLowerCase());
                    return true;
                }
                return false;
            });
        }
        
        // Clean up general queue
        generalPartyQueue.removeIf(entry -> {
            Player leader = plugin.getServer().getPlayer(entry.getPartyLeaderId());
            if (leader == null || !leader.isOnline()) {
                partyQueues.remove(entry.getPartyName().toLowerCase());
                return true;
            }
            return false;
        });
    }

    // Utility methods
    public boolean isPartyInQueue(String partyName) {
        // Case-insensitive because every index key is stored lowercased.
        return partyQueues.containsKey(partyName.toLowerCase());
    }

    public boolean isPlayerInPartyDuel(UUID playerId) {
        // True only while the player is in the tracking set, which spectators leave when they exit
        // with removePlayerFromSpectator.
        return playersInPartyDuel.contains(playerId);
    }

    public boolean isInPartyDuel(Player player) {
        return isPlayerInPartyDuel(player.getUniqueId());
    }

    /**
     * Records or clears one player's ready flag on their party's queue entry and tells the rest of
     * the party; it does nothing but send an error if the party is not queued.
     */
    public void setPlayerReady(String partyName, Player player, boolean ready) {
        PartyQueueEntry entry = partyQueues.get(partyName.toLowerCase());
        if (entry == null) {
            MessageUtils.sendSimpleError(player, "Your party is not in the queue!");
            return;
        }

        // When readying, the whole online party is told once the entry reports every member ready;
        // un-readying only notifies the others.
        if (ready) {
            entry.addReadyMember(player.getUniqueId());
            MessageUtils.sendSimpleSuccess(player, "You are now ready!");
            
            // Notify party members
            Party party = partyManager.getParty(partyName);
            if (party != null) {
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(player.getUniqueId())) {
                        Player member = plugin.getServer().getPlayer(memberId);
                        if (member != null) {
                            MessageUtils.sendSimpleNeutral(member, player.getName() + " is ready!");
                        }
                    }
                }
                
                // Check if all party members are ready
                if (entry.isReady()) {
                    for (UUID memberId : party.getMembers()) {
                        Player member = plugin.getServer().getPlayer(memberId);
                        if (member != null) {
                            MessageUtils.sendSimpleSuccess(member, "All party members are ready! Looking for opponents...");
                        }
                    }
                }
            }
        } else {
            entry.removeReadyMember(player.getUniqueId());
            MessageUtils.sendSimpleNeutral(player, "You are no longer ready.");
            
            // Notify party members
            Party party = partyManager.getParty(partyName);
            if (party != null) {
                for (UUID memberId : party.getMembers()) {
                    if (!memberId.equals(player.getUniqueId())) {
                        Player member = plugin.getServer().getPlayer(memberId);
                        if (member != null) {
                            MessageUtils.sendSimpleNeutral(member, player.getName() + " is no longer ready.");
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over running duels returning the first one listing the player, or null when none
     * does.
     */
    public PartyDuel getPartyDuelByPlayer(UUID playerId) {
        for (PartyDuel duel : activePartyDuels.values()) {
            if (duel.hasPlayer(playerId)) {
                return duel;
            }
        }
        return null;
    }

    public int getActivePartyDuelsCount() {
        return activePartyDuels.size();
    }

    /**
     * Returns null when the party is not queued; the name is matched ignoring case.
     */
    public PartyQueueEntry getPartyQueueEntry(String partyName) {
        return partyQueues.get(partyName.toLowerCase());
    }

    /**
     * Starts a duel from an accepted request: picks or validates the arena, reports failure to
     * both leaders if none fits, otherwise occupies it and builds, registers and prepares the
     * duel.
     */
    private void startPartyDuel(PartyDuelRequest request) {
        // Find available arena
        Arena arena;
        if (request.getArenaName() != null) {
            arena = arenaManager.getArena(request.getArenaName());
            // A named arena must exist, be ready and be free; any miss fails the duel rather than
            // falling back to another arena.
            if (arena == null || !arena.isReady() || arena.isOccupied()) {
                notifyPartyDuelFailed(request, "Arena '" + request.getArenaName() + "' is not available!");
                return;
            }
        } else {
            arena = arenaManager.getAvailableArena();
            // An available arena is still checked for occupancy before use.
            if (arena == null || arena.isOccupied()) {
                notifyPartyDuelFailed(request, "No available arenas for the duel!");
                return;
            }
        }

        // Marked occupied before anything else so the occupancy checks in both start paths keep a
        // second duel out of this arena.
        arena.setOccupied(true);

        // Create party duel
        UUID duelId = UUID.randomUUID();
        PartyDuel duel = new PartyDuel(
            duelId,
            request.getChallengerPartyName(),
            request.getTargetPartyName(),
            request.getChallengerMembers(),
            request.getTargetMembers(),
            System.currentTimeMillis(),
            request.getRounds(),
            request.getDuelType() // Pass the duel type
        );
        // Direct challenges carry no wager, unlike queue duels, which sum both entries' amounts.
        duel.setBetAmount(0); // No bet for direct challenges
        duel.setArena(arena.getName());
        duel.setKit(request.getKitName());

        // Track players in duel
        for (UUID playerId : request.getChallengerMembers()) {
            // Fighters are tracked before teleporting so any check made during preparation already
            // sees them as busy.
            playersInPartyDuel.add(playerId);
        }
        for (UUID playerId : request.getTargetMembers()) {
            playersInPartyDuel.add(playerId);
        }

        // Must be registered before preparing players: preparePlayerForDuel finds the duel through
        // getPartyDuelByPlayer to look up the arena's bound kit.
        activePartyDuels.put(duelId, duel);

        // Start countdown and prepare duel
        preparePartyDuelPlayers(duel, arena);
        // Players are placed and kitted first, then frozen by the countdown; the restriction sets
        // are filled only at this point.
        startPartyDuelCountdown(duel);
    }

    /**
     * Starts a duel for two matched queue entries in the named arena; if the arena cannot be used,
     * both entries go back into queue storage unchanged.
     */
    private void startPartyQueueDuel(PartyQueueEntry entry1, PartyQueueEntry entry2, String arenaName) {
        Arena arena = arenaManager.getArena(arenaName);
        // On an unavailable or occupied arena both entries return to the tail of their queue and
        // to partyQueues, so the parties stay queued and the timer retries them.
        if (arena == null || !arena.isReady() || arena.isOccupied()) {
            // Put parties back in queue
            if (entry1.getArenaName() != null) {
                arenaPartyQueues.computeIfAbsent(entry1.getArenaName(), k -> new ArrayList<>()).add(entry1);
                arenaPartyQueues.computeIfAbsent(entry2.getArenaName(), k -> new ArrayList<>()).add(entry2);
            } else {
                generalPartyQueue.add(entry1);
                generalPartyQueue.add(entry2);
            }
            partyQueues.put(entry1.getPartyName().toLowerCase(), entry1);
            partyQueues.put(entry2.getPartyName().toLowerCase(), entry2);
            return;
        }

        arena.setOccupied(true);

        // Create party duel
        UUID duelId = UUID.randomUUID();
        // Both parties' wagers are pooled, e.g. 50 and 75 give a bet of 125; the total is only
        // logged when a winner is decided.
        double totalBet = entry1.getMoney() + entry2.getMoney();
        
        // No round count is passed here, unlike the challenge path, so the duel's own default
        // applies.
        PartyDuel duel = new PartyDuel(
            duelId,
            entry1.getPartyName(),
            entry2.getPartyName(),
            entry1.getPartyMembers(),
            entry2.getPartyMembers(),
            System.currentTimeMillis(),
            entry1.getDuelType()
        );
        duel.setBetAmount(totalBet);
        duel.setArena(arena.getName());
        // Queue entries are created with a null kit name in joinPartyQueue, so these duels rely on
        // the arena's bound kit in preparePlayerForDuel.
        duel.setKit(entry1.getKitName());

        // Track players in duel
        for (UUID playerId : entry1.getPartyMembers()) {
            playersInPartyDuel.add(playerId);
        }
        for (UUID playerId : entry2.getPartyMembers()) {
            playersInPartyDuel.add(playerId);
        }

        activePartyDuels.put(duelId, duel);

        // Start countdown and prepare duel
        preparePartyDuelPlayers(duel, arena);
        startPartyDuelCountdown(duel);
    }

    /**
     * Sends party 1 to the arena's first spawn and party 2 to the second; each online fighter is
     * saved, teleported, kitted and given the duel scoreboard, while offline ones are skipped
     * entirely.
     */
    private void preparePartyDuelPlayers(PartyDuel duel, Arena arena) {
        Location spawn1 = arena.getSpawn1();
        Location spawn2 = arena.getSpawn2();

        // Teleport party 1 members
        List<UUID> party1Members = duel.getParty1Members();
        for (int i = 0; i < party1Members.size(); i++) {
            Player player = plugin.getServer().getPlayer(party1Members.get(i));
            if (player != null) {
                // The saved state must be taken before preparePlayerForDuel clears the inventory,
                // or the original items would be lost.
                savePlayerState(player);
                player.teleport(spawn1);
                // duel.getKit() is reread for each player; when it starts null, the first player's
                // preparation sets the arena's bound kit on the duel, so later players receive it
                // directly.
                preparePlayerForDuel(player, duel.getKit());
                plugin.getScoreboardManager().setDuelScoreboard(player);
                
                player.sendMessage(ChatColor.GREEN + "⚔ Party Duel Started! ⚔");
                player.sendMessage(ChatColor.YELLOW + duel.getParty1Name() + " vs " + duel.getParty2Name());
                player.sendMessage(ChatColor.GRAY + "Arena: " + ChatColor.WHITE + duel.getArenaName());
                if (duel.getKit() != null) {
                    player.sendMessage(ChatColor.GRAY + "Kit: " + ChatColor.WHITE + duel.getKit());
                }
            }
        }

        // Teleport party 2 members
        List<UUID> party2Members = duel.getParty2Members();
        for (int i = 0; i < party2Members.size(); i++) {
            Player player = plugin.getServer().getPlayer(party2Members.get(i));
            if (player != null) {
                savePlayerState(player);
                player.teleport(spawn2);
                preparePlayerForDuel(player, duel.getKit());
                plugin.getScoreboardManager().setDuelScoreboard(player);
                
                player.sendMessage(ChatColor.GREEN + "⚔ Party Duel Started! ⚔");
                player.sendMessage(ChatColor.YELLOW + duel.getParty1Name() + " vs " + duel.getParty2Name());
                player.sendMessage(ChatColor.GRAY + "Arena: " + ChatColor.WHITE + duel.getArenaName());
                if (duel.getKit() != null) {
                    player.sendMessage(ChatColor.GRAY + "Kit: " + ChatColor.WHITE + duel.getKit());
                }
            }
        }
    }

    /**
     * Freezes every fighter, then schedules messages one second apart at 20 ticks per second: 5 at
     * 1 s, down to 1 at 5 s, and FIGHT at 6 s, when the freeze is lifted.
     */
    private void startPartyDuelCountdown(PartyDuel duel) {
        // Set restrictions for all duel participants
        for (UUID playerId : duel.getAllPlayers()) {
            // Both sets are filled for all listed players, including any who are offline or
            // spectating.
            movementRestricted.add(playerId);
            pvpRestricted.add(playerId);
        }

        // One message per second, starting after one second
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // The scheduled tasks keep a reference to the duel object, so they still run if the
            // duel ends mid-countdown.
            sendCountdownMessage(duel, "5", ChatColor.RED);
        }, 20L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendCountdownMessage(duel, "4", ChatColor.RED);
        }, 40L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendCountdownMessage(duel, "3", ChatColor.YELLOW);
        }, 60L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendCountdownMessage(duel, "2", ChatColor.YELLOW);
        }, 80L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendCountdownMessage(duel, "1", ChatColor.GREEN);
        }, 100L);

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            sendCountdownMessage(duel, "FIGHT!", ChatColor.GREEN);
            // Remove restrictions
            for (UUID playerId : duel.getAllPlayers()) {
                // Lifting happens inside the last task, so the freeze lasts the full six seconds
                // of the countdown.
                movementRestricted.remove(playerId);
                pvpRestricted.remove(playerId);
            }
        }, 120L);
    }

    /**
     * Sends the step both as chat and as a title to every online player the duel lists.
     */
    private void sendCountdownMessage(PartyDuel duel, String message, ChatColor color) {
        // The empty string forces string concatenation so the two colour codes are joined as text,
        // giving colour, bold, then the message.
        String formattedMessage = color + "" + ChatColor.BOLD + message;
        for (UUID playerId : duel.getAllPlayers()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                player.sendMessage(formattedMessage);
                // The title appears with no fade-in, stays 20 ticks (one second, matching the step
                // spacing) and fades out over 10 ticks.
                player.sendTitle(formattedMessage, "", 0, 20, 10);
            }
        }
    }

    /**
     * Keeps the inventory and armor arrays per player until restorePlayerState removes them; a
     * second call before restore overwrites the saved state.
     */
    private void savePlayerState(Player player) {
        // clone() gives each map its own array, separate from the one read off the inventory.
        originalInventories.put(player.getUniqueId(), player.getInventory().getContents().clone());
        originalArmor.put(player.getUniqueId(), player.getInventory().getArmorContents().clone());
    }

    /**
     * Empties the inventory, picks a kit (the given name, else the arena's bound kit), applies it
     * if the kit exists, and resets game mode, health, food and effects.
     */
    private void preparePlayerForDuel(Player player, String kitName) {
        // Clear inventory
        player.getInventory().clear();
        // Armor is cleared separately because clear() above is not relied on for the armor slots.
        player.getInventory().setArmorContents(null);
        
        // Use provided kit name or get from arena binding
        String finalKitName = kitName;
        if (finalKitName == null) {
            // Only works once the duel is in activePartyDuels, which both start paths ensure
            // before preparing players.
            PartyDuel duel = getPartyDuelByPlayer(player.getUniqueId());
            if (duel != null && duel.getArenaName() != null) {
                Arena arena = arenaManager.getArena(duel.getArenaName());
                if (arena != null && arena.getBoundKit() != null) {
                    finalKitName = arena.getBoundKit();
                    // Writing the kit back onto the duel lets the remaining players and the start
                    // messages use the same kit.
                    duel.setKit(finalKitName);
                }
            }
        }
        
        // Apply kit if specified
        if (finalKitName != null) {
            Kit kit = kitManager.getKit(finalKitName);
            if (kit != null) {
                kitManager.applyKit(player, kit.getName());
                // Recorded only when the kit exists, so a kit name that no longer resolves leaves
                // the player with an empty inventory and no entry for later rounds.
                appliedKits.put(player.getUniqueId(), finalKitName);
            }
        }
        
        // Set game mode and health
        player.setGameMode(GameMode.SURVIVAL);
        // Health and food are set to 20, the default maximum for a player.
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(20f);
        
        // Remove potion effects
        player.getActivePotionEffects().forEach(effect -> 
            player.removePotionEffect(effect.getType()));
    }

    /**
     * Tells whichever leaders are online why a duel could not start; requests have already left
     * the pending map, so nothing else needs undoing.
     */
    private void notifyPartyDuelFailed(PartyDuelRequest request, String reason) {
        Player challengerLeader = plugin.getServer().getPlayer(request.getChallengerLeaderId());
        if (challengerLeader != null) {
            MessageUtils.sendError(challengerLeader, "Party duel failed: " + reason);
        }
        
        Player targetLeader = plugin.getServer().getPlayer(request.getTargetLeaderId());
        if (targetLeader != null) {
            MessageUtils.sendError(targetLeader, "Party duel failed: " + reason);
        }
    }

    /**
     * True from the start of each countdown until FIGHT or restore.
     */
    public boolean isMovementRestricted(UUID playerId) {
        return movementRestricted.contains(playerId);
    }

    public boolean isPvpRestricted(UUID playerId) {
        return pvpRestricted.contains(playerId);
    }

    /**
     * Records a kill only if the killer is in this same duel, always records the death, moves the
     * player to spectating, then checks whether the round is decided.
     */
    public void handlePlayerDeath(Player player, Player killer) {
        PartyDuel duel = getPartyDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }

        // Update kills and deaths
        if (killer != null && duel.hasPlayer(killer.getUniqueId())) {
            // Kills by outsiders or by non-players (null killer) are not credited.
            duel.addKill(killer.getUniqueId());
        }
        duel.addDeath(player.getUniqueId());

        // Make dead player spectator
        makePlayerSpectator(player, duel);

        // Check if round is over
        checkPartyDuelEnd(duel);
    }

    public void handlePlayerQuit(Player player) {
        PartyDuel duel = getPartyDuelByPlayer(player.getUniqueId());
        if (duel == null) {
            return;
        }
        
        // If it's a spectator quitting, remove them from spectator mode
        if (isPlayerSpectator(player.getUniqueId())) {
            // A spectator quitting only leaves spectating; the duel continues for the rest.
            removePlayerFromSpectator(player);
            return;
        }
        
        // If it's an active player quitting, end the duel
        endPartyDuel(duel, "Player " + player.getName() + " left the game");
    }

    /**
     * Records the eliminated player's game mode and location once, switches them to spectator mode
     * and marks them as a spectator; they stay in the duel's player list and tracking set.
     */
    private void makePlayerSpectator(Player player, PartyDuel duel) {
        if (player == null || duel == null) return;
        
        UUID playerId = player.getUniqueId();
        
        // Store original state
        if (!originalSpectatorGameModes.containsKey(playerId)) {
            // The check keeps the first recorded state, so a repeated call before restore does not
            // replace the stored mode with spectator mode.
            originalSpectatorGameModes.put(playerId, player.getGameMode());
            originalSpectatorLocations.put(playerId, player.getLocation());
        }
        
        // Set spectator mode
        player.setGameMode(GameMode.SPECTATOR);
        // Spectator status is a global set; which duel a spectator belongs to is found later
        // through getPartyDuelByPlayer.
        partyDuelSpectators.add(playerId);
        
        // Update scoreboard
        plugin.getScoreboardManager().setSpectatingScoreboard(player);
        
        MessageUtils.sendNeutral(player, "You have been eliminated! You are now spectating the duel.");
        MessageUtils.sendNeutral(player, "Use /leavefight to exit the arena.");
        
        plugin.getLogger().info(player.getName() + " is now spectating party duel: " + duel.getDuelId());
    }

    /**
     * Restores the stored game mode (survival if none) and location (the lobby if none), clears
     * spectator and tracking status, restores the saved inventory and shows the lobby scoreboard.
     */
    public void removePlayerFromSpectator(Player player) {
        if (player == null) return;
        
        UUID playerId = player.getUniqueId();
        
        // Restore original game mode
        GameMode originalMode = originalSpectatorGameModes.remove(playerId);
        // remove both reads and deletes the stored mode, so the state is used once.
        if (originalMode != null) {
            player.setGameMode(originalMode);
        } else {
            player.setGameMode(GameMode.SURVIVAL); // Default fallback
        }
        
        // Restore original location or teleport to lobby
        Location originalLocation = originalSpectatorLocations.remove(playerId);
        // The stored location is where the player stood when eliminated; only when it is missing
        // is the lobby used.
        if (originalLocation != null) {
            player.teleport(originalLocation);
        } else {
            // Fallback to lobby if original location is lost
            Location lobbySpawn = plugin.getLobbyManager().getLobbyLocation();
            if (lobbySpawn != null) {
                player.teleport(lobbySpawn);
            }
        }
        
        // Remove from spectator set
        partyDuelSpectators.remove(playerId);
        
        // Remove from party duel tracking
        playersInPartyDuel.remove(playerId);
        
        // Restore inventory and other state
        restorePlayerState(player);
        
        // Update scoreboard to lobby
        plugin.getScoreboardManager().setLobbyScoreboard(player);
        
        MessageUtils.sendSuccess(player, "You have left the party duel.");
    }

    /**
     * Membership in the global spectator set, not tied to a particular duel.
     */
    public boolean isPlayerSpectator(UUID playerId) {
        return partyDuelSpectators.contains(playerId);
    }

    /**
     * Must run while the duel is still in activePartyDuels, since spectators are matched to it
     * through getPartyDuelByPlayer; endPartyDuel therefore calls it first.
     */
    private void removeAllSpectatorsFromDuel(PartyDuel duel) {
        List<UUID> spectatorsToRemove = new ArrayList<>();
        
        // Find all spectators for this specific duel
        for (UUID spectatorId : partyDuelSpectators) {
            // Spectators are collected first and removed in a second loop so the set is not
            // changed while it is being iterated.
            PartyDuel spectatorDuel = getPartyDuelByPlayer(spectatorId);
            if (spectatorDuel != null && spectatorDuel.getDuelId().equals(duel.getDuelId())) {
                spectatorsToRemove.add(spectatorId);
            }
        }
        
        // Remove each spectator
        for (UUID spectatorId : spectatorsToRemove) {
            Player spectator = plugin.getServer().getPlayer(spectatorId);
            // Online spectators go through the full exit; offline ones only have their stored data
            // dropped, since they cannot be teleported.
            if (spectator != null && spectator.isOnline()) {
                removePlayerFromSpectator(spectator);
            } else {
                // Clean up data for offline players
                partyDuelSpectators.remove(spectatorId);
                // Their saved inventory is not touched here and stays stored.
                originalSpectatorGameModes.remove(spectatorId);
                originalSpectatorLocations.remove(spectatorId);
                playersInPartyDuel.remove(spectatorId);
            }
        }
    }

    /**
     * A side counts as alive while any member is online and marked alive by the duel; offline
     * members count as dead, so the last online fighter leaving also decides a round.
     */
    private void checkPartyDuelEnd(PartyDuel duel) {
        boolean challengerAlive = false;
        boolean targetAlive = false;

        // Check if any party 1 members are alive
        for (UUID playerId : duel.getParty1Members()) {
            Player player = plugin.getServer().getPlayer(playerId);
            // The loop stops at the first alive member because one is enough.
            if (player != null && player.isOnline() && duel.isPlayerAlive(playerId)) {
                challengerAlive = true;
                break;
            }
        }

        // Check if any party 2 members are alive
        for (UUID playerId : duel.getParty2Members()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null && player.isOnline() && duel.isPlayerAlive(playerId)) {
                targetAlive = true;
                break;
            }
        }

        // If one party is eliminated, end round
        if (!challengerAlive || !targetAlive) {
            // When neither side has anyone alive, challengerAlive is false, so party 2 gets the
            // round and is named winner.
            String winner = challengerAlive ? duel.getParty1Name() : duel.getParty2Name();
            
            if (challengerAlive) {
                duel.addScoreToParty1();
            } else {
                duel.addScoreToParty2();
            }

            // Check if match is complete
            if (duel.isMatchComplete()) {
                // Ending uses the scores just updated, so the winner here matches the one computed
                // in endPartyDuel.
                endPartyDuel(duel, winner + " wins the match!");
            } else {
                startNextRound(duel);
            }
        }
    }

    /**
     * Called only from checkPartyDuelEnd after a round's score has been added; it ends by starting
     * a fresh six-second countdown.
     */
    private void startNextRound(PartyDuel duel) {
        // Eliminated players stay in the duel: they stop spectating, and then everyone is alive
        // again, healed, set to survival, re-kitted and sent back to the spawns.
        duel.nextRound();
        // Reset players for next round
        for (UUID playerId : duel.getAllPlayers()) {
            Player player = plugin.getServer().getPlayer(playerId);
            // Stored spectator state is discarded rather than restored, so the next elimination
            // records new values.
            originalSpectatorGameModes.remove(playerId);
            originalSpectatorLocations.remove(playerId);
            // remove returns true only for players who were spectating, so only they get the duel
            // scoreboard back.
            if (partyDuelSpectators.remove(playerId) && player != null) {
                plugin.getScoreboardManager().setDuelScoreboard(player);
            }
            if (player != null) {
                // Reset health and inventory
                player.setHealth(20.0);
                player.setFoodLevel(20);
                player.setSaturation(20f);
                player.setGameMode(GameMode.SURVIVAL);
                
                // Restore kit if applicable
                String kitName = appliedKits.get(playerId);
                // The inventory is replaced only for players with a recorded kit; others keep
                // whatever they are carrying.
                if (kitName != null) {
                    Kit kit = kitManager.getKit(kitName);
                    if (kit != null) {
                        player.getInventory().clear();
                        player.getInventory().setArmorContents(null);
                        kitManager.applyKit(player, kit.getName());
                    }
                }
            }
        }

        // Teleport to arena spawns
        Arena arena = arenaManager.getArena(duel.getArenaName());
        // If the arena can no longer be found, players stay where they are but the round still
        // starts.
        if (arena != null) {
            Location spawn1 = arena.getSpawn1();
            Location spawn2 = arena.getSpawn2();
            
            // Teleport party 1 members
            List<UUID> party1Members = duel.getParty1Members();
            for (UUID memberId : party1Members) {
                Player player = plugin.getServer().getPlayer(memberId);
                if (player != null) {
                    player.teleport(spawn1);
                }
            }
            
            // Teleport party 2 members  
            List<UUID> party2Members = duel.getParty2Members();
            for (UUID memberId : party2Members) {
                Player player = plugin.getServer().getPlayer(memberId);
                if (player != null) {
                    player.teleport(spawn2);
                }
            }
        }

        // Send score update
        String scoreMessage = ChatColor.YELLOW + "Round " + (duel.getParty1Score() + duel.getParty2Score() + 1) + 
                            " - Score: " + duel.getParty1Name() + " " + duel.getParty1Score() + 
                            ":" + duel.getParty2Score() + " " + duel.getParty2Name();
        
        // The round number is the scores plus one, e.g. 2:1 gives Round 4.
        for (UUID playerId : duel.getAllPlayers()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                player.sendMessage(scoreMessage);
            }
        }

        // Start countdown for next round
        startPartyDuelCountdown(duel);
    }

    /**
     * Releases spectators, picks the winner by score, messages and restores every online fighter
     * to the lobby, logs any wager, frees the arena, then removes the duel and its tracking.
     */
    private void endPartyDuel(PartyDuel duel, String reason) {
        // Runs first because spectator matching needs the duel still registered.
        removeAllSpectatorsFromDuel(duel);
        String winnerParty = null;
        String loserParty = null;
        
        // A tie, including 0:0 when a player quits early, leaves both names null, so no winner
        // line is shown and no wager is handled.
        if (duel.getParty1Score() > duel.getParty2Score()) {
            winnerParty = duel.getParty1Name();
            loserParty = duel.getParty2Name();
        } else if (duel.getParty2Score() > duel.getParty1Score()) {
            winnerParty = duel.getParty2Name();
            loserParty = duel.getParty1Name();
        }

        String endMessage = ChatColor.GREEN + "⚔ Party Duel Ended! ⚔\n" +
            ChatColor.YELLOW + reason + "\n" +
            ChatColor.GRAY + "Final Score: " + 
            duel.getParty1Name() + " " + duel.getParty1Score() + ":" + duel.getParty2Score() + " " + duel.getParty2Name();
        
        if (winnerParty != null) {
            endMessage += "\n" + ChatColor.GOLD + "Winner: " + winnerParty + "!";
        }

        // Send messages and restore players
        for (UUID playerId : duel.getAllPlayers()) {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                player.sendMessage(endMessage);
                // For players already restored as spectators the saved inventory is gone, so only
                // health, food and effects are reset again.
                restorePlayerState(player);
                
                // Teleport back to lobby
                Location lobby = plugin.getLobbyManager().getLobbyLocation();
                if (lobby != null) {
                    player.teleport(lobby);
                } else {
                    // Without a lobby location the world spawn of the player's current world is
                    // used.
                    player.teleport(player.getWorld().getSpawnLocation());
                }
                
                // Update scoreboard
                Party party = partyManager.getPlayerParty(player);
                if (party != null) {
                    plugin.getScoreboardManager().setPartyScoreboard(player);
                } else {
                    plugin.getScoreboardManager().setLobbyScoreboard(player);
                }
            }
        }

        // Handle betting if applicable
        if (duel.getBetAmount() > 0 && winnerParty != null) {
            // Requires both a positive bet and a winner.
            distributeBetWinnings(duel, winnerParty);
        }

        // Free up arena
        Arena arena = arenaManager.getArena(duel.getArenaName());
        // The arena is freed even if no player was online.
        if (arena != null) {
            arena.setOccupied(false);
        }

        // Clean up
        cleanupPartyDuel(duel);
    }

    /**
     * Puts back the saved inventory and armor if any, resets health, food and effects, and drops
     * the player's kit and restriction entries; game mode and location are left as they are.
     */
    private void restorePlayerState(Player player) {
        UUID playerId = player.getUniqueId();
        
        // Restore inventory
        ItemStack[] originalInventory = originalInventories.remove(playerId);
        // A missing saved inventory leaves the current contents, such as the kit, in place.
        if (originalInventory != null) {
            player.getInventory().setContents(originalInventory);
        }
        
        ItemStack[] originalArmorContents = originalArmor.remove(playerId);
        if (originalArmorContents != null) {
            player.getInventory().setArmorContents(originalArmorContents);
        }
        
        // Reset health and food
        player.setHealth(20.0);
        player.setFoodLevel(20);
        player.setSaturation(20f);
        
        // Remove potion effects
        player.getActivePotionEffects().forEach(effect -> 
            player.removePotionEffect(effect.getType()));
        
        // Clean up tracking
        appliedKits.remove(playerId);
        // Clearing these here unfreezes a player even if the countdown's final task has not run
        // yet.
        movementRestricted.remove(playerId);
        pvpRestricted.remove(playerId);
    }

    private void distributeBetWinnings(PartyDuel duel, String winnerParty) {
        // Only logs the payout; no economy transfer is made
        plugin.getLogger().info("Distributing " + duel.getBetAmount() + " to winning party: " + winnerParty);
    }

    /**
     * Last step of endPartyDuel; after it getPartyDuelByPlayer no longer finds this duel for any
     * of its players.
     */
    private void cleanupPartyDuel(PartyDuel duel) {
        // Remove from active duels
        activePartyDuels.remove(duel.getDuelId());
        
        // Remove all players from tracking
        for (UUID playerId : duel.getAllPlayers()) {
            playersInPartyDuel.remove(playerId);
        }
    }

    /**
     * Ends the duel whose id string is given; UUID.fromString throws IllegalArgumentException for
     * a string that is not a UUID, and an unknown id does nothing.
     */
    public void forceEndPartyDuel(String duelId) {
        PartyDuel duel = activePartyDuels.get(UUID.fromString(duelId));
        if (duel != null) {
            endPartyDuel(duel, "Duel force-ended by administrator");
        }
    }

    public void forceEndAllPartyDuels() {
        // The values are copied first because endPartyDuel removes each duel from the map being
        // looped over.
        for (PartyDuel duel : new ArrayList<>(activePartyDuels.values())) {
            endPartyDuel(duel, "All duels force-ended by administrator");
        }
    }
}
