// Stand-in for Minecraft 1.21.1's MultiLineEditBox: a text box of several lines, with a placeholder
// and a character limit (none unless set); Enter starts a new line.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends EditBox {
    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(font, x, y, width, height, message);
        setHint(placeholder);
        setMaxLength(Integer.MAX_VALUE);
    }

    public void setCharacterLimit(int limit) { setMaxLength(limit); }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER && isFocused() && active) { setValue(getValue() + "\n"); return true; }
        return super.keyPressed(key, scan, modifiers);
    }
}
