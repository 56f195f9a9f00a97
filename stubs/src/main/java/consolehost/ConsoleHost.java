// The console host: the stand-in for the game, Minecraft 1.21.1 with NeoForge 21.1, playing its part
// for the mod. It loads the mod as NeoForge does, runs its server on a world folder, carries its
// packets and shows its screen. Each line of standard input is one act (see README.md); after each,
// the open screen is rendered once and printed.
package consolehost;

import com.mojang.authlib.GameProfile;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.lwjgl.glfw.GLFW;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ConsoleHost {
    /** NeoForge constructs each mod once in a game, however many servers it runs after. */
    private static Object mod;
    private final Minecraft mc = Minecraft.getInstance();
    private final MinecraftServer server;
    private int mouseX, mouseY;

    public ConsoleHost(Path world) throws Exception {
        if (mod == null) mod = loadMod();
        server = new MinecraftServer(world);
        mc.singleplayerServer = server;
        // Takes the world's own parent as the game folder, where a single-player world sits inside
        // the game folder's saves folder.
        mc.gameDirectory = world.toAbsolutePath().getParent().toFile();
        mc.player = null;
        mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
    }

    public static void main(String[] args) throws Exception {
        var host = new ConsoleHost(Path.of(args.length > 0 ? args[0] : "run/world"));
        var in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equals("stop"); ) if (!line.isBlank()) host.act(line.strip());
        host.stop();
        System.exit(0);
    }

    /** Finds the class marked @Mod with the mod id of META-INF/neoforge.mods.toml, and constructs it with a mod bus. */
    private static Object loadMod() throws Exception {
        var toml = ConsoleHost.class.getResource("/META-INF/neoforge.mods.toml");
        if (toml == null) throw new IllegalStateException("No META-INF/neoforge.mods.toml: no mod to load");
        String modId;
        try (var in = toml.openStream()) {
            var match = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), UTF_8));
            modId = match.find() ? match.group(1) : "";
        }
        URI uri = toml.toURI();
        if (uri.getScheme().equals("jar")) FileSystems.newFileSystem(uri, Map.of());
        Path root = Path.of(uri).getParent().getParent();
        List<Path> classes;
        try (var files = Files.walk(root)) { classes = files.filter(p -> p.toString().endsWith(".class") && !p.toString().contains("-")).toList(); }
        for (Path file : classes) {
            String name = root.relativize(file).toString().replace(".class", "").replace(root.getFileSystem().getSeparator(), ".");
            Class<?> type = Class.forName(name, false, ConsoleHost.class.getClassLoader());
            Mod annotation = type.getAnnotation(Mod.class);
            if (annotation == null || !annotation.value().equals(modId)) continue;
            IEventBus modBus = BusBuilder.builder().build();
            Constructor<?> constructor = type.getConstructors()[0];
            // Fills only IEventBus parameters and passes null for any other, where NeoForge also
            // supplies the mod container and the Dist.
            Object instance = constructor.newInstance(Arrays.stream(constructor.getParameterTypes()).map(p -> p == IEventBus.class ? modBus : null).toArray());
            modBus.post(new RegisterPayloadHandlersEvent());
            return instance;
        }
        throw new IllegalStateException("No @Mod class for mod id " + modId);
    }

    /**
     * Posts only ServerStoppingEvent, where a stopping game server also saves its worlds and then
     * posts ServerStoppedEvent.
     */
    public void stop() { NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }

    /** Does one act, lets the work it started finish on the game thread, then renders and prints the screen. */
    public void act(String line) {
        System.out.println("> " + line);
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        try {
            perform(line);
            settle(before);
            var player = player();
            // Copies the server player's position straight onto the client player, where the game
            // sends it to the client in packets.
            if (player != null) mc.player.setPos(player.getX(), player.getY(), player.getZ());
            if (mc.screen != null) show();
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
    }

    private void perform(String line) throws Exception {
        String[] words = line.split(" ", 2);
        String rest = words.length > 1 ? words[1] : "";
        if (line.startsWith("/")) {
            var player = player();
            if (player == null) throw new IllegalStateException("No player: join one first");
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            return;
        }
        switch (words[0]) {
            case "join" -> {
                String name = rest.split(" ")[0];
                var player = new ServerPlayer(server, new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)), name), rest.endsWith(" op") ? 2 : 0);
                server.getPlayerList().placeNewPlayer(player);
                if (mc.player == null) play(player);
            }
            case "leave" -> {
                var player = online(rest);
                server.getPlayerList().remove(player);
                if (mc.player != null && player.getUUID().equals(mc.player.getUUID())) { mc.player = null; mc.setScreen(null); }
            }
            case "as" -> play(online(rest));
            case "click" -> click(rest);
            case "type" -> { for (char c : rest.toCharArray()) screen().charTyped(c, 0); }
            case "key" -> key(rest);
            case "scroll" -> screen().mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(rest));
            case "request" -> {
                ByteBuf buffer = Unpooled.buffer();
                ByteBufCodecs.stringUtf8(Integer.MAX_VALUE / 3).encode(buffer, rest);
                PacketDistributor.sendToServer(PayloadRegistrar.TO_SERVER.values().iterator().next().codec().decode(buffer));
            }
            default -> System.out.println("unknown act: " + line);
        }
    }

    private ServerPlayer player() { return mc.player == null ? null : server.getPlayerList().getPlayer(mc.player.getUUID()); }
    private ServerPlayer online(String name) {
        var player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException("No player online named " + name);
        return player;
    }
    private Screen screen() {
        if (mc.screen == null) throw new IllegalStateException("No screen is open");
        return mc.screen;
    }
    private void play(ServerPlayer player) { mc.setScreen(null); mc.player = new LocalPlayer(player.level(), player.getGameProfile()); }

    private void click(String target) {
        if (target.matches("-?\\d+ -?\\d+")) {
            mouseX = Integer.parseInt(target.split(" ")[0]);
            mouseY = Integer.parseInt(target.split(" ")[1]);
        } else {
            var widgets = screen().children();
            var widget = widgets.stream().filter(w -> label(w).equals(target)).findFirst()
                    .or(() -> widgets.stream().filter(w -> label(w).startsWith(target) || w instanceof EditBox box && box.getHint() != null && box.getHint().getString().startsWith(target)).findFirst())
                    .orElseThrow(() -> new IllegalArgumentException("No widget labelled " + target));
            mouseX = widget.getX() + widget.getWidth() / 2;
            mouseY = widget.getY() + widget.getHeight() / 2;
        }
        // Sends only the press, where the game follows it with mouseReleased when the button comes
        // up.
        screen().mouseClicked(mouseX, mouseY, 0);
    }

    private void key(String name) {
        boolean ctrl = name.startsWith("ctrl+");
        String key = ctrl ? name.substring(5) : name;
        int code = switch (key) {
            case "enter" -> GLFW.GLFW_KEY_ENTER;
            case "backspace" -> GLFW.GLFW_KEY_BACKSPACE;
            default -> Character.toUpperCase(key.charAt(0));
        };
        mc.controlDown = ctrl;
        try { screen().keyPressed(code, 0, ctrl ? GLFW.GLFW_MOD_CONTROL : 0); } finally { mc.controlDown = false; }
    }

    /** Waits for the threads the act started (the screen's file chooser, clipboard and upload), and runs the game thread's queue until it is empty. */
    private void settle(Set<Thread> before) throws InterruptedException {
        // Drains the whole queue and waits up to two minutes for each new thread before printing,
        // where the game runs its queued tasks once a frame alongside rendering.
        do {
            for (Thread thread : Thread.getAllStackTraces().keySet()) if (!before.contains(thread) && !thread.isDaemon() && !thread.getName().startsWith("AWT")) thread.join(120_000);
        } while (mc.runAllTasks());
    }

    private void show() {
        var graphics = new GuiGraphics();
        mc.screen.render(graphics, mouseX, mouseY, 0);
        System.out.println("screen: " + mc.screen.getTitle().getString());
        for (AbstractWidget w : mc.screen.children()) {
            String box = w instanceof EditBox e ? " hint \"" + (e.getHint() == null ? "" : e.getHint().getString()) + "\" value \"" + e.getValue() + "\"" : "";
            System.out.println("  " + (box.isEmpty() ? "button" : "box") + " [" + label(w) + "]" + box + (w.active ? "" : " (inactive)") + (w.isFocused() ? " (focused)" : "") + " at " + w.getX() + "," + w.getY());
        }
        for (var d : graphics.drawn()) System.out.println("  " + d.kind() + " \"" + d.text() + "\" at " + d.x() + "," + d.y() + (d.kind().equals("image") ? " size " + d.width() + "x" + d.height() : ""));
    }

    private static String label(AbstractWidget widget) { return widget.getMessage().getString(); }
}
