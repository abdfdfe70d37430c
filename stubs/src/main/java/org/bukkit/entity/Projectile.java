// Stand-in for the Bukkit API's org.bukkit.entity.Projectile: an arrow with the one who shot it.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;

    public Projectile(ProjectileSource shooter, org.bukkit.Location location) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() { return shooter; }
}
