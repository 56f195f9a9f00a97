// Stand-in for Minecraft 1.21.1's Player (with Entity): a player's profile, dimension, position and facing.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.world.level.Level;

public abstract class Player {
    private final GameProfile profile;
    protected Level level;
    private double x, y = 64, z;

    protected Player(Level level, GameProfile profile) { this.level = level; this.profile = profile; }

    public UUID getUUID() { return profile.getId(); }
    public GameProfile getGameProfile() { return profile; }
    public Level level() { return level; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    /**
     * Facing is fixed at zero here, whatever a teleport passed, while the game's entity keeps and
     * returns its own rotation.
     */
    public float getYRot() { return 0; }
    public float getXRot() { return 0; }
    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
