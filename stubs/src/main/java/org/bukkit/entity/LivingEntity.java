// Stand-in for the Bukkit API's org.bukkit.entity.LivingEntity: health, potion effects and the killer.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class LivingEntity extends Entity {
    protected double health = 20;
    private double maxHealth = 20;
    private int noDamageTicks;
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    protected Player killer;

    public LivingEntity(UUID uuid, Location location) {
        super(uuid, location);
    }

    public double getHealth() { return health; }

    public void setHealth(double health) {
        if (health < 0 || health > maxHealth) {
            throw new IllegalArgumentException("Health must be between 0 and " + maxHealth + ", but was " + health);
        }
        this.health = health;
    }

    public double getMaxHealth() { return maxHealth; }
    /**
     * Current health is left as it is, even above the new maximum; Bukkit lowers health to the new
     * maximum.
     */
    public void setMaxHealth(double maxHealth) { this.maxHealth = maxHealth; }
    public boolean isDead() { return health <= 0; }
    public Player getKiller() { return killer; }
    public int getNoDamageTicks() { return noDamageTicks; }
    public void setNoDamageTicks(int ticks) { this.noDamageTicks = ticks; }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        return new ArrayList<>(effects.values());
    }
}
