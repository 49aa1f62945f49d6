// Stand-in for the Minecraft client with Forge, run by host.Main inside its transforming loader:
// starts the in-process servers, the website and the launcher, loads each mod as Forge does,
// shows the title screen, ticks the client 20 times a second, prints each screen as text when it
// changes, and takes console commands.
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientChatEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Client {
    private final Minecraft minecraft;
    private final PrintStream out;
    private String shown = "";

    private Client(Minecraft minecraft, PrintStream out) {
        this.minecraft = minecraft;
        this.out = out;
    }

    public static void run(String[] args, BufferedReader in, PrintStream out) throws Exception {
        String name = option(args, "--username", "Steve");
        UUID uuid = UUID.fromString(option(args, "--uuid",
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString()));
        Minecraft minecraft = new Minecraft(new User(name, uuid), new File(option(args, "--gameDir", "run")));
        Client client = new Client(minecraft, out);
        ConnectScreen.SERVERS.put("play.skyforge.example:25565", new Server("play.skyforge.example", out));
        ConnectScreen.SERVERS.put("hub.realm.example:25566", new Server("hub.realm.example", out));
        FMLEnvironment.dist = Dist.valueOf(option(args, "--dist", "CLIENT"));
        ModList.get().register("minecraft", "1.20.1");
        // Forge always reports 47.2.0 here, whereas a real Forge install reports its own version.
        ModList.get().register("forge", "47.2.0");
        Website website = new Website(option(args, "--accounts", ""));
        System.setProperty("wibs.sso.gameAuthBaseUrl", website.baseUrl());
        String mode = option(args, "--launcher", null);
        HttpServer launcher = mode == null ? null : Launcher.start(mode, name);
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--mod")) loadMod(new File(args[++i]));
        }
        minecraft.screenListener = screen -> client.show();
        minecraft.execute(() -> minecraft.m_91152_(null));
        Thread ticker = new Thread(() -> {
            while (!Thread.interrupted()) {
                minecraft.tick();
                client.show();
                try { Thread.sleep(50); } catch (InterruptedException stop) { return; }
            }
        }, "Client thread");
        ticker.start();
        for (String line; (line = in.readLine()) != null && !line.equals("!quit"); ) {
            String command = line;
            minecraft.execute(() -> client.command(command));
        }
        ticker.interrupt();
        ticker.join();
        website.stop();
        if (launcher != null) launcher.stop(0);
    }

    private static String option(String[] args, String name, String otherwise) {
        for (int i = 0; i + 1 < args.length; i++) if (args[i].equals(name)) return args[i + 1];
        return otherwise;
    }

    /** Registers the ids and versions in META-INF/mods.toml, then constructs each @Mod class. */
    private static void loadMod(File jar) throws Exception {
        List<String> modClasses = new ArrayList<>();
        try (JarFile file = new JarFile(jar)) {
            String toml = new String(file.getInputStream(file.getEntry("META-INF/mods.toml")).readAllBytes(),
                    StandardCharsets.UTF_8);
            // Mod ids are found by a regex that needs modId followed directly by version on the
            // next line. Real Forge parses mods.toml as TOML, so other layouts that Forge accepts
            // register nothing in this stub.
            Matcher mod = Pattern.compile("(?m)^modId=\"([^\"]+)\"\\s+version=\"([^\"]+)\"").matcher(toml);
            while (mod.find()) ModList.get().register(mod.group(1), mod.group(2));
            for (JarEntry entry : file.stream().filter(entry -> entry.getName().endsWith(".class")).toList()) {
                try (InputStream stream = file.getInputStream(entry)) {
                    new ClassReader(stream).accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (descriptor.equals("Lnet/minecraftforge/fml/common/Mod;")) {
                                modClasses.add(entry.getName().replace('/', '.').replace(".class", ""));
                            }
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        }
        for (String type : modClasses) {
            // Each @Mod class is built through a public no-argument constructor.
            Class.forName(type, true, Client.class.getClassLoader()).getConstructor().newInstance();
        }
    }

    private synchronized void show() {
        Screen screen = minecraft.f_91080_;
        ServerData server = minecraft.m_91089_();
        String text = "--- Playing on " + (server == null ? "?" : server.f_105363_) + " ---";
        if (screen != null) {
            GuiGraphics graphics = new GuiGraphics();
            screen.m_88315_(graphics, 0, 0, 0);
            text = "--- " + screen.getTitle().getString() + " ---";
            for (String line : graphics.lines) text += "\n  " + line;
        }
        if (!text.equals(shown)) out.println(shown = text);
    }

    private void command(String line) {
        Screen screen = minecraft.f_91080_;
        List<AbstractWidget> widgets = screen == null ? List.of() : screen.widgets();
        String argument = line.substring(line.indexOf(' ') + 1).strip();
        if (line.startsWith("!connect ")) {
            if (minecraft.m_91403_() != null) {
                minecraft.m_91403_().m_104910_().m_129507_(Component.m_237113_("Disconnected"));
            }
            ServerData saved = new ServerList(minecraft).m_233847_(argument);
            ConnectScreen.m_278792_(new TitleScreen(), minecraft, ServerAddress.m_171864_(argument),
                    saved != null ? saved : new ServerData(argument, argument, false), false);
        } else if (line.startsWith("!key ")) {
            if (screen != null) screen.m_7933_(argument.equals("enter") ? GLFW.GLFW_KEY_ENTER
                    : argument.equals("escape") ? GLFW.GLFW_KEY_ESCAPE : -1, 0, 0);
        } else if (line.startsWith("!click ")) {
            widgets.stream().filter(widget -> widget instanceof Button && widget.getMessage().getString().equals(argument))
                    .findFirst().ifPresent(button -> ((Button) button).press());
        } else if (line.equals("!servers")) {
            ServerList servers = new ServerList(minecraft);
            out.println("--- Saved servers: " + servers.m_105445_() + " ---");
            for (int i = 0; i < servers.m_105445_(); i++) {
                out.println("  " + servers.m_105432_(i).f_105362_ + "\t" + servers.m_105432_(i).f_105363_);
            }
        } else {
            AbstractWidget field = widgets.stream().filter(widget -> widget instanceof EditBox).findFirst().orElse(null);
            if (field != null) {
                ((EditBox) field).insertText(line);
            } else if (minecraft.m_91403_() != null && !MinecraftForge.EVENT_BUS.post(new ClientChatEvent(line))) {
                minecraft.m_91403_().m_104955_(new ServerboundChatPacket(line));
            }
        }
    }
}
