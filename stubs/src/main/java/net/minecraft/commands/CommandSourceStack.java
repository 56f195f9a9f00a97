// Stand-in for Minecraft 1.21.1's CommandSourceStack: who runs a command.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    private final ServerPlayer player;

    public CommandSourceStack(ServerPlayer player) { this.player = player; }
    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
    /**
     * Permission is read from the player here, so a source without a player throws; the game's
     * source keeps its own permission level.
     */
    public boolean hasPermission(int level) { return player.hasPermissions(level); }
    public void sendFailure(Component message) { player.sendSystemMessage(message.withStyle(ChatFormatting.RED)); }
}
