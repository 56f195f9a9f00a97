// Stand-in for Minecraft 1.21.1's ServerPlayer: a player on the server, with a permission level.
// What the game would send to the player's client (chat, sounds, a teleport) is printed to the console.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, GameProfile profile, int permissionLevel) {
        super(server.overworld(), profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermissions(int level) { return permissionLevel >= level; }
    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this); }
    public void sendSystemMessage(Component message) { System.out.println("[" + getGameProfile().getName() + "] chat: " + message.getString() + links(message)); }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { System.out.println("[" + getGameProfile().getName() + "] sound: " + sound.location()); }

    /**
     * The relative flags and both rotations are ignored here: the position is always set
     * absolutely, and facing stays at the zero Player reports. The game honours both.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<?> relative, float yRot, float xRot) {
        this.level = level;
        setPos(x, y, z);
        System.out.println("[" + getGameProfile().getName() + "] teleported to " + level.dimension().location() + " " + x + " " + y + " " + z);
        return true;
    }

    private static String links(Component message) {
        var click = message.getStyle().clickEvent();
        var out = new StringBuilder(click == null ? "" : " (click: " + click.value() + ")");
        for (Component sibling : message.getSiblings()) out.append(links(sibling));
        return out.toString();
    }
}
