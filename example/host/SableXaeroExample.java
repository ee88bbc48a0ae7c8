// The example (the host's side, not shipped): plays NeoForge, Minecraft, Sable and both Xaero maps,
// all stand-ins from stubs/, around the Sable Xaero Bridge mod. It starts the mod as NeoForge would,
// loads its client config, builds the sub-levels of a world file, ticks until the map renderers are in,
// runs one world-map pass and one minimap pass, presses config-screen buttons, and saves the three
// frames as PNG into the output folder.
// Usage: host.SableXaeroExample <world file> <output folder>
package host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.codex.sablexaero.SableXaeroBridgeMod;
import dev.codex.sablexaero.client.render.SubLevelMapCollector;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

import xaero.common.minimap.render.MinimapFBORenderer;
import xaero.hud.minimap.element.render.MinimapElementRenderInfo;
import xaero.hud.minimap.element.render.MinimapElementRenderLocation;
import xaero.hud.minimap.element.render.map.MinimapElementMapRendererHandler;
import xaero.map.WorldMap;
import xaero.map.element.MapElementRenderHandler;
import xaero.map.element.render.ElementRenderInfo;
import xaero.map.element.render.ElementRenderLocation;
import xaero.minimap.XaeroMinimap;

/**
 * Everything runs in main, in order; the helpers bind and save frames, report what RenderSystem
 * recorded, and find, scroll to and click config-screen buttons.
 */
public final class SableXaeroExample {
    /**
     * Only used as the scale argument of the world-map ElementRenderInfo, next to the shared
     * centre and the two 1.0 values.
     */
    private static final double WORLD_MAP_PIXELS_PER_BLOCK = 10.0D;
    /**
     * Handed to the minimap render call after the render info and printed in the minimap frame's
     * summary line.
     */
    private static final double MINIMAP_ROTATION_DEGREES = 30.0D;
    private static final double MINIMAP_ZOOM = 4.0D;

    private SableXaeroExample() {
    }

    public static void main(String[] args) throws Exception {
        // Wrong usage exits with status 2; a bad world file or a missing button exits with status
        // 1.
        if (args.length != 2) {
            System.err.println("usage: host.SableXaeroExample <world file> <output folder>");
            System.exit(2);
        }
        Path output = Path.of(args[1]);
        WorldFile world;
        // WorldFile.read wraps each statement's RuntimeException as an IllegalArgumentException
        // that names the file, the 1-based line and its text, so only that message is printed; an
        // IOException from reading the file leaves main unhandled.
        try {
            world = WorldFile.read(Path.of(args[0]));
        } catch (IllegalArgumentException exception) {
            System.err.println(exception.getMessage());
            System.exit(1);
            // This return is never reached after System.exit, but the compiler needs it to treat
            // world as assigned on every path.
            return;
        }

        // Start: the mod's class is the one whose @Mod names the id in its metadata.
        String modId = readModId();
        // The id comes from the first [[mods]] entry of neoforge.mods.toml and must equal
        // SableXaeroBridgeMod's @Mod value before that class is started as the mod.
        if (!modId.equals(SableXaeroBridgeMod.class.getAnnotation(Mod.class).value())) {
            throw new IllegalStateException("no @Mod class for " + modId);
        }
        // The side is set to CLIENT before construction; the bridge's own test shows that on a
        // dedicated server the constructor registers no config, no screen factory and no tick
        // listener.
        FMLEnvironment.dist = Dist.CLIENT;
        // The bridge and the three ids it works with are marked loaded before the constructor
        // runs.
        ModList.get().setLoaded(modId, "sable", "xaeroworldmap", "xaerominimap");
        ModContainer container = new ModContainer(modId);
        // The public constructor taking the ModContainer is called reflectively; it fills the
        // container with configs and the config-screen extension used further down.
        SableXaeroBridgeMod.class.getConstructor(ModContainer.class).newInstance(container);
        // Each registered config is loaded from output/config; the first one's file is printed
        // back at the end.
        for (ModConfig config : container.getConfigs()) {
            config.load(output.resolve("config"));
            System.out.println("Started " + modId + "; " + config.getType() + " config in " + output.resolve("config").resolve(config.getFileName()));
        }

        // The level with its sub-levels, both maps up, and client ticks until both renderers are in.
        Minecraft minecraft = Minecraft.getInstance();
        // The parsed level becomes the game's level before any tick is posted.
        minecraft.level = world.level;
        // Both handlers exist before the ticks, because the tick listener adds its renderers to
        // them; the bridge's own test shows one world-map renderer after one client tick.
        WorldMap.mapElementRenderHandler = new MapElementRenderHandler();
        MinimapElementMapRendererHandler minimapHandler = new MinimapElementMapRendererHandler();
        XaeroMinimap.instance = new XaeroMinimap(new MinimapFBORenderer(minimapHandler));
        int ticks = 0;
        // At most 20 ticks; the loop stops on the first tick after which both renderer lists are
        // non-empty, so if both go in on the first tick, ticks is 1.
        while (ticks < 20 && (WorldMap.mapElementRenderHandler.getRenderers().isEmpty() || minimapHandler.getRenderers().isEmpty())) {
            // Game time advances once per posted tick, as in the tests' own tick helper.
            world.level.setGameTime(world.level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            ticks++;
        }
        System.out.printf("After %d tick(s): %d world-map and %d minimap renderer(s) installed%n",
                ticks, WorldMap.mapElementRenderHandler.getRenderers().size(), minimapHandler.getRenderers().size());
        // The overlays the collector cached during those ticks; each one carries a world transform
        // and separate patch lists for the two maps.
        List<SubLevelMapCollector.SubLevelOverlay> overlays = SubLevelMapCollector.cachedOverlays();
        for (SubLevelMapCollector.SubLevelOverlay overlay : overlays) {
            System.out.printf(Locale.ROOT, "Overlay \"%s\" at world (%.1f, %.1f, %.1f): %d patches, %d minimap patches%n",
                    overlay.label(), overlay.worldTransform().originX(), overlay.worldTransform().originY(), overlay.worldTransform().originZ(),
                    overlay.surfacePatches().size(), overlay.minimapSurfacePatches().size());
        }
        // With no overlay, the run ends normally, with no PNGs, no presses and no config file
        // printed.
        if (overlays.isEmpty()) {
            System.out.println("No sub-level gave an overlay; nothing to draw.");
            return;
        }
        // Both map passes centre on the first overlay's world X and Z, with Y set to 0.
        Vec3 centre = new Vec3(overlays.getFirst().worldTransform().originX(), 0.0D, overlays.getFirst().worldTransform().originZ());

        // frame binds the image through RenderSystem.bindFrame, so the render calls below paint
        // into it.
        BufferedImage worldMapFrame = frame(640, 400, 0xFF2F4A2A);
        GuiGraphics worldMapGraphics = new GuiGraphics();
        // Moving the origin to the middle of the 640 by 400 frame puts the centre position at
        // pixel (320, 200).
        worldMapGraphics.pose().translate(320.0F, 200.0F, 0.0F);
        WorldMap.mapElementRenderHandler.render(worldMapGraphics, new ElementRenderInfo(ElementRenderLocation.WORLD_MAP, centre, 1.0F, WORLD_MAP_PIXELS_PER_BLOCK, 1.0D), false);
        save(worldMapFrame, output.resolve("world-map.png"), "World map", true);

        BufferedImage minimapFrame = frame(256, 256, 0xFF3A5A34);
        GuiGraphics minimapGraphics = new GuiGraphics();
        // Likewise the middle of the 256 by 256 minimap frame, pixel (128, 128).
        minimapGraphics.pose().translate(128.0F, 128.0F, 0.0F);
        minimapHandler.render(minimapGraphics, new MinimapElementRenderInfo(MinimapElementRenderLocation.IN_MINIMAP, centre, 1.0F, 1.0D, 1.0D), MINIMAP_ROTATION_DEGREES, MINIMAP_ZOOM, false);
        save(minimapFrame, output.resolve("minimap.png"), "Minimap (turned " + MINIMAP_ROTATION_DEGREES + " degrees, zoom " + MINIMAP_ZOOM + ")", true);

        // The mod list's Config button: the registered factory opens the screen over the mod list.
        Screen modList = new Screen(Component.literal("Mods")) {
        };
        minecraft.setScreen(modList);
        // orElseThrow fails the run if the constructor registered no config-screen factory.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        minecraft.setScreen(factory.createScreen(container, modList));
        // The screen is read back from the game after setScreen, so the presses act on whatever
        // screen the game actually shows.
        Screen configScreen = minecraft.screen;
        // Presses run in file order; each button is first scrolled into the window, and a missing
        // label exits with the world file's line number.
        for (WorldFile.Press press : world.presses) {
            Button button = scrollTo(configScreen, press.label());
            if (button == null) {
                System.err.println(args[0] + " line " + press.line() + ": no button labelled " + press.label());
                System.exit(1);
            }
            click(configScreen, button, press.shift());
            System.out.println("Pressed " + press.label() + (press.shift() ? " with Shift" : "") + ": " + button.getMessage().getString());
        }
        // The config-screen frame has the game's GUI size, black and opaque, and is bound before
        // the screen renders into it.
        BufferedImage screenFrame = frame(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT, 0xFF000000);
        // Rendered with the mouse at (0, 0) and a partial tick of 1.
        configScreen.render(new GuiGraphics(), 0, 0, 1.0F);
        // The screen's labels are counted but not listed, unlike the two map frames.
        save(screenFrame, output.resolve("config-screen.png"), "Config screen", false);
        click(configScreen, scrollTo(configScreen, "Done"), false);
        System.out.println("Pressed Done: back on the \"" + minecraft.screen.getTitle().getString() + "\" screen");

        // The file named by the first config, under the same folder it was loaded from, printed as
        // it stands after the presses and Done.
        Path configFile = output.resolve("config").resolve(container.getConfigs().getFirst().getFileName());
        System.out.println("Saved " + configFile + ":");
        System.out.print(Files.readString(configFile));
    }

    private static String readModId() throws IOException {
        try (Reader reader = new InputStreamReader(SableXaeroExample.class.getResourceAsStream("/META-INF/neoforge.mods.toml"), StandardCharsets.UTF_8)) {
            // parse reads the whole TOML; "mods" is the array of [[mods]] tables, and only the
            // first table's modId is used.
            List<Config> mods = new TomlParser().parse(reader).get("mods");
            return mods.getFirst().get("modId");
        }
    }

    private static BufferedImage frame(int width, int height, int background) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        // The colour is ARGB with its alpha honoured (the second argument is true), so 0xFF2F4A2A
        // fills the frame opaque.
        graphics.setColor(new java.awt.Color(background, true));
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        RenderSystem.bindFrame(image);
        return image;
    }

    private static void save(BufferedImage image, Path file, String what, boolean listStrings) throws IOException {
        // The output folder is created if needed, since the frames are written before the config
        // folder is read back.
        Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
        // The summary reports the triangle and string counts that RenderSystem gives for the
        // drawing done into the bound frame.
        List<String> strings = RenderSystem.drawnStrings();
        System.out.println(what + ": " + RenderSystem.drawnTriangles() + " triangles, " + strings.size() + " labels" + (listStrings ? " " + strings : "") + " -> " + file);
    }

    /**
     * Returns the first child whose text is the label or starts with the label and ": ", so
     * "Surface alpha" matches both "Surface alpha" and "Surface alpha: 100"; returns null if no
     * child matches.
     */
    private static Button button(Screen screen, String label) {
        for (Button button : screen.children()) {
            String message = button.getMessage().getString();
            if (message.equals(label) || message.startsWith(label + ": ")) {
                return button;
            }
        }
        return null;
    }

    /**
     * Turns the mouse wheel over the screen, as a player would, until the button stands inside the
     * window.
     */
    private static Button scrollTo(Screen screen, String label) {
        Button button = button(screen, label);
        // Scrolls only while the found button lies partly above the top or below the bottom of the
        // screen.
        while (button != null && (button.y < 0 || button.y + button.height > screen.height)) {
            int y = button.y;
            // The wheel turns at the screen's middle: +1 (up) when the button is above the window,
            // -1 (down) when it is below.
            screen.mouseScrolled(screen.width / 2.0D, screen.height / 2.0D, 0.0D, button.y < 0 ? 1.0D : -1.0D);
            button = button(screen, label);
            // When a scroll leaves the button where it was, the list can move no further, and the
            // button is returned even though it is still outside the window.
            if (button.y == y) {
                break;
            }
        }
        return button;
    }

    private static void click(Screen screen, Button button, boolean shift) {
        // The static shift flag is set only for this click and cleared right after, so a later
        // click without shift is not affected.
        Screen.shiftDown = shift;
        // Clicks the button's centre with the left button (0); a button at x 10, width 200 is
        // clicked at x 110.
        screen.mouseClicked(button.x + button.width / 2.0D, button.y + button.height / 2.0D, 0);
        Screen.shiftDown = false;
    }
}
