// Stand-in for the Bukkit API's org.bukkit.command.Command: a command's name, aliases, usage and permission.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    /**
     * Usage starts empty here, while Bukkit's Command(String) starts it as a slash followed by the
     * name.
     */
    private String usage = "";
    private String description = "";
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() { return name; }
    public List<String> getAliases() { return aliases; }
    public void setAliases(List<String> aliases) { this.aliases = aliases; }
    public String getUsage() { return usage; }
    public void setUsage(String usage) { this.usage = usage; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getPermission() { return permission; }
    public void setPermission(String permission) { this.permission = permission; }
}
