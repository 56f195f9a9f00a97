// Stand-in for Minecraft 1.21.1's client (Minecraft): its screen, its player, its game folder, its
// textures, the integrated server it plays on, and the tasks queued for its game thread.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.MinecraftServer;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public Screen screen;
    public LocalPlayer player;
    public File gameDirectory = new File(".");
    public final Font font = new Font();
    public MinecraftServer singleplayerServer;
    /** Whether Ctrl is held, as the window's keyboard reports it. */
    public boolean controlDown;
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }
    public TextureManager getTextureManager() { return textureManager; }
    public void setScreen(Screen screen) { this.screen = screen; if (screen != null) screen.init(this, 960, 540); }
    public void execute(Runnable task) { tasks.add(task); }

    /** Runs the queued tasks on the calling thread, the game thread; false when there were none. */
    public boolean runAllTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }
}
