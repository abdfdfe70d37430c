/*
 * Runs the /kiteditor command, which moves a player to a configured editing spot, empties their
 * inventory and loads their stored personal layout for one kit, then either saves that layout or
 * discards it and sends them to the lobby. Two fields hold the per-player state: a set of who is
 * editing and a map from player to kit name. Edit adds to both and save or leave removes from
 * both, so save and leave are only accepted after an edit has started. Other code can query or
 * drop that state through the three public methods at the end.
 */
package org.prideza.azduels.commands;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.prideza.azduels.AzDuels;
import org.prideza.azduels.models.Kit;

public class KitEditorCommand implements CommandExecutor, TabCompleter{

    private final AzDuels plugin;
    /**
     * Editing players, kept in step with editingKit: every path that adds or removes here does the
     * same there.
     */
    private final Set<UUID> playersInEditor = new HashSet<>();
    private final Map<UUID, String> editingKit = new HashMap<>(); // playerId -> kit name

    public KitEditorCommand(AzDuels plugin){
        this.plugin = plugin;
    }
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)){
            sender.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (args.length == 0){
            sendUsage(player);
            return true;
        }

        // Only the first argument picks the action and extra words are ignored. Matching is
        // case-insensitive, so a kit named save or Leave is taken as the subcommand and can't be
        // opened this way.
        String subCommand = args[0].toLowerCase();

        switch (subCommand){
            case "save":
                handleSave(player);
                break;
            case "leave":
                handleLeave(player);
                break;
            // The original casing of args[0] is passed on, not the lowercased copy.
            default:
                // Assume it's /kiteditor <kitname>
                handleEditKit(player, args[0]);
                break;
        }
        return true;
    }

    /**
     * An unknown kit or an unset editor location ends here, before the player is moved or their
     * inventory touched. Calling this again while already editing replaces the tracked kit name.
     */
    private void handleEditKit(Player player, String kitName){
        //Check if kit exists
        Kit kit = plugin.getKitManager().getKit(kitName);
        if(kit == null){
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.kit-not-found").replace("{kit}", kitName));
            return;
        }

        //get kit editor location
        Location editorLocation = getKitEditorLocation();
        if (editorLocation == null){
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.location-not-set"));
            return;
        }

        //Teleport player to kit editor location
        player.teleport(editorLocation);

        //Always clear inventory, kit editor is blank canvas
        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        try{
            // The method is looked up at runtime so this class still works where the off-hand
            // doesn't exist. The cast makes invoke pass one null argument instead of treating null
            // as the whole argument array.
            java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", ItemStack.class);
            setOffHandMethod.invoke(player.getInventory(), (ItemStack) null);
        }catch (Exception ignored) {
            // setItemInOffHand not available in this version
        }

        //Load the player's personal kit into the inventory
        plugin.getPersonalKitManager().loadPersonalKit(player, kitName);

        //Track player in kit editor
        playersInEditor.add(player.getUniqueId());
        // Tracking is filled only after the kit has loaded, so an exception from loadPersonalKit
        // leaves the player untracked.
        editingKit.put(player.getUniqueId(), kitName);

        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.editing-started").replace("{kit}", kitName));
        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.editing-instructions"));
    }

    /**
     * Requires an active edit. The kit name is checked as well because the set and the map are
     * separate collections.
     */
    private void handleSave(Player player){
        if (!playersInEditor.contains(player.getUniqueId())){
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.not-editing"));
            return;
        }

        String kitName = editingKit.get(player.getUniqueId());
        if (kitName == null){
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.not-editing"));
            return;
        }

        // Everything from the save to the lobby teleport sits in one try. If savePersonalKit
        // throws, the player stays tracked with their inventory as it was and gets the save-error
        // message, so they can save again or leave.
        try{
            //Save personal kit
            plugin.getPersonalKitManager().savePersonalKit(player.getUniqueId(), kitName, player);

            //remove from kit editor
            playersInEditor.remove(player.getUniqueId());
            editingKit.remove(player.getUniqueId());

            //Clear player's inventory
            player.getInventory().clear();
            player.getInventory().setArmorContents(null);
            try{
                // Same off-hand clearing as in handleEditKit.
                java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", ItemStack.class);
                setOffHandMethod.invoke(player.getInventory(), (ItemStack) null);
            } catch (Exception ignored) {
                // setItemInOffHand not available in this version
            }
            this.teleportToLobby(player);

            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.saved").replace("{kit}", kitName));
        } catch (Exception e) {
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.save-error"));
            plugin.getLogger().warning("Failed to save personal kit for player " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Discards the edit: nothing is written, but the inventory is wiped and the player is sent to
     * the lobby just as after a save.
     */
    private void handleLeave(Player player){
        if (!playersInEditor.contains(player.getUniqueId())){
            player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.not-editing"));
            return;
        }

        String kitName = editingKit.get(player.getUniqueId());
        //Remove from kit editor without saving

        playersInEditor.remove(player.getUniqueId());
        editingKit.remove(player.getUniqueId());

        player.getInventory().clear();
        player.getInventory().setArmorContents(null);
        try{
            // Same off-hand clearing as in handleEditKit.
            java.lang.reflect.Method setOffHandMethod = player.getInventory().getClass().getMethod("setItemInOffHand", ItemStack.class);
            setOffHandMethod.invoke(player.getInventory(), (ItemStack) null);
        } catch (Exception ignored) {
            // setItemInOffHand not available in this version
        }
        this.teleportToLobby(player);


        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.left"));
    }

    /**
     * Builds the editor spot from the kiteditor section of the plugin config. Returns null when
     * the world key is absent or names a world that isn't loaded. Missing coordinates or angles
     * read as 0.0, so only the world key is required.
     */
    private Location getKitEditorLocation(){
        //Get from config
        if(!plugin.getConfig().contains("kiteditor.world")){
            return null;
        }
        String worldName = plugin.getConfig().getString("kiteditor.world");
        World world = Bukkit.getWorld(worldName);
        if (world == null){
            return null;
        }
        double x = plugin.getConfig().getDouble("kiteditor.x");
        double y = plugin.getConfig().getDouble("kiteditor.y");
        double z = plugin.getConfig().getDouble("kiteditor.z");
        float yaw = (float) plugin.getConfig().getDouble("kiteditor.yaw");
        float pitch = (float) plugin.getConfig().getDouble("kiteditor.pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    private void teleportToLobby(Player player){
        plugin.getDuelManager().teleportPlayerToLobby(player);
    }

    private void sendUsage(Player player){
        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.usage-header"));
        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.usage-edit"));
        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.usage-save"));
        player.sendMessage(plugin.getLanguageManager().getMessage("kit-editor.usage-leave"));
    }
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {

        if (!(sender instanceof Player)){
            return new ArrayList<>();
        }

        if (args.length == 1){
            List<String> completions = new ArrayList<>();
            completions.add("save");
            completions.add("leave");

            //Add kit names
            List<String> kitNames = plugin.getKitManager().getKitNames();
            completions.addAll(kitNames);

            //Filter by what player has typed
            String input = args[0].toLowerCase();
            completions.removeIf(completion -> !completion.toLowerCase().startsWith(input));

            return completions;
        }

        return new ArrayList<>();
    }

    public boolean isPlayerInEditor(UUID playerId){
        return playersInEditor.contains(playerId);
    }

    /**
     * Returns null for a player who is not editing.
     */
    public String getEditingKit(UUID playerId){
        return editingKit.get(playerId);
    }

    /**
     * Drops only the tracking entries; unlike leave, this neither clears the inventory nor moves
     * the player.
     */
    public void removePlayerFromEditor(UUID playerId){
        playersInEditor.remove(playerId);
        editingKit.remove(playerId);
    }
}
