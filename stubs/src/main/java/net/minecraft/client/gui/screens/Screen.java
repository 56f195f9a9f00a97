// Stand-in for Minecraft 1.21.1's Screen: its size, font and widgets. A click goes to the active
// widget under the pointer, which takes the focus; keys and typed characters go to the focused one.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    private final Component title;
    private final List<AbstractWidget> children = new ArrayList<>();
    private AbstractWidget focused;
    protected Font font;
    public int width, height;

    protected Screen(Component title) { this.title = title; }

    public Component getTitle() { return title; }
    public List<AbstractWidget> children() { return children; }
    public final void init(Minecraft minecraft, int width, int height) { font = minecraft.font; this.width = width; this.height = height; clearWidgets(); init(); }
    protected void init() {}
    protected void rebuildWidgets() { clearWidgets(); init(); }
    protected void clearWidgets() { children.clear(); focused = null; }
    protected <T extends AbstractWidget> T addRenderableWidget(T widget) { children.add(widget); return widget; }

    /**
     * Draws no widgets here, where the game's Screen renders each renderable after the background.
     */
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) { renderBackground(graphics, mouseX, mouseY, partialTick); }
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {}

    public boolean mouseClicked(double x, double y, int button) {
        for (AbstractWidget widget : List.copyOf(children)) {
            if (!widget.mouseClicked(x, y, button)) continue;
            if (children.contains(widget)) setFocused(widget);
            return true;
        }
        return false;
    }
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) { return false; }
    public boolean keyPressed(int key, int scan, int modifiers) { return focused != null && focused.keyPressed(key, scan, modifiers); }
    public boolean charTyped(char c, int modifiers) { return focused != null && focused.charTyped(c, modifiers); }
    public boolean isPauseScreen() { return true; }
    /**
     * Reads a flag the host sets, where the game asks the window whether a Ctrl key is held, or
     * Cmd on macOS.
     */
    public static boolean hasControlDown() { return Minecraft.getInstance().controlDown; }

    private void setFocused(AbstractWidget widget) {
        if (focused != null) focused.setFocused(false);
        focused = widget;
        widget.setFocused(true);
    }
}
