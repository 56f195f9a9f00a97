// Stand-in for Minecraft 1.21.1's SoundEvents: the sound the mod plays.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = new Holder<>(new SoundEvent(ResourceLocation.withDefaultNamespace("block.note_block.pling")));

    private SoundEvents() {}
}
