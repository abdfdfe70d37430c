// Stand-in for the Bukkit API's org.bukkit.command.ConsoleCommandSender: prints as [console].
package org.bukkit.command;

public class ConsoleCommandSender implements CommandSender {
    @Override
    public void sendMessage(String message) {
        org.bukkit.Bukkit.getServer().print("[console] " + message);
    }

    @Override
    public String getName() { return "CONSOLE"; }

    /**
     * True for any permission here, unlike Bukkit's permission-default checks.
     */
    @Override
    public boolean hasPermission(String permission) { return true; }

    @Override
    public boolean isOp() { return true; }
}
