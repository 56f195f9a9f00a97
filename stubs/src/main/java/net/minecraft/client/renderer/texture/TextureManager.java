// Stand-in for Minecraft 1.21.1's TextureManager: the client's textures by location; each dynamic
// texture registered gets a new location.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, DynamicTexture> textures = new HashMap<>();
    private int count;

    public synchronized ResourceLocation register(String name, DynamicTexture texture) {
        var location = ResourceLocation.withDefaultNamespace("dynamic/" + name + "_" + ++count);
        textures.put(location, texture);
        return location;
    }
    public synchronized void release(ResourceLocation location) { textures.remove(location); }
}
