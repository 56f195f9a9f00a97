// Stand-in for Minecraft 1.21.1's LocalPlayer: the client's own player. A client message is printed.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class LocalPlayer extends Player {
    public LocalPlayer(Level level, GameProfile profile) { super(level, profile); }

    public void displayClientMessage(Component message, boolean actionBar) { System.out.println("[" + getGameProfile().getName() + "] client: " + message.getString()); }
}
