// Host stand-in: Minecraft's Blocks (the vanilla blocks the mod and stand-in name, registered with their ids and mining tags).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    private Blocks() {}

    /**
     * Air is a plain Block here, so its render shape is MODEL; Minecraft's air block renders as
     * INVISIBLE.
     */
    public static final Block AIR = register("air", BlockBehaviour.Properties.of().noCollission().air().replaceable());
    public static final Block AMETHYST_BLOCK = register("amethyst_block", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 1.5F).sound(SoundType.AMETHYST));
    public static final Block BEDROCK = register("bedrock", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(-1.0F, 3600000.0F));
    public static final Block BLACKSTONE = register("blackstone", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F));
    public static final Block BLACK_GLAZED_TERRACOTTA = register("black_glazed_terracotta", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.4F, 1.4F));
    public static final Block CALCITE = register("calcite", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.75F, 0.75F));
    public static final Block CHISELED_QUARTZ_BLOCK = register("chiseled_quartz_block", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.8F, 0.8F));
    public static final Block CHISELED_STONE_BRICKS = register("chiseled_stone_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 6.0F));
    public static final Block CRACKED_DEEPSLATE_TILES = register("cracked_deepslate_tiles", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 6.0F));
    public static final Block CRYING_OBSIDIAN = register("crying_obsidian", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F).lightLevel(s -> 10));
    public static final Block DARK_PRISMARINE = register("dark_prismarine", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block DEEPSLATE_BRICKS = register("deepslate_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 6.0F));
    public static final Block DEEPSLATE_TILES = register("deepslate_tiles", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 6.0F));
    public static final Block END_STONE_BRICKS = register("end_stone_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(3.0F, 9.0F));
    public static final Block GILDED_BLACKSTONE = register("gilded_blackstone", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F));
    public static final Block MUD_BRICKS = register("mud_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 3.0F));
    public static final Block NETHER_BRICKS = register("nether_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2.0F, 6.0F));
    public static final Block OBSIDIAN = register("obsidian", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(50.0F, 1200.0F));
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.3F, 0.3F).lightLevel(s -> 15));
    public static final Block PACKED_MUD = register("packed_mud", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.0F, 3.0F));
    public static final Block PEARLESCENT_FROGLIGHT = register("pearlescent_froglight", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(0.3F, 0.3F).lightLevel(s -> 15));
    public static final Block POLISHED_ANDESITE = register("polished_andesite", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block POLISHED_BLACKSTONE = register("polished_blackstone", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(2.0F, 6.0F));
    public static final Block POLISHED_BLACKSTONE_BRICKS = register("polished_blackstone_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_BLACK).strength(1.5F, 6.0F));
    public static final Block POLISHED_DEEPSLATE = register("polished_deepslate", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(3.5F, 6.0F));
    public static final Block PRISMARINE_BRICKS = register("prismarine_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    /**
     * Some map colors differ from Minecraft, which gives purpur magenta, dark prismarine and
     * prismarine bricks the diamond color, packed mud dirt and the deepslate kinds the deepslate
     * color.
     */
    public static final Block PURPUR_BLOCK = register("purpur_block", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_PURPLE).strength(1.5F, 6.0F));
    public static final Block RED_GLAZED_TERRACOTTA = register("red_glazed_terracotta", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.4F, 1.4F));
    public static final Block RED_NETHER_BRICKS = register("red_nether_bricks", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(2.0F, 6.0F));
    /**
     * Without a sound() call a block plays stone sounds here, so sand, the froglights, nether
     * bricks and the deepslate kinds sound like stone, while Minecraft gives them their own sound
     * types.
     */
    public static final Block SAND = register("sand", BlockBehaviour.Properties.of().mapColor(MapColor.SAND).strength(0.5F, 0.5F));
    public static final Block SEA_LANTERN = register("sea_lantern", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(0.3F, 0.3F).sound(SoundType.GLASS).lightLevel(s -> 15));
    public static final Block SHROOMLIGHT = register("shroomlight", BlockBehaviour.Properties.of().mapColor(MapColor.COLOR_RED).strength(1.0F, 1.0F).lightLevel(s -> 15));
    public static final Block SMOOTH_QUARTZ = register("smooth_quartz", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(2.0F, 6.0F));
    public static final Block STONE = register("stone", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    public static final Block VERDANT_FROGLIGHT = register("verdant_froglight", BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(0.3F, 0.3F).lightLevel(s -> 15));
    public static final Block WHITE_GLAZED_TERRACOTTA = register("white_glazed_terracotta", BlockBehaviour.Properties.of().mapColor(MapColor.QUARTZ).strength(1.4F, 1.4F));

    static {
        // Tag memberships are bound in code here and only these exist; in Minecraft tags load from
        // data packs, which also put obsidian and crying obsidian in the tag for needing a diamond
        // tool.
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, AMETHYST_BLOCK);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, BLACKSTONE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, BLACK_GLAZED_TERRACOTTA);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, CALCITE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, CHISELED_QUARTZ_BLOCK);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, CHISELED_STONE_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, COBBLED_DEEPSLATE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, CRACKED_DEEPSLATE_TILES);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, CRYING_OBSIDIAN);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, DARK_PRISMARINE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, DEEPSLATE_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, DEEPSLATE_TILES);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, END_STONE_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, GILDED_BLACKSTONE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, MUD_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, NETHER_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, OBSIDIAN);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, POLISHED_ANDESITE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, POLISHED_BLACKSTONE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, POLISHED_BLACKSTONE_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, POLISHED_DEEPSLATE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, PRISMARINE_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, PURPUR_BLOCK);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, RED_GLAZED_TERRACOTTA);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, RED_NETHER_BRICKS);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, SMOOTH_QUARTZ);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, STONE);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_PICKAXE, WHITE_GLAZED_TERRACOTTA);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_SHOVEL, SAND);
        BuiltInRegistries.BLOCK.bindTag(BlockTags.MINEABLE_WITH_HOE, SHROOMLIGHT);
    }

    private static Block register(String id, BlockBehaviour.Properties properties) {
        // Every block is a plain Block with one state; in Minecraft sand is a falling block,
        // froglights have an axis and glazed terracotta has a facing.
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), new Block(properties));
    }
}
