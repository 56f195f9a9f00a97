// Stand-in for Minecraft 1.21.1's GuiGraphics: keeps the strings, images and tooltips drawn in one
// frame, less what the scissor area cuts away, so that the console host can print the screen.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    public record Drawn(String kind, String text, int x, int y, int width, int height) {}

    private final List<Drawn> drawn = new ArrayList<>();
    private int[] scissor;

    public List<Drawn> drawn() { return drawn; }
    /**
     * Returns void here, where the game's drawString returns the x just after the text.
     */
    public void drawString(Font font, String text, int x, int y, int color) { keep(new Drawn("text", text, x, y, font.width(text), font.lineHeight)); }
    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color) { drawString(font, text.text(), x, y, color); }
    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color); }
    /**
     * Records nothing, so fills never show in the printed screen; the game paints the rectangle.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {}
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) { keep(new Drawn("image", texture.toString(), x, y, width, height)); }
    public void renderTooltip(Font font, Component text, int x, int y) { drawn.add(new Drawn("tooltip", text.getString(), x, y, font.width(text.getString()), font.lineHeight)); }
    public void enableScissor(int x1, int y1, int x2, int y2) { scissor = new int[] {x1, y1, x2, y2}; }
    public void disableScissor() { scissor = null; }

    private void keep(Drawn d) {
        if (scissor == null || d.x() + d.width() > scissor[0] && d.x() < scissor[2] && d.y() + d.height() > scissor[1] && d.y() < scissor[3]) drawn.add(d);
    }
}
