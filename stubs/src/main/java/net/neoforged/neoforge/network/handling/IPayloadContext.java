// Stand-in for NeoForge 21.1's IPayloadContext: the player a payload came from or went to, and the
// game thread that handles it.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
    void enqueueWork(Runnable task);
}
