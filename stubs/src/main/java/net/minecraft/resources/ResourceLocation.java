// Stand-in for Minecraft 1.21.1's ResourceLocation: a checked namespace:path name.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    /**
     * Empty namespaces and paths are refused here, though the game accepts them. Failures throw
     * IllegalArgumentException rather than the game's ResourceLocationException.
     */
    public ResourceLocation {
        if (!namespace.matches("[a-z0-9_.-]+")) throw new IllegalArgumentException("Non [a-z0-9_.-] character in namespace of location: " + namespace + ":" + path);
        if (!path.matches("[a-z0-9/._-]+")) throw new IllegalArgumentException("Non [a-z0-9/._-] character in path of location: " + namespace + ":" + path);
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) { return new ResourceLocation(namespace, path); }
    public static ResourceLocation withDefaultNamespace(String path) { return new ResourceLocation("minecraft", path); }
    public static ResourceLocation parse(String location) {
        int colon = location.indexOf(':');
        return colon < 0 ? withDefaultNamespace(location) : new ResourceLocation(colon == 0 ? "minecraft" : location.substring(0, colon), location.substring(colon + 1));
    }
    @Override public String toString() { return namespace + ":" + path; }
}
