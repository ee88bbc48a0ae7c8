// Part of the example (the host's side, not shipped): reads a world file into a client level holding
// Sable sub-levels, with the blocks and items the file names, and the config buttons it says to press.
package host;

import com.copycatsplus.copycats.CopycatBlockEntity;
import com.copycatsplus.copycats.MultiStateCopycatBlockEntity;
import dev.ryanhcode.offroad.content.WheelMountBlockEntity;
import dev.ryanhcode.offroad.index.OffroadDataComponents;
import dev.ryanhcode.sable.api.sublevel.ClientSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.plot.ClientLevelPlot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * One statement a line, # starts a comment:
 * sublevel name worldX worldY worldZ yaw [pitch roll] (degrees; a name with spaces goes in quotes),
 * fill x1 y1 z1 x2 y2 z2 blockId [facing=direction] [holds=itemId] [radius=blocks] [material=blockId,...]
 * (plot-local coordinates; local 0 0 0 stands at the sub-level's world position and it turns about it),
 * press buttonLabel [shift].
 */
final class WorldFile {
    // Plots lie far from the world, each sub-level's 64 chunks further along X.
    private static final int PLOT_ORIGIN_CHUNK = 10_000;
    /**
     * The unit cube used as the shape of every full block built below.
     */
    private static final VoxelShape FULL_BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    /**
     * A token is either a double-quoted run, returned without its quotes, or a run of non-space
     * characters, so sublevel "Big Ship" 0 64 0 90 gives sublevel, Big Ship, 0, 64, 0 and 90.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");
    /**
     * Only these item ids may be registered on the fly when the registry does not already hold
     * them.
     */
    private static final Set<String> TIRE_ITEMS = Set.of("offroad:small_tire", "offroad:tire", "offroad:large_tire", "offroad:monstrous_tire");

    /**
     * The level and presses are what the example reads; the container is attached to this same
     * level when the object is built.
     */
    final ClientLevel level = new ClientLevel();
    final List<Press> presses = new ArrayList<>();
    private final ClientSubLevelContainer container = ClientSubLevelContainer.attach(this.level);
    /**
     * The current sub-level's plot and origin chunk, replaced by each sublevel statement and used
     * by every fill that follows it.
     */
    private ClientLevelPlot plot;
    private ChunkPos plotOrigin;

    static WorldFile read(Path file) throws IOException {
        WorldFile world = new WorldFile();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int index = 0; index < lines.size(); index++) {
            String line = lines.get(index);
            // Everything from the first # onward is dropped, even inside quotes, and lines left
            // without tokens are skipped.
            int comment = line.indexOf('#');
            List<String> tokens = tokens(comment < 0 ? line : line.substring(0, comment));
            if (tokens.isEmpty()) {
                continue;
            }
            try {
                world.apply(index + 1, tokens);
            } catch (RuntimeException exception) {
                // The message names the file, the 1-based line and its stripped text; the cause
                // keeps the original exception.
                throw new IllegalArgumentException(file + " line " + (index + 1) + " (" + line.strip() + "): " + exception.getMessage(), exception);
            }
        }
        return world;
    }

    private void apply(int lineNumber, List<String> tokens) {
        switch (tokens.getFirst()) {
            case "sublevel" -> subLevel(tokens);
            case "fill" -> fill(tokens);
            case "press" -> {
                // Two or three tokens, where a third token must be shift, as in press "Surface
                // alpha" shift.
                if (tokens.size() < 2 || tokens.size() > 3 || tokens.size() == 3 && !"shift".equals(tokens.get(2))) {
                    throw new IllegalArgumentException("expected: press <button label> [shift]");
                }
                this.presses.add(new Press(lineNumber, tokens.get(1), tokens.size() == 3));
            }
            default -> throw new IllegalArgumentException("unknown statement " + tokens.getFirst());
        }
    }

    private void subLevel(List<String> tokens) {
        // Six or eight tokens: pitch and roll come together or not at all, and both default to 0.
        if (tokens.size() != 6 && tokens.size() != 8) {
            throw new IllegalArgumentException("expected: sublevel <name> <worldX> <worldY> <worldZ> <yaw> [<pitch> <roll>]");
        }
        // The index is the count of sub-levels already added, so the third sub-level (index 2)
        // gets plot chunk (10128, 10000), block X 162048.
        int index = this.container.getAllSubLevels().size();
        this.plotOrigin = new ChunkPos(PLOT_ORIGIN_CHUNK + 64 * index, PLOT_ORIGIN_CHUNK);
        this.plot = new ClientLevelPlot(this.plotOrigin);
        double pitch = tokens.size() == 8 ? Double.parseDouble(tokens.get(6)) : 0.0D;
        double roll = tokens.size() == 8 ? Double.parseDouble(tokens.get(7)) : 0.0D;
        Pose3d pose = new Pose3d(
                new Vector3d(Double.parseDouble(tokens.get(2)), Double.parseDouble(tokens.get(3)), Double.parseDouble(tokens.get(4))),
                new Quaterniond().rotateYXZ(Math.toRadians(Double.parseDouble(tokens.get(5))), Math.toRadians(pitch), Math.toRadians(roll)),
                new Vector3d(this.plotOrigin.x() * 16, 0, this.plotOrigin.z() * 16)
        );
        // A name-based UUID from the index, so the same file gives the same ids on every run.
        UUID id = UUID.nameUUIDFromBytes(("sublevel " + index).getBytes(StandardCharsets.UTF_8));
        this.container.getAllSubLevels().add(new ClientSubLevel(id, tokens.get(1), this.level, this.plot, pose, true));
    }

    private void fill(List<String> tokens) {
        if (this.plot == null) {
            throw new IllegalArgumentException("fill comes before any sublevel");
        }
        // At least eight tokens: the statement, six coordinates and a block id; options are
        // optional.
        if (tokens.size() < 8) {
            throw new IllegalArgumentException("expected: fill <x1> <y1> <z1> <x2> <y2> <z2> <block id> [options]");
        }
        int[] corners = new int[6];
        for (int index = 0; index < 6; index++) {
            corners[index] = Integer.parseInt(tokens.get(index + 1));
        }
        Map<String, String> options = new HashMap<>();
        for (String option : tokens.subList(8, tokens.size())) {
            // Splitting at the first = only, so a value may itself contain =; only the four known
            // keys pass, and a repeated key keeps its last value.
            String[] keyValue = option.split("=", 2);
            if (keyValue.length != 2 || !Set.of("facing", "holds", "radius", "material").contains(keyValue[0])) {
                throw new IllegalArgumentException("unknown option " + option);
            }
            options.put(keyValue[0], keyValue[1]);
        }
        // An unknown block id or facing fails the statement through the exception wrapper in read.
        BlockState state = block(tokens.get(7)).defaultBlockState();
        if (options.containsKey("facing")) {
            state = state.setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.valueOf(options.get("facing").toUpperCase(Locale.ROOT)));
        }
        // Corners may come in any order and both ends are included: x from 2 to 0 fills x 0, 1 and
        // 2.
        for (int x = Math.min(corners[0], corners[3]); x <= Math.max(corners[0], corners[3]); x++) {
            for (int y = Math.min(corners[1], corners[4]); y <= Math.max(corners[1], corners[4]); y++) {
                for (int z = Math.min(corners[2], corners[5]); z <= Math.max(corners[2], corners[5]); z++) {
                    // Plot-local x and z are moved by the origin's block coordinates; y is used as
                    // given.
                    BlockPos pos = new BlockPos(this.plotOrigin.x() * 16 + x, y, this.plotOrigin.z() * 16 + z);
                    this.plot.setBlockState(pos, state);
                    // A new block entity is built for every filled position, so no two positions
                    // share one.
                    BlockEntity blockEntity = blockEntity(pos, options);
                    if (blockEntity != null) {
                        // The chunk is looked up by the plot-relative chunk position that toLocal
                        // gives for the block's chunk.
                        this.plot.getChunk(this.plot.toLocal(new ChunkPos(pos))).setBlockEntity(blockEntity);
                    }
                }
            }
        }
    }

    private static BlockEntity blockEntity(BlockPos pos, Map<String, String> options) {
        // holds wins over material: a held item makes a wheel mount, and material is then ignored.
        if (options.containsKey("holds")) {
            ItemStack stack = new ItemStack(item(options.get("holds")));
            if (options.containsKey("radius")) {
                // The optional radius is stored on the held stack as the tire component.
                stack.set(OffroadDataComponents.TIRE, new OffroadDataComponents.Tire(Double.parseDouble(options.get("radius"))));
            }
            return new WheelMountBlockEntity(pos, stack);
        }
        if (options.containsKey("radius")) {
            throw new IllegalArgumentException("radius needs holds");
        }
        if (!options.containsKey("material")) {
            return null;
        }
        List<BlockState> materials = new ArrayList<>();
        for (String id : options.get("material").split(",")) {
            materials.add(block(id).defaultBlockState());
        }
        // One material gives a single-state copycat entity; several comma-separated ones give a
        // multi-state copycat holding them in the order given.
        return materials.size() == 1 ? new CopycatBlockEntity(pos, materials.getFirst()) : new MultiStateCopycatBlockEntity(pos, materials);
    }

    private static Block block(String idText) {
        ResourceLocation id = ResourceLocation.parse(idText);
        // A block already registered, by an earlier statement or by anything else, is reused as it
        // is.
        Block known = BuiltInRegistries.BLOCK.get(id);
        if (known != null) {
            return known;
        }
        String path = id.getPath();
        Block block = switch (id.toString()) {
            case "minecraft:stone" -> new Block(MapColor.STONE, FULL_BLOCK);
            case "minecraft:oak_planks" -> new Block(MapColor.WOOD, FULL_BLOCK);
            case "minecraft:white_wool" -> new Block(MapColor.SNOW, FULL_BLOCK);
            case "minecraft:glass", "aeronautics:wooden_propeller", "offroad:wheel_mount" -> new Block(MapColor.NONE, FULL_BLOCK);
            case "minecraft:oak_slab" -> new Block(MapColor.WOOD, new VoxelShape(new AABB(0, 0, 0, 1, 0.5, 1)));
            default -> {
                // Besides the listed ids, only aeronautics envelopes, trackwork simple wheels and
                // ids containing "copycat" are accepted, all with no map colour and a full shape.
                boolean envelope = "aeronautics".equals(id.getNamespace()) && (path.endsWith("_envelope") || path.endsWith("_envelope_encased_shaft"));
                boolean wheel = "trackwork".equals(id.getNamespace()) && path.endsWith("_simple_wheel");
                if (!envelope && !wheel && !id.toString().contains("copycat")) {
                    throw new IllegalArgumentException("unknown block " + id);
                }
                yield new Block(MapColor.NONE, FULL_BLOCK);
            }
        };
        // Registering the new block lets the next lookup of the same id return it.
        return BuiltInRegistries.BLOCK.register(id, block);
    }

    private static Item item(String idText) {
        ResourceLocation id = ResourceLocation.parse(idText);
        Item known = BuiltInRegistries.ITEM.get(id);
        if (known != null) {
            return known;
        }
        // Unknown items are accepted only if they are one of the tire ids.
        if (!TIRE_ITEMS.contains(id.toString())) {
            throw new IllegalArgumentException("unknown item " + id);
        }
        return BuiltInRegistries.ITEM.register(id, new Item());
    }

    private static List<String> tokens(String text) {
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            // Group 1 is set for a quoted token, even an empty "", and group 2 otherwise.
            tokens.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        return tokens;
    }

    /**
     * line is the 1-based file line that the example names when no button carries the label.
     */
    record Press(int line, String label, boolean shift) {
    }
}
