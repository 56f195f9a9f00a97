// Stand-in for Minecraft 1.21.1's EditBox: a one-line text box with a hint. It holds at most its
// maximum length (32 unless set), and takes typed characters and Backspace while focused and active.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public void setHint(Component hint) { this.hint = hint; }
    public Component getHint() { return hint; }
    public String getValue() { return value; }
    public void setValue(String text) { value = text.length() > maxLength ? text.substring(0, maxLength) : text; }
    public void setMaxLength(int length) { maxLength = length; setValue(value); }

    @Override public boolean charTyped(char c, int modifiers) {
        if (!active || !isFocused()) return false;
        if (c >= ' ' && c != 127 && c != '§' && value.length() < maxLength) value += c;
        return true;
    }
    @Override public boolean keyPressed(int key, int scan, int modifiers) {
        if (!active || !isFocused() || key != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }
}
