// Stand-in for Minecraft 1.21.1's HoverEvent: what hovering over a piece of chat shows.
package net.minecraft.network.chat;

public record HoverEvent(Action action, Component value) {
    public enum Action { SHOW_TEXT }
}
