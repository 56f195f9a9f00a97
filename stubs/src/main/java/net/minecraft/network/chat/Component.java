// Stand-in for Minecraft 1.21.1's Component (and MutableComponent): chat text with a style and the
// components appended to it.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private Component(String text) { this.text = text; }
    public static Component literal(String text) { return new Component(text); }

    /**
     * Any format is stored as the colour here, even bold or underline, which the game's
     * applyFormat sets as separate flags.
     */
    public Component withStyle(ChatFormatting format) { style = style.withColor(format); return this; }
    public Component withStyle(UnaryOperator<Style> change) { style = change.apply(style); return this; }
    public Component append(Component sibling) { siblings.add(sibling); return this; }
    public Style getStyle() { return style; }
    public List<Component> getSiblings() { return siblings; }
    public String getString() { var out = new StringBuilder(text); for (Component sibling : siblings) out.append(sibling.getString()); return out.toString(); }
}
