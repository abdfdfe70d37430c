// Stand-in for the Bukkit API's org.bukkit.block.Sign: a sign block's four lines.
package org.bukkit.block;

public class Sign extends BlockState {
    private final String[] lines;

    Sign(Block block, String[] lines) {
        super(block);
        this.lines = lines.clone();
    }

    public String getLine(int index) { return lines[index]; }
    public String[] getLines() { return lines.clone(); }
    public void setLine(int index, String line) { lines[index] = line == null ? "" : line; }

    @Override
    public boolean update() {
        block.writeLines(lines);
        return true;
    }
}
