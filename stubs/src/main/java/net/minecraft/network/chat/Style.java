// Stand-in for Minecraft 1.21.1's Style: colour, underline, and click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Only four attributes; Minecraft's Style also keeps bold, italic, font and insertion.
 */
public record Style(ChatFormatting color, boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, false, null, null);

    public Style withColor(ChatFormatting color) { return new Style(color, underlined, clickEvent, hoverEvent); }
    public Style withUnderlined(boolean underlined) { return new Style(color, underlined, clickEvent, hoverEvent); }
    public Style withClickEvent(ClickEvent clickEvent) { return new Style(color, underlined, clickEvent, hoverEvent); }
    public Style withHoverEvent(HoverEvent hoverEvent) { return new Style(color, underlined, clickEvent, hoverEvent); }
}
