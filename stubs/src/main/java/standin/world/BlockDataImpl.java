// Stand-in for the Paper server API (not the real host): only what the project and the stand-in server use.
package standin.world;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Axis;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.SoundGroup;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Orientable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.block.data.type.Beehive;
import org.bukkit.block.data.type.ChiseledBookshelf;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Farmland;
import org.bukkit.block.data.type.Leaves;
import org.bukkit.block.data.type.RespawnAnchor;
import org.bukkit.block.data.type.Slab;
import org.bukkit.block.data.type.Stairs;
import org.bukkit.block.structure.Mirror;
import org.bukkit.block.structure.StructureRotation;

/**
 * The state behind every BlockData: a material and its block-state properties (name to value, in
 * name order as Minecraft writes them). BlockData objects are proxies implementing the block.data
 * interfaces that fit the material; each interface call runs the method of the same name here.
 */
public final class BlockDataImpl {
    private static final List<BlockFace> HORIZONTAL = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST);
    private static final List<BlockFace> ALL_SIX = List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH,
            BlockFace.WEST, BlockFace.UP, BlockFace.DOWN);
    private static final Map<Material, Kind> KINDS = new ConcurrentHashMap<>();

    private final Material material;
    private final Kind kind;
    private final TreeMap<String, Object> values;
    /** Properties named in the string this data was parsed from (matches() compares only those). */
    private final Set<String> parsed;

    private BlockDataImpl(Material material, Kind kind, TreeMap<String, Object> values, Set<String> parsed) {
        this.material = material;
        this.kind = kind;
        this.values = values;
        this.parsed = parsed;
    }

    /** The default block data of a block material. */
    public static BlockData create(Material material) {
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Not a block material: " + material);
        }
        Kind kind = KINDS.computeIfAbsent(material, Kind::of);
        TreeMap<String, Object> values = new TreeMap<>();
        kind.props.forEach((name, prop) -> values.put(name, prop.def));
        return new BlockDataImpl(material, kind, values, Set.of()).proxy();
    }

    /** Parses "minecraft:name", "name" or either with "[property=value,...]"; unknown names or values throw. */
    public static BlockData parse(String data) {
        if (data == null || data.isBlank()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String text = data.trim();
        int bracket = text.indexOf('[');
        String name = bracket < 0 ? text : text.substring(0, bracket);
        if (name.contains(":") && !name.startsWith(NamespacedKey.MINECRAFT + ":")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        BlockDataImpl impl = of(create(material));
        if (bracket < 0) {
            return impl.proxy();
        }
        if (!text.endsWith("]")) {
            throw new IllegalArgumentException("Could not parse data: " + data);
        }
        String body = text.substring(bracket + 1, text.length() - 1).trim();
        Set<String> named = new TreeSet<>();
        if (!body.isEmpty()) {
            for (String pair : body.split(",")) {
                int eq = pair.indexOf('=');
                if (eq < 0) {
                    throw new IllegalArgumentException("Could not parse data: " + data);
                }
                String key = pair.substring(0, eq).trim().toLowerCase(Locale.ROOT);
                String value = pair.substring(eq + 1).trim().toLowerCase(Locale.ROOT);
                Prop prop = impl.kind.props.get(key);
                if (prop == null) {
                    throw new IllegalArgumentException("Could not parse data: " + data + " (" + material
                            + " has no property " + key + ")");
                }
                Object parsedValue = null;
                for (Object allowed : prop.allowed) {
                    if (impl.render(allowed).equals(value)) {
                        parsedValue = allowed;
                    }
                }
                if (parsedValue == null) {
                    throw new IllegalArgumentException("Could not parse data: " + data + " (" + value
                            + " is not a value of " + key + ")");
                }
                impl.values.put(key, parsedValue);
                named.add(key);
            }
        }
        return new BlockDataImpl(material, impl.kind, impl.values, Collections.unmodifiableSet(named)).proxy();
    }

    /** The state object behind a BlockData made here. */
    public static BlockDataImpl of(BlockData data) {
        if (data != null && Proxy.isProxyClass(data.getClass())
                && Proxy.getInvocationHandler(data) instanceof Handler handler) {
            return handler.state;
        }
        throw new IllegalArgumentException("Not a stand-in block data: " + data);
    }

    private BlockData proxy() {
        return (BlockData) Proxy.newProxyInstance(BlockDataImpl.class.getClassLoader(), kind.interfaces,
                new Handler(this));
    }

    // ---- BlockData ----

    public Material getMaterial() {
        return material;
    }

    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!values.isEmpty()) {
            out.append('[');
            boolean first = true;
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                out.append(entry.getKey()).append('=').append(render(entry.getValue()));
                first = false;
            }
            out.append(']');
        }
        return out.toString();
    }

    public SoundGroup getSoundGroup() {
        return BlockRules.soundGroup(material);
    }

    @Override
    public BlockData clone() {
        return new BlockDataImpl(material, kind, new TreeMap<>(values), parsed).proxy();
    }

    // ---- Ageable ----

    public int getAge() {
        return (Integer) get("age");
    }

    public void setAge(int age) {
        set("age", age);
    }

    public int getMaximumAge() {
        return max("age");
    }

    // ---- Directional (and MultipleFacing's face set) ----

    public BlockFace getFacing() {
        return (BlockFace) get("facing");
    }

    public void setFacing(BlockFace facing) {
        set("facing", facing);
    }

    /** Directional data: the faces it may face. MultipleFacing data: the faces it currently has. */
    public Set<BlockFace> getFaces() {
        Prop facing = kind.props.get("facing");
        if (facing != null) {
            Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
            facing.allowed.forEach(face -> faces.add((BlockFace) face));
            return Collections.unmodifiableSet(faces);
        }
        Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
        for (BlockFace face : getAllowedFaces()) {
            if (hasFace(face)) {
                faces.add(face);
            }
        }
        return Collections.unmodifiableSet(faces);
    }

    // ---- Levelled ----

    public int getLevel() {
        return (Integer) get("level");
    }

    public void setLevel(int level) {
        set("level", level);
    }

    // ---- Lightable, Waterlogged, Openable, Powerable ----

    public boolean isLit() {
        return (Boolean) get("lit");
    }

    public void setLit(boolean lit) {
        set("lit", lit);
    }

    public boolean isWaterlogged() {
        return (Boolean) get("waterlogged");
    }

    public void setWaterlogged(boolean waterlogged) {
        set("waterlogged", waterlogged);
    }

    public boolean isOpen() {
        return (Boolean) get("open");
    }

    public void setOpen(boolean open) {
        set("open", open);
    }

    public boolean isPowered() {
        return (Boolean) get("powered");
    }

    public void setPowered(boolean powered) {
        set("powered", powered);
    }

    // ---- Bisected, Slab, Stairs ----

    public Bisected.Half getHalf() {
        return (Bisected.Half) get("half");
    }

    public void setHalf(Bisected.Half half) {
        set("half", half);
    }

    public Slab.Type getType() {
        return (Slab.Type) get("type");
    }

    public void setType(Slab.Type type) {
        set("type", type);
    }

    public Stairs.Shape getShape() {
        return (Stairs.Shape) get("shape");
    }

    public void setShape(Stairs.Shape shape) {
        set("shape", shape);
    }

    // ---- Orientable ----

    public Axis getAxis() {
        return (Axis) get("axis");
    }

    public void setAxis(Axis axis) {
        set("axis", axis);
    }

    public Set<Axis> getAxes() {
        Set<Axis> axes = EnumSet.noneOf(Axis.class);
        kind.prop("axis", material).allowed.forEach(axis -> axes.add((Axis) axis));
        return Collections.unmodifiableSet(axes);
    }

    // ---- MultipleFacing ----

    public void setFace(BlockFace face, boolean has) {
        set(faceProperty(face), has);
    }

    public boolean hasFace(BlockFace face) {
        return (Boolean) get(faceProperty(face));
    }

    public Set<BlockFace> getAllowedFaces() {
        Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
        for (BlockFace face : ALL_SIX) {
            if (kind.props.containsKey(face.name().toLowerCase(Locale.ROOT))) {
                faces.add(face);
            }
        }
        return Collections.unmodifiableSet(faces);
    }

    private String faceProperty(BlockFace face) {
        String name = face.name().toLowerCase(Locale.ROOT);
        if (!ALL_SIX.contains(face) || !kind.props.containsKey(name)) {
            throw new IllegalArgumentException("Face " + face + " is not allowed for " + material);
        }
        return name;
    }

    // ---- Leaves ----

    public boolean isPersistent() {
        return (Boolean) get("persistent");
    }

    // ---- RespawnAnchor, Farmland, Beehive ----

    public void setCharges(int charges) {
        set("charges", charges);
    }

    public int getMaximumCharges() {
        return max("charges");
    }

    public void setMoisture(int moisture) {
        set("moisture", moisture);
    }

    public int getMaximumMoisture() {
        return max("moisture");
    }

    public int getHoneyLevel() {
        return (Integer) get("honey_level");
    }

    public int getMaximumHoneyLevel() {
        return max("honey_level");
    }

    // ---- ChiseledBookshelf ----

    public boolean isSlotOccupied(int slot) {
        return (Boolean) get(slotProperty(slot));
    }

    public int getMaximumOccupiedSlots() {
        return 6;
    }

    private String slotProperty(int slot) {
        if (slot < 0 || slot >= getMaximumOccupiedSlots()) {
            throw new IllegalArgumentException("Slot " + slot + " out of range 0.." + (getMaximumOccupiedSlots() - 1));
        }
        return "slot_" + slot + "_occupied";
    }

    // ---- for the world and structures ----

    /** A copy turned by a structure mirror and then rotation (facing, side faces, axis, stair shape). */
    public BlockData transformed(StructureRotation rotation, Mirror mirror) {
        BlockDataImpl copy = new BlockDataImpl(material, kind, new TreeMap<>(values), parsed);
        if (values.get("facing") instanceof BlockFace facing) {
            copy.values.put("facing", turn(facing, rotation, mirror));
        }
        Map<String, Object> sides = new TreeMap<>();
        for (BlockFace face : HORIZONTAL) {
            String name = face.name().toLowerCase(Locale.ROOT);
            if (kind.props.containsKey(name)) {
                sides.put(turn(face, rotation, mirror).name().toLowerCase(Locale.ROOT), values.get(name));
            }
        }
        copy.values.putAll(sides);
        if (values.get("axis") instanceof Axis axis && axis != Axis.Y
                && (rotation == StructureRotation.CLOCKWISE_90 || rotation == StructureRotation.COUNTERCLOCKWISE_90)) {
            Axis turned = axis == Axis.X ? Axis.Z : Axis.X;
            if (kind.props.get("axis").allowed.contains(turned)) {
                copy.values.put("axis", turned);
            }
        }
        if (values.get("shape") instanceof Stairs.Shape shape && mirror != null && mirror != Mirror.NONE) {
            copy.values.put("shape", switch (shape) {
                case INNER_LEFT -> Stairs.Shape.INNER_RIGHT;
                case INNER_RIGHT -> Stairs.Shape.INNER_LEFT;
                case OUTER_LEFT -> Stairs.Shape.OUTER_RIGHT;
                case OUTER_RIGHT -> Stairs.Shape.OUTER_LEFT;
                case STRAIGHT -> Stairs.Shape.STRAIGHT;
            });
        }
        return copy.proxy();
    }

    static BlockFace turn(BlockFace face, StructureRotation rotation, Mirror mirror) {
        if (mirror == Mirror.LEFT_RIGHT && (face == BlockFace.NORTH || face == BlockFace.SOUTH)) {
            face = face.getOppositeFace();
        } else if (mirror == Mirror.FRONT_BACK && (face == BlockFace.EAST || face == BlockFace.WEST)) {
            face = face.getOppositeFace();
        }
        int index = HORIZONTAL.indexOf(face);
        if (index < 0 || rotation == null) {
            return face;
        }
        int steps = switch (rotation) {
            case NONE -> 0;
            case CLOCKWISE_90 -> 1;
            case CLOCKWISE_180 -> 2;
            case COUNTERCLOCKWISE_90 -> 3;
        };
        return HORIZONTAL.get((index + steps) % 4);
    }

    /** A property value, or null if the material has no such property. */
    public Object value(String name) {
        return values.get(name);
    }

    // ---- Object ----

    @Override
    public boolean equals(Object obj) {
        BlockDataImpl other;
        if (obj instanceof BlockDataImpl impl) {
            other = impl;
        } else if (obj instanceof BlockData data && Proxy.isProxyClass(data.getClass())
                && Proxy.getInvocationHandler(data) instanceof Handler) {
            other = of(data);
        } else {
            return false;
        }
        return material == other.material && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return material.hashCode() * 31 + values.hashCode();
    }

    @Override
    public String toString() {
        return "BlockData{" + getAsString() + "}";
    }

    // ---- property access ----

    private Object get(String name) {
        kind.prop(name, material);
        return values.get(name);
    }

    private void set(String name, Object value) {
        Prop prop = kind.prop(name, material);
        if (value == null || !prop.allowed.contains(value)) {
            throw new IllegalArgumentException("Invalid " + name + " " + value + " for " + material
                    + ", allowed: " + prop.allowed);
        }
        values.put(name, value);
    }

    private int max(String name) {
        return kind.prop(name, material).allowed.stream().mapToInt(v -> (Integer) v).max().orElseThrow();
    }

    private int min(String name) {
        return kind.prop(name, material).allowed.stream().mapToInt(v -> (Integer) v).min().orElseThrow();
    }

    private String render(Object value) {
        if (value instanceof Bisected.Half half && kind.doubleHalf) {
            return half == Bisected.Half.TOP ? "upper" : "lower";
        }
        if (value instanceof Enum<?> e) {
            return e.name().toLowerCase(Locale.ROOT);
        }
        return String.valueOf(value);
    }

    // ---- which interfaces and properties a material has ----

    private record Prop(Object def, List<Object> allowed) {
    }

    private static final class Kind {
        final Map<String, Prop> props = new TreeMap<>();
        final Set<Class<?>> types = new LinkedHashSet<>();
        Class<?>[] interfaces;
        boolean doubleHalf;

        Prop prop(String name, Material material) {
            Prop prop = props.get(name);
            if (prop == null) {
                throw new IllegalStateException(material + " has no block state " + name);
            }
            return prop;
        }

        void ints(String name, int min, int max, int def) {
            List<Object> allowed = new ArrayList<>();
            for (int i = min; i <= max; i++) {
                allowed.add(i);
            }
            props.put(name, new Prop(def, allowed));
        }

        void bool(String name, boolean def) {
            props.put(name, new Prop(def, List.of(false, true)));
        }

        void values(String name, Object def, List<?> allowed) {
            props.put(name, new Prop(def, List.copyOf(allowed)));
        }

        void facing(List<BlockFace> faces, BlockFace def) {
            types.add(Directional.class);
            values("facing", def, faces);
        }

        void waterlogged() {
            types.add(Waterlogged.class);
            bool("waterlogged", false);
        }

        void half(boolean doubleBlock) {
            types.add(Bisected.class);
            doubleHalf = doubleBlock;
            values("half", Bisected.Half.BOTTOM, List.of(Bisected.Half.values()));
        }

        void open() {
            types.add(Openable.class);
            bool("open", false);
        }

        void powered() {
            types.add(Powerable.class);
            bool("powered", false);
        }

        void lit(boolean def) {
            types.add(Lightable.class);
            bool("lit", def);
        }

        void sides(List<BlockFace> faces, boolean def) {
            types.add(MultipleFacing.class);
            for (BlockFace face : faces) {
                bool(face.name().toLowerCase(Locale.ROOT), def);
            }
        }

        /**
         * Properties are picked by material name and cover only part of each block's states,
         * unlike the Paper server, which gives every block all its states: doors have no hinge,
         * beds no part or occupied, chests no type, campfires no signal_fire and fence gates no
         * in_wall, so getAsString and parse differ from the server for these blocks. Trapdoors
         * also get no TrapDoor interface, so casting their data to TrapDoor fails here, where it
         * works on Paper.
         */
        static Kind of(Material material) {
            Kind k = new Kind();
            String n = material.name();
            if (n.endsWith("_STAIRS")) {
                k.types.add(Stairs.class);
                k.facing(HORIZONTAL, BlockFace.NORTH);
                k.half(false);
                k.values("shape", Stairs.Shape.STRAIGHT, List.of(Stairs.Shape.values()));
                k.waterlogged();
            } else if (n.endsWith("_SLAB")) {
                k.types.add(Slab.class);
                k.values("type", Slab.Type.BOTTOM, List.of(Slab.Type.values()));
                k.waterlogged();
            } else if (n.endsWith("_DOOR") && !n.endsWith("TRAPDOOR")) {
                k.types.add(Door.class);
                k.facing(HORIZONTAL, BlockFace.NORTH);
                k.half(true);
                k.open();
                k.powered();
            } else if (n.endsWith("_TRAPDOOR")) {
                k.facing(HORIZONTAL, BlockFace.NORTH);
                k.half(false);
                k.open();
                k.powered();
                k.waterlogged();
            } else if (n.endsWith("_LEAVES")) {
                k.types.add(Leaves.class);
                k.bool("persistent", false);
                k.ints("distance", 1, 7, 7);
                k.waterlogged();
            } else if (n.equals("BEEHIVE") || n.equals("BEE_NEST")) {
                k.types.add(Beehive.class);
                k.facing(HORIZONTAL, BlockFace.NORTH);
                k.ints("honey_level", 0, 5, 0);
            } else if (n.equals("RESPAWN_ANCHOR")) {
                k.types.add(RespawnAnchor.class);
                k.ints("charges", 0, 4, 0);
            } else if (n.equals("FARMLAND")) {
                k.types.add(Farmland.class);
                k.ints("moisture", 0, 7, 0);
            } else if (n.equals("CHISELED_BOOKSHELF")) {
                k.types.add(ChiseledBookshelf.class);
                k.facing(HORIZONTAL, BlockFace.NORTH);
                for (int slot = 0; slot < 6; slot++) {
                    k.bool("slot_" + slot + "_occupied", false);
                }
            } else {
                general(k, n);
            }
            k.types.add(BlockData.class);
            k.interfaces = k.types.toArray(new Class<?>[0]);
            return k;
        }

        private static void general(Kind k, String n) {
            int age = maxAge(n);
            if (age > 0) {
                k.types.add(Ageable.class);
                k.ints("age", 0, age, 0);
            }
            BlockFace facingDefault = facingDefault(n);
            if (facingDefault != null) {
                List<BlockFace> faces = allSixFacing(n) ? ALL_SIX
                        : n.equals("HOPPER") ? List.of(BlockFace.DOWN, BlockFace.NORTH, BlockFace.EAST,
                        BlockFace.SOUTH, BlockFace.WEST) : HORIZONTAL;
                k.facing(faces, facingDefault);
            }
            switch (n) {
                case "WATER", "LAVA" -> levelled(k, 0, 15, 0);
                case "WATER_CAULDRON", "POWDER_SNOW_CAULDRON" -> levelled(k, 1, 3, 1);
                case "COMPOSTER" -> levelled(k, 0, 8, 0);
                case "LIGHT" -> levelled(k, 0, 15, 15);
                default -> {
                }
            }
            if (n.equals("CAMPFIRE") || n.equals("SOUL_CAMPFIRE") || n.equals("REDSTONE_TORCH")
                    || n.equals("REDSTONE_WALL_TORCH")) {
                k.lit(true);
            } else if (n.equals("FURNACE") || n.equals("BLAST_FURNACE") || n.equals("SMOKER")
                    || n.endsWith("REDSTONE_ORE") || n.equals("REDSTONE_LAMP") || n.endsWith("CANDLE")
                    || n.endsWith("CANDLE_CAKE") || n.endsWith("COPPER_BULB")) {
                k.lit(false);
            }
            if (orientable(n)) {
                k.types.add(Orientable.class);
                if (n.equals("NETHER_PORTAL")) {
                    k.values("axis", Axis.X, List.of(Axis.X, Axis.Z));
                } else {
                    k.values("axis", Axis.Y, List.of(Axis.values()));
                }
            }
            if (n.endsWith("GLASS_PANE") || n.equals("IRON_BARS") || (n.endsWith("_FENCE"))) {
                k.sides(HORIZONTAL, false);
            } else if (n.equals("VINE")) {
                k.sides(List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP), false);
            } else if (n.equals("GLOW_LICHEN") || n.equals("SCULK_VEIN") || n.equals("CHORUS_PLANT")) {
                k.sides(ALL_SIX, false);
            } else if (n.equals("BROWN_MUSHROOM_BLOCK") || n.equals("RED_MUSHROOM_BLOCK") || n.equals("MUSHROOM_STEM")) {
                k.sides(ALL_SIX, true);
            }
            if (n.endsWith("_FENCE_GATE") || n.equals("BARREL")) {
                k.open();
            }
            if (n.equals("LEVER") || n.endsWith("_BUTTON") || n.endsWith("_FENCE_GATE") || n.equals("NOTE_BLOCK")
                    || n.equals("TRIPWIRE") || n.equals("LIGHTNING_ROD") || n.equals("REPEATER")
                    || (n.endsWith("_PRESSURE_PLATE") && !n.contains("WEIGHTED"))) {
                k.powered();
            }
            if (Set.of("TALL_GRASS", "LARGE_FERN", "SUNFLOWER", "LILAC", "ROSE_BUSH", "PEONY", "TALL_SEAGRASS",
                    "PITCHER_PLANT").contains(n)) {
                k.half(true);
            }
            if (waterloggable(n)) {
                k.waterlogged();
            }
        }

        private static void levelled(Kind k, int min, int max, int def) {
            k.types.add(Levelled.class);
            k.ints("level", min, max, def);
        }

        private static int maxAge(String n) {
            return switch (n) {
                case "WHEAT", "CARROTS", "POTATOES", "MELON_STEM", "PUMPKIN_STEM" -> 7;
                case "BEETROOTS", "NETHER_WART", "SWEET_BERRY_BUSH", "FROSTED_ICE" -> 3;
                case "COCOA" -> 2;
                case "CACTUS", "SUGAR_CANE", "FIRE" -> 15;
                case "KELP", "CAVE_VINES", "TWISTING_VINES", "WEEPING_VINES" -> 25;
                case "BAMBOO", "TORCHFLOWER_CROP" -> 1;
                case "CHORUS_FLOWER" -> 5;
                case "PITCHER_CROP", "MANGROVE_PROPAGULE" -> 4;
                default -> 0;
            };
        }

        private static boolean allSixFacing(String n) {
            return Set.of("BARREL", "OBSERVER", "DISPENSER", "DROPPER", "PISTON", "STICKY_PISTON", "END_ROD",
                    "LIGHTNING_ROD", "AMETHYST_CLUSTER", "SHULKER_BOX", "COMMAND_BLOCK", "CHAIN_COMMAND_BLOCK",
                    "REPEATING_COMMAND_BLOCK").contains(n) || n.endsWith("_AMETHYST_BUD") || n.endsWith("_SHULKER_BOX");
        }

        private static BlockFace facingDefault(String n) {
            if (n.equals("HOPPER")) {
                return BlockFace.DOWN;
            }
            if (n.equals("OBSERVER")) {
                return BlockFace.SOUTH;
            }
            if (Set.of("END_ROD", "LIGHTNING_ROD", "AMETHYST_CLUSTER", "SHULKER_BOX").contains(n)
                    || n.endsWith("_AMETHYST_BUD") || n.endsWith("_SHULKER_BOX")) {
                return BlockFace.UP;
            }
            if (allSixFacing(n)) {
                return BlockFace.NORTH;
            }
            boolean horizontal = Set.of("FURNACE", "BLAST_FURNACE", "SMOKER", "CHEST", "TRAPPED_CHEST", "ENDER_CHEST",
                    "WALL_TORCH", "SOUL_WALL_TORCH", "REDSTONE_WALL_TORCH", "CAMPFIRE", "SOUL_CAMPFIRE", "ANVIL",
                    "CHIPPED_ANVIL", "DAMAGED_ANVIL", "LECTERN", "CARVED_PUMPKIN", "JACK_O_LANTERN", "LOOM",
                    "STONECUTTER", "GRINDSTONE", "BELL", "LADDER", "END_PORTAL_FRAME", "REPEATER", "COMPARATOR",
                    "DECORATED_POT", "COCOA", "LEVER").contains(n)
                    || n.endsWith("_GLAZED_TERRACOTTA") || n.endsWith("_WALL_SIGN") || n.endsWith("_WALL_HANGING_SIGN")
                    || n.endsWith("_FENCE_GATE") || n.endsWith("_BED") || n.endsWith("_WALL_HEAD")
                    || n.endsWith("_WALL_SKULL") || n.endsWith("_BUTTON");
            return horizontal ? BlockFace.NORTH : null;
        }

        private static boolean orientable(String n) {
            if (n.equals("MELON_STEM") || n.equals("PUMPKIN_STEM") || n.equals("MUSHROOM_STEM") || n.startsWith("ATTACHED_")) {
                return false;
            }
            return n.endsWith("_LOG") || n.endsWith("_WOOD") || n.endsWith("_STEM") || n.endsWith("_HYPHAE")
                    || n.endsWith("_FROGLIGHT") || n.endsWith("BAMBOO_BLOCK")
                    || Set.of("BASALT", "POLISHED_BASALT", "HAY_BLOCK", "BONE_BLOCK", "QUARTZ_PILLAR", "PURPUR_PILLAR",
                    "CHAIN", "DEEPSLATE", "MUDDY_MANGROVE_ROOTS", "NETHER_PORTAL").contains(n);
        }

        private static boolean waterloggable(String n) {
            return n.endsWith("_FENCE") || (n.endsWith("_WALL") && !n.endsWith("_BANNER")) || n.endsWith("_SIGN")
                    || n.endsWith("GLASS_PANE") || n.endsWith("_AMETHYST_BUD") || n.endsWith("_CORAL")
                    || n.endsWith("_CORAL_FAN") || n.endsWith("_CORAL_WALL_FAN")
                    || (n.endsWith("CANDLE") && !n.endsWith("CANDLE_CAKE"))
                    || Set.of("CHEST", "TRAPPED_CHEST", "ENDER_CHEST", "CAMPFIRE", "SOUL_CAMPFIRE", "LANTERN",
                    "SOUL_LANTERN", "LADDER", "IRON_BARS", "CHAIN", "CONDUIT", "SCAFFOLDING", "AMETHYST_CLUSTER",
                    "POINTED_DRIPSTONE", "LIGHTNING_ROD", "DECORATED_POT", "LIGHT", "SEA_PICKLE", "HEAVY_CORE",
                    "MANGROVE_ROOTS", "GLOW_LICHEN", "SCULK_VEIN", "HANGING_ROOTS", "BIG_DRIPLEAF", "SMALL_DRIPLEAF",
                    "SCULK_SHRIEKER", "SCULK_SENSOR", "MANGROVE_PROPAGULE").contains(n);
        }
    }

    // ---- the proxy ----

    private static final class Handler implements InvocationHandler {
        private static final Map<Method, Optional<Method>> TARGETS = new ConcurrentHashMap<>();
        private final BlockDataImpl state;

        Handler(BlockDataImpl state) {
            this.state = state;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // An interface method with no public method of the same name and parameter types in
            // this class throws UnsupportedOperationException, whereas Paper implements them all.
            // Examples are RespawnAnchor.getCharges, Farmland.getMoisture, Beehive.setHoneyLevel,
            // Leaves.getDistance and setPersistent, Levelled.getMaximumLevel, BlockData.matches
            // and getAsString(boolean).
            Method target = method.getDeclaringClass() == Object.class ? method
                    : TARGETS.computeIfAbsent(method, Handler::find).orElse(null);
            if (target == null) {
                throw new UnsupportedOperationException("stand-in: " + method.getDeclaringClass().getSimpleName()
                        + "." + method.getName() + " is not implemented");
            }
            try {
                return target.invoke(state, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        private static Optional<Method> find(Method method) {
            try {
                Method candidate = BlockDataImpl.class.getMethod(method.getName(), method.getParameterTypes());
                Class<?> wanted = method.getReturnType();
                Class<?> given = candidate.getReturnType();
                boolean fits = wanted.isPrimitive() ? wanted == given : wanted.isAssignableFrom(given);
                return fits ? Optional.of(candidate) : Optional.empty();
            } catch (NoSuchMethodException e) {
                return Optional.empty();
            }
        }
    }
}
