package dev.codex.sablexaero;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * The host's part for the tests: starts the mod on the client, builds a client level with Sable
 * sub-levels whose plots lie at negative chunk coordinates, and ticks it.
 */
public final class TestWorld {
    public static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    public static final BlockState PLANKS = block("minecraft:oak_planks", MapColor.WOOD, FULL);
    public static final BlockState WOOL = block("minecraft:white_wool", MapColor.SNOW, FULL);
    public static final BlockState STONE = block("minecraft:stone", MapColor.STONE, FULL);

    private TestWorld() {
    }

    public static ModContainer startClient(Path configDirectory) {
        FMLEnvironment.dist = Dist.CLIENT;
        ModContainer container = new ModContainer(SableXaeroBridgeMod.MOD_ID);
        new SableXaeroBridgeMod(container);
        container.getConfigs().getFirst().load(configDirectory);
        return container;
    }

    public static BlockState block(String id, MapColor mapColor, VoxelShape shape) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.parse(id), new Block(mapColor, shape)).defaultBlockState();
    }

    /**
     * A client level with a Sable container, set as the game's level; the one before is unloaded, as
     * the game does.
     */
    public static ClientLevel level() {
        if (Minecraft.getInstance().level != null) {
            NeoForge.EVENT_BUS.post(new LevelEvent.Unload(Minecraft.getInstance().level));
        }
        ClientLevel level = new ClientLevel();
        ClientSubLevelContainer.attach(level);
        Minecraft.getInstance().level = level;
        return level;
    }

    /**
     * A finalized sub-level whose plot-local 0 0 0 stands at the world position.
     */
    public static ClientSubLevel subLevel(ClientLevel level, String name, double x, double y, double z, Quaterniond orientation) {
        ClientSubLevelContainer container = ClientSubLevelContainer.getContainer(level);
        ChunkPos origin = new ChunkPos(-40 - 8 * container.getAllSubLevels().size(), -3);
        Pose3d pose = new Pose3d(new Vector3d(x, y, z), orientation, new Vector3d(origin.x() * 16, 0, origin.z() * 16));
        ClientSubLevel subLevel = new ClientSubLevel(UUID.randomUUID(), name, level, new ClientLevelPlot(origin), pose, true);
        container.getAllSubLevels().add(subLevel);
        return subLevel;
    }

    public static void fill(ClientSubLevel subLevel, int x1, int y1, int z1, int x2, int y2, int z2, BlockState state) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    subLevel.getPlot().setBlockState(at(subLevel, x, y, z), state);
                }
            }
        }
    }

    /**
     * The plot position of a plot-local block: chunk 0 0 seen from the plot is minus its origin.
     */
    public static BlockPos at(ClientSubLevel subLevel, int x, int y, int z) {
        ChunkPos minusOrigin = subLevel.getPlot().toLocal(new ChunkPos(0, 0));
        return new BlockPos(x - minusOrigin.x() * 16, y, z - minusOrigin.z() * 16);
    }

    public static void setBlockEntity(ClientSubLevel subLevel, BlockEntity blockEntity) {
        subLevel.getPlot().getChunk(subLevel.getPlot().toLocal(new ChunkPos(blockEntity.getBlockPos()))).setBlockEntity(blockEntity);
    }

    /**
     * A black frame of that size, bound as the one the game paints into.
     */
    public static BufferedImage blackFrame(int width, int height) {
        BufferedImage frame = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = frame.createGraphics();
        graphics.setColor(Color.BLACK);
        graphics.fillRect(0, 0, width, height);
        graphics.dispose();
        RenderSystem.bindFrame(frame);
        return frame;
    }

    /**
     * The colour painted over black, within rounding.
     */
    public static void assertBlended(int argb, int painted) {
        double alpha = (argb >>> 24) / 255.0D;
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(((argb >> shift) & 0xFF) * alpha, (painted >> shift) & 0xFF, 1.5D, Integer.toHexString(painted));
        }
    }

    /**
     * Advances the game time by one tick and posts the tick, that many times.
     */
    public static void tick(ClientLevel level, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        }
    }
}
