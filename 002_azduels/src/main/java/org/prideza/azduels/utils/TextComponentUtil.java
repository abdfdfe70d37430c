/*
 * Sends a duel request to a player as chat lines with clickable accept and deny buttons, and sends
 * action-bar text, using whichever chat API the running server exposes. sendRichDuelRequest reads
 * text from the config, fills in placeholders and translates '&' colour codes. It then tries a
 * cascade of button senders in turn: BungeeCord components built by reflection, console tellraw
 * with the modern JSON hover form, tellraw with the legacy form, one clickable line per button,
 * and finally a plain line that names the commands. BungeeCord and Adventure classes are only
 * looked up by name at runtime, so this class loads on servers that lack either. The sending
 * helpers turn reflective failures into a false result instead of throwing. The only shared state
 * is the two constant JSON templates.
 */
package org.prideza.azduels.utils;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.prideza.azduels.AzDuels;

public class TextComponentUtil {

    /**
     * Takes four %s slots in order: visible text, colour name, run_command value and hover text.
     * Here the hover value is a bare string.
     */
    private static final String JSON_TEMPLATE_LEGACY = "{\"text\":\"%s\",\"color\":\"%s\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"%s\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"%s\"}}";

    /**
     * Uses the same slot order as the legacy template, but the hover value is wrapped in a
     * {"text": ...} object, so callers switch forms just by choosing which template to format.
     */
    private static final String JSON_TEMPLATE_MODERN = "{\"text\":\"%s\",\"color\":\"%s\",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"%s\"},\"hoverEvent\":{\"action\":\"show_text\",\"value\":{\"text\":\"%s\"}}}";

    public static void sendRichDuelRequest(AzDuels plugin, Player target, Player sender, String kit) {
        // The "duel-request.rich-format" key wins when it is set. Otherwise
        // "duel-request-format.enabled" is read, and false is used when neither key exists.
        boolean useRichFormat = plugin.getConfig().getBoolean("duel-request.rich-format", 
                plugin.getConfig().getBoolean("duel-request-format.enabled", false));
        
        if (!useRichFormat) {
            // With rich format off, the target gets only the single language message with the
            // sender's name filled in, and no buttons are sent.
            target.sendMessage(plugin.getLanguageManager().getMessage("duel.request-received",
                    "player", sender.getName()));
            return;
        }
        
        String title = plugin.getConfig().getString("duel-request-format.title", "&6⚔ &eDUEL REQUEST &6⚔");
        String playerLine = plugin.getConfig().getString("duel-request-format.player-line", "&fPlayer: &e{playername}");
        String kitLine = plugin.getConfig().getString("duel-request-format.kit-line", "&fKit: &e{kitname}");
        String separator = plugin.getConfig().getString("duel-request-format.separator", "");
        String buttonSeparator = plugin.getConfig().getString("duel-request-format.button-separator", "");
        
        String acceptButtonText = plugin.getConfig().getString("duel-request-format.accept-button.text", "&a&l[ACCEPT]");
        String acceptButtonHover = plugin.getConfig().getString("duel-request-format.accept-button.hover", "&aClick to accept this duel request");
        String acceptButtonCommand = plugin.getConfig().getString("duel-request-format.accept-button.command", "/duel accept {playername}");
        
        String denyButtonText = plugin.getConfig().getString("duel-request-format.deny-button.text", "&c&l[DENY]");
        String denyButtonHover = plugin.getConfig().getString("duel-request-format.deny-button.hover", "&cClick to deny this duel request");
        String denyButtonCommand = plugin.getConfig().getString("duel-request-format.deny-button.command", "/duel decline {playername}");
        
        // {playername} is replaced in the player line, both commands and both hovers. {kitname} is
        // replaced in the kit line and both hovers only.
        playerLine = playerLine.replace("{playername}", sender.getName());
        // A null or blank kit is shown as "default". The two hover lines below repeat the same
        // rule.
        kitLine = kitLine.replace("{kitname}", kit != null && !kit.trim().isEmpty() ? kit : "default");
        
        acceptButtonCommand = acceptButtonCommand.replace("{playername}", sender.getName());
        acceptButtonHover = acceptButtonHover.replace("{playername}", sender.getName()).replace("{kitname}", kit != null && !kit.trim().isEmpty() ? kit : "default");
        denyButtonHover = denyButtonHover.replace("{playername}", sender.getName()).replace("{kitname}", kit != null && !kit.trim().isEmpty() ? kit : "default");
        denyButtonCommand = denyButtonCommand.replace("{playername}", sender.getName());
        
        // A leading slash is added so the clicked text runs as a command. For example, "duel
        // accept <name>" becomes "/duel accept <name>", while "/duel accept <name>" is left as it
        // is.
        if (acceptButtonCommand != null && !acceptButtonCommand.startsWith("/")) {
            acceptButtonCommand = "/" + acceptButtonCommand;
        }
        if (denyButtonCommand != null && !denyButtonCommand.startsWith("/")) {
            denyButtonCommand = "/" + denyButtonCommand;
        }
        
        // Colour translation runs after placeholder substitution, so '&' codes inside a player or
        // kit name are translated too.
        title = ChatColor.translateAlternateColorCodes('&', title);
        playerLine = ChatColor.translateAlternateColorCodes('&', playerLine);
        kitLine = ChatColor.translateAlternateColorCodes('&', kitLine);
        separator = ChatColor.translateAlternateColorCodes('&', separator);
        buttonSeparator = ChatColor.translateAlternateColorCodes('&', buttonSeparator);
        acceptButtonText = ChatColor.translateAlternateColorCodes('&', acceptButtonText);
        acceptButtonHover = ChatColor.translateAlternateColorCodes('&', acceptButtonHover);
        denyButtonText = ChatColor.translateAlternateColorCodes('&', denyButtonText);
        denyButtonHover = ChatColor.translateAlternateColorCodes('&', denyButtonHover);

        // The header goes out as separate chat messages before the buttons: title, separator only
        // when it is non-empty, player line, then kit line.
        target.sendMessage(title);
        if (!separator.isEmpty()) {
            target.sendMessage(separator);
        }
        target.sendMessage(playerLine);
        target.sendMessage(kitLine);
        
        // Each later fallback runs only while this flag is false, so the first method that reports
        // success is the one whose buttons the player sees.
        boolean buttonsSuccess = false;
        
        // Any exception is swallowed so that the next fallback gets its chance. The helper already
        // returns false when the component API is missing.
        try {
            buttonsSuccess = sendSpigotClickableButtons(target, buttonSeparator, 
                acceptButtonText, acceptButtonHover, acceptButtonCommand,
                denyButtonText, denyButtonHover, denyButtonCommand);
        } catch (Exception e) {
        }
        
        if (!buttonsSuccess) {
            try {
                // The modern hover form (true) is tried first. dispatchCommand's boolean result
                // decides whether the legacy attempt below runs.
                String jsonArray = createClickableButtonsJson(buttonSeparator, 
                    acceptButtonText, acceptButtonHover, acceptButtonCommand,
                    denyButtonText, denyButtonHover, denyButtonCommand, true);
                // tellraw runs as the console with the target's name as selector, so the target
                // player needs no permission for it.
                String tellrawCommand = String.format("tellraw %s %s", 
                    target.getName(), jsonArray);
                buttonsSuccess = plugin.getServer().dispatchCommand(
                    plugin.getServer().getConsoleSender(), 
                    tellrawCommand
                );
            } catch (Exception e) {
            }
        }
        
        if (!buttonsSuccess) {
            try {
                // Same tellraw path with the legacy hover form (false), reached when the modern
                // JSON dispatch threw or returned false.
                String jsonArray = createClickableButtonsJson(buttonSeparator, 
                    acceptButtonText, acceptButtonHover, acceptButtonCommand,
                    denyButtonText, denyButtonHover, denyButtonCommand, false);
                String tellrawCommand = String.format("tellraw %s %s", 
                    target.getName(), jsonArray);
                buttonsSuccess = plugin.getServer().dispatchCommand(
                    plugin.getServer().getConsoleSender(), 
                    tellrawCommand
                );
            } catch (Exception e) {
            }
        }
        
        if (!buttonsSuccess) {
            // Each button is sent as its own clickable chat line, with the separator prepended to
            // the accept line only. The request counts as sent if either line went out.
            boolean acceptOk = sendSpigotClickableMessage(target, (buttonSeparator != null && !buttonSeparator.isEmpty() ? buttonSeparator + " " : "") + acceptButtonText, 
                acceptButtonHover, acceptButtonCommand);
            boolean denyOk = sendSpigotClickableMessage(target, denyButtonText, 
                denyButtonHover, denyButtonCommand);
            buttonsSuccess = acceptOk || denyOk;
        }
        
        if (!buttonsSuccess) {
            // Last resort: one unclickable line showing both button labels, followed by the two
            // commands so the player can type them.
            String plain = (buttonSeparator.isEmpty() ? "" : buttonSeparator + " ")
                    + acceptButtonText + " " + denyButtonText
                    + " §7(Type: " + acceptButtonCommand + " | " + denyButtonCommand + ")";
            target.sendMessage(plain);
        }
    }

    /**
     * Tries the BungeeCord action-bar call first, using text translated from '&' codes. On any
     * exception it tries Adventure's Player.sendActionBar. Returns false for a null or offline
     * player, or when both paths fail.
     */
    public static boolean sendActionBar(AzDuels plugin, Player target, String message) {
        if (target == null || !target.isOnline()) return false;
        
        try {
            String formatted = ChatColor.translateAlternateColorCodes('&', message);
            
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> chatMessageTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
            
            // fromLegacyText splits the §-coded string into a BaseComponent[] array. The result is
            // held as Object[] because the type is not known at compile time.
            Object[] components = (Object[]) textComponentClass.getMethod("fromLegacyText", String.class)
                    .invoke(null, formatted);
            
            Object actionBarType = chatMessageTypeClass.getDeclaredField("ACTION_BAR").get(null);
            Object spigotPlayer = target.getClass().getMethod("spigot").invoke(target);
            // getMethod needs the exact parameter types. An empty array of the loaded component
            // class gives the BaseComponent[] class without a compile-time reference.
            Method sendMessageMethod = spigotPlayer.getClass().getMethod("sendMessage",
                    chatMessageTypeClass, 
                    java.lang.reflect.Array.newInstance(baseComponentClass, 0).getClass());
            
            sendMessageMethod.invoke(spigotPlayer, actionBarType, components);
            return true;
        } catch (Exception e1) {
            try {
                Class<?> componentClass = Class.forName("net.kyori.adventure.text.Component");
                Class<?> legacySerializerClass = Class.forName("net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer");
                
                // The Adventure path deserializes the untranslated message with the ampersand
                // serializer, so '&' codes are read there directly instead of being pre-translated
                // to §.
                Object legacyAmpersand = legacySerializerClass.getMethod("legacyAmpersand").invoke(null);
                Object component = legacySerializerClass.getMethod("deserialize", String.class)
                        .invoke(legacyAmpersand, message);
                
                // sendActionBar(Component) is looked up on the player's runtime class. It exists
                // only where Adventure is built into the server.
                target.getClass().getMethod("sendActionBar", componentClass).invoke(target, component);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }
    }

    /**
     * Same as the first branch of sendActionBar, but with no Adventure fallback: any reflective
     * failure returns false.
     */
    public static boolean sendActionBarSpigotOnly(Player target, String message) {
        if (target == null || !target.isOnline()) return false;
        
        String formatted = ChatColor.translateAlternateColorCodes('&', message);
        
        try {
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> chatMessageTypeClass = Class.forName("net.md_5.bungee.api.ChatMessageType");
            
            Object[] components = (Object[]) textComponentClass.getMethod("fromLegacyText", String.class)
                    .invoke(null, formatted);
            
            Object actionBarType = chatMessageTypeClass.getDeclaredField("ACTION_BAR").get(null);
            Object spigotPlayer = target.getClass().getMethod("spigot").invoke(target);
            Method sendMessageMethod = spigotPlayer.getClass().getMethod("sendMessage",
                    chatMessageTypeClass, 
                    java.lang.reflect.Array.newInstance(baseComponentClass, 0).getClass());
            
            sendMessageMethod.invoke(spigotPlayer, actionBarType, components);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds components from legacy text and attaches the same run-command click event, and the
     * same hover when one can be built, to every component. This makes the whole visible text
     * clickable. Returns false on any failure in the required steps.
     */
    private static boolean sendSpigotClickableMessage(Player target, String text, String hover, String command) {
        try {
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> clickEventClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> hoverEventClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent");
            
            Object[] components = (Object[]) textComponentClass.getMethod("fromLegacyText", String.class)
                    .invoke(null, text);
            
            Object clickAction = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action").getDeclaredField("RUN_COMMAND").get(null);
            Object clickEvent = clickEventClass.getConstructor(clickAction.getClass(), String.class)
                    .newInstance(clickAction, command);
            
            // Hover is optional. The BaseComponent[] constructor is tried first, then the
            // single-BaseComponent constructor. If both fail, hoverEvent stays null and the
            // message is sent without a hover.
            Object hoverEvent = null;
            try {
                Object hoverAction = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action").getDeclaredField("SHOW_TEXT").get(null);
                // The hover text becomes a single component built from the raw string rather than
                // being split by fromLegacyText.
                Object hoverTextComponent = textComponentClass.getConstructor(String.class)
                        .newInstance(hover);
                Object[] hoverComponents = (Object[]) java.lang.reflect.Array.newInstance(baseComponentClass, 1);
                hoverComponents[0] = hoverTextComponent;
                hoverEvent = hoverEventClass.getConstructor(hoverAction.getClass(), hoverComponents.getClass())
                        .newInstance(hoverAction, hoverComponents);
            } catch (Exception e) {
                try {
                    Object hoverAction = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action").getDeclaredField("SHOW_TEXT").get(null);
                    Object hoverTextComponent = textComponentClass.getConstructor(String.class)
                            .newInstance(hover);
                    hoverEvent = hoverEventClass.getConstructor(hoverAction.getClass(), baseComponentClass)
                            .newInstance(hoverAction, hoverTextComponent);
                } catch (Exception e2) {
                }
            }
            
            for (Object comp : components) {
                textComponentClass.getMethod("setClickEvent", clickEventClass).invoke(comp, clickEvent);
                if (hoverEvent != null) {
                    textComponentClass.getMethod("setHoverEvent", hoverEventClass).invoke(comp, hoverEvent);
                }
            }
            
            Object spigotPlayer = target.getClass().getMethod("spigot").invoke(target);
            Method sendMessageMethod = spigotPlayer.getClass().getMethod("sendMessage",
                    java.lang.reflect.Array.newInstance(baseComponentClass, 0).getClass());
            
            // The array is wrapped in Object[] so that reflection passes it as the single
            // BaseComponent[] argument instead of spreading its elements as separate arguments.
            sendMessageMethod.invoke(spigotPlayer, new Object[]{components});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds one chat line of exactly four components: prefix (possibly empty), accept button, a
     * space and deny button. Each button gets its own click and hover events. Returns true once
     * the line is sent, and false if any reflective step throws.
     */
    public static boolean sendSpigotClickableButtons(Player target, String prefix,
            String acceptText, String acceptHover, String acceptCommand,
            String denyText, String denyHover, String denyCommand) {
        try {
            Class<?> baseComponentClass = Class.forName("net.md_5.bungee.api.chat.BaseComponent");
            Class<?> textComponentClass = Class.forName("net.md_5.bungee.api.chat.TextComponent");
            Class<?> clickEventClass = Class.forName("net.md_5.bungee.api.chat.ClickEvent");
            Class<?> hoverEventClass = Class.forName("net.md_5.bungee.api.chat.HoverEvent");
            
            Object runAction = Class.forName("net.md_5.bungee.api.chat.ClickEvent$Action").getDeclaredField("RUN_COMMAND").get(null);
            Object showAction = Class.forName("net.md_5.bungee.api.chat.HoverEvent$Action").getDeclaredField("SHOW_TEXT").get(null);
            
            // The prefix gets a trailing space. An empty component stands in when there is no
            // prefix, so the array below always has four filled slots.
            Object prefixComp = (prefix != null && !prefix.isEmpty()) 
                    ? textComponentClass.getConstructor(String.class).newInstance(prefix + " ")
                    : textComponentClass.getConstructor(String.class).newInstance("");
            
            // Button labels use the TextComponent(String) constructor, so their § codes stay
            // inside the text instead of being split into styled parts.
            Object acceptComp = textComponentClass.getConstructor(String.class).newInstance(acceptText);
            Object spaceComp = textComponentClass.getConstructor(String.class).newInstance(" ");
            Object denyComp = textComponentClass.getConstructor(String.class).newInstance(denyText);
            
            Object acceptClick = clickEventClass.getConstructor(runAction.getClass(), String.class)
                    .newInstance(runAction, acceptCommand);
            Object denyClick = clickEventClass.getConstructor(runAction.getClass(), String.class)
                    .newInstance(runAction, denyCommand);
            
            Object[] acceptHoverComponents = (Object[]) java.lang.reflect.Array.newInstance(baseComponentClass, 1);
            acceptHoverComponents[0] = textComponentClass.getConstructor(String.class).newInstance(acceptHover);
            
            Object[] denyHoverComponents = (Object[]) java.lang.reflect.Array.newInstance(baseComponentClass, 1);
            denyHoverComponents[0] = textComponentClass.getConstructor(String.class).newInstance(denyHover);
            
            Object acceptHoverEvent;
            Object denyHoverEvent;
            // If either array-form constructor throws, both hovers are rebuilt with the
            // single-component constructor, so both buttons end up with the same hover form.
            try {
                acceptHoverEvent = hoverEventClass.getConstructor(showAction.getClass(), acceptHoverComponents.getClass())
                        .newInstance(showAction, acceptHoverComponents);
                denyHoverEvent = hoverEventClass.getConstructor(showAction.getClass(), denyHoverComponents.getClass())
                        .newInstance(showAction, denyHoverComponents);
            } catch (Exception e) {
                Object acceptHoverText = textComponentClass.getConstructor(String.class).newInstance(acceptHover);
                Object denyHoverText = textComponentClass.getConstructor(String.class).newInstance(denyHover);
                acceptHoverEvent = hoverEventClass.getConstructor(showAction.getClass(), baseComponentClass)
                        .newInstance(showAction, acceptHoverText);
                denyHoverEvent = hoverEventClass.getConstructor(showAction.getClass(), baseComponentClass)
                        .newInstance(showAction, denyHoverText);
            }
            
            textComponentClass.getMethod("setClickEvent", clickEventClass).invoke(acceptComp, acceptClick);
            textComponentClass.getMethod("setHoverEvent", hoverEventClass).invoke(acceptComp, acceptHoverEvent);
            
            textComponentClass.getMethod("setClickEvent", clickEventClass).invoke(denyComp, denyClick);
            textComponentClass.getMethod("setHoverEvent", hoverEventClass).invoke(denyComp, denyHoverEvent);
            
            Object spigotPlayer = target.getClass().getMethod("spigot").invoke(target);
            Method sendMessageMethod = spigotPlayer.getClass().getMethod("sendMessage",
                    java.lang.reflect.Array.newInstance(baseComponentClass, 0).getClass());
            
            // Order matters: prefix, accept, space, deny is the left-to-right order the player
            // sees.
            Object[] components = (Object[]) java.lang.reflect.Array.newInstance(baseComponentClass, 4);
            components[0] = prefixComp;
            components[1] = acceptComp;
            components[2] = spaceComp;
            components[3] = denyComp;
            
            sendMessageMethod.invoke(spigotPlayer, new Object[]{components});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Produces one JSON text object for tellraw. Colour codes are stripped from the text and
     * hover, and a single JSON colour name is chosen from the codes found. The checks run in a
     * fixed order and the last match wins. For example, "§a§l[ACCEPT]" gives green, but text
     * holding both §c and §e ends as yellow because the YELLOW check comes after RED. Yellow is
     * the default, and formats such as bold are dropped.
     */
    private static String createClickableText(String text, String hover, String command, boolean useModernFormat) {
        String cleanText = ChatColor.stripColor(text);
        String cleanHover = ChatColor.stripColor(hover);
        
        String color = "yellow";
        if (text.contains(ChatColor.GREEN.toString())) color = "green";
        if (text.contains(ChatColor.RED.toString())) color = "red";
        if (text.contains(ChatColor.BLUE.toString())) color = "blue";
        if (text.contains(ChatColor.YELLOW.toString())) color = "yellow";
        if (text.contains(ChatColor.AQUA.toString())) color = "aqua";
        if (text.contains(ChatColor.GOLD.toString())) color = "gold";
        if (text.contains(ChatColor.WHITE.toString())) color = "white";
        if (text.contains(ChatColor.GRAY.toString())) color = "gray";
        if (text.contains(ChatColor.DARK_GREEN.toString())) color = "dark_green";
        if (text.contains(ChatColor.DARK_RED.toString())) color = "dark_red";
        if (text.contains(ChatColor.DARK_BLUE.toString())) color = "dark_blue";
        if (text.contains(ChatColor.DARK_AQUA.toString())) color = "dark_aqua";
        if (text.contains(ChatColor.DARK_GRAY.toString())) color = "dark_gray";
        if (text.contains(ChatColor.LIGHT_PURPLE.toString())) color = "light_purple";
        if (text.contains(ChatColor.DARK_PURPLE.toString())) color = "dark_purple";
        
        String template = useModernFormat ? JSON_TEMPLATE_MODERN : JSON_TEMPLATE_LEGACY;
        // The arguments follow the template's slot order. The colour is not escaped because it is
        // always one of the fixed names above.
        return String.format(template, 
            escapeJson(cleanText), color, escapeJson(command), escapeJson(cleanHover));
    }
    
    /**
     * Builds the JSON array that tellraw takes: an optional gray prefix, the accept object, a
     * white space object and the deny object. The prefix and space objects reuse the same template
     * with empty command and hover slots.
     */
    public static String createClickableButtonsJson(String prefix, String acceptText, String acceptHover, String acceptCommand,
                                                    String denyText, String denyHover, String denyCommand, boolean useModernFormat) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        
        if (prefix != null && !prefix.isEmpty()) {
            // The prefix is '&'-translated and then stripped, so any colour codes in it are
            // removed and it always shows gray.
            String prefixJson = useModernFormat 
                ? String.format(JSON_TEMPLATE_MODERN, 
                    escapeJson(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', prefix + " "))),
                    "gray", "", escapeJson(""))
                : String.format(JSON_TEMPLATE_LEGACY, 
                    escapeJson(ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', prefix + " "))),
                    "gray", "", escapeJson(""));
            sb.append(prefixJson);
            sb.append(",");
        }
        
        sb.append(createClickableText(acceptText, acceptHover, acceptCommand, useModernFormat));
        // Commas go only between elements, and none after the deny object, so the array stays
        // well-formed JSON.
        sb.append(",");
        
        String spaceText = ChatColor.stripColor(" ");
        String spaceJson = useModernFormat 
            ? String.format(JSON_TEMPLATE_MODERN, 
                escapeJson(spaceText),
                "white", "", escapeJson(""))
            : String.format(JSON_TEMPLATE_LEGACY, 
                escapeJson(spaceText),
                "white", "", escapeJson(""));
        sb.append(spaceJson);
        sb.append(",");
        
        sb.append(createClickableText(denyText, denyHover, denyCommand, useModernFormat));
        
        sb.append("]");
        return sb.toString();
    }

    /**
     * The backslash is replaced first, so the backslashes added for quotes and control characters
     * are not doubled again. For example, a"b becomes a\"b. Only these five characters are
     * escaped.
     */
    private static String escapeJson(String text) {
        return text.replace("\\", "\\\\")
                   .replace("\"", "\\\"")
                   .replace("\n", "\\n")
                   .replace("\r", "\\r")
                   .replace("\t", "\\t");
    }
}
