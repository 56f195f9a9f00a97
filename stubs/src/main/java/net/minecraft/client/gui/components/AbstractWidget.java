// Stand-in for Minecraft 1.21.1's AbstractWidget: a widget's bounds, label, and whether it is
// active and focused; a left click inside an active widget is its own.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    /**
     * Bounds are fixed here; the game's widgets can be moved.
     */
    private final int x, y, width, height;
    private final Component message;
    public boolean active = true;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) { this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public Component getMessage() { return message; }
    public boolean isFocused() { return focused; }
    public void setFocused(boolean focused) { this.focused = focused; }
    public boolean isMouseOver(double mx, double my) { return mx >= x && my >= y && mx < x + width && my < y + height; }

    public boolean mouseClicked(double mx, double my, int button) {
        // No visible check and no click sound here, unlike the game's widgets.
        if (!active || button != 0 || !isMouseOver(mx, my)) return false;
        onClick(mx, my);
        return true;
    }
    protected void onClick(double mx, double my) {}
    public boolean keyPressed(int key, int scan, int modifiers) { return false; }
    public boolean charTyped(char c, int modifiers) { return false; }
}
