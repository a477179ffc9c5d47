// Host stand-in: Minecraft's ParticleTypes (the vanilla particle types the mod names, registered with their ids).
package net.minecraft.core.particles;

import com.mojang.serialization.MapCodec;
import io.netty.buffer.ByteBuf;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import org.joml.Vector3f;

public final class ParticleTypes {
    private ParticleTypes() {}

    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new BlockType(false));
    public static final ParticleType<BlockParticleOption> DUST_PILLAR = register("dust_pillar", new BlockType(false));
    public static final ParticleType<DustParticleOptions> DUST = register("dust", new DustType());
    public static final ParticleType<ItemParticleOption> ITEM = register("item", new ItemType());
    public static final SimpleParticleType ANGRY_VILLAGER = register("angry_villager", new SimpleParticleType(false));
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType(false));
    public static final SimpleParticleType CRIMSON_SPORE = register("crimson_spore", new SimpleParticleType(false));
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType(false));
    public static final SimpleParticleType DAMAGE_INDICATOR = register("damage_indicator", new SimpleParticleType(false));
    public static final SimpleParticleType EFFECT = register("effect", new SimpleParticleType(false));
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType(true));
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType(false));
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit", new SimpleParticleType(false));
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType(false));
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType(true));
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter", new SimpleParticleType(true));
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType(false));
    public static final SimpleParticleType FLASH = register("flash", new SimpleParticleType(true));
    public static final SimpleParticleType GLOW = register("glow", new SimpleParticleType(false));
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType(false));
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType(false));
    public static final SimpleParticleType ITEM_SLIME = register("item_slime", new SimpleParticleType(false));
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType(false));
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType(false));
    public static final SimpleParticleType NOTE = register("note", new SimpleParticleType(false));
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType(false));
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal", new SimpleParticleType(false));
    public static final SimpleParticleType SCULK_SOUL = register("sculk_soul", new SimpleParticleType(false));
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType(false));
    public static final SimpleParticleType SOUL = register("soul", new SimpleParticleType(true));
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType(false));
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack", new SimpleParticleType(true));
    public static final SimpleParticleType WAX_ON = register("wax_on", new SimpleParticleType(false));
    public static final SimpleParticleType WITCH = register("witch", new SimpleParticleType(false));

    private static <T extends ParticleType<?>> T register(String id, T type) {
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, ResourceLocation.withDefaultNamespace(id), type);
    }

    // The vanilla option types travel by stream codec; their map codecs (commands/data) are not part of the stand-in.
    private static final class BlockType extends ParticleType<BlockParticleOption> {
        BlockType(boolean overrideLimiter) { super(overrideLimiter); }
        @Override public MapCodec<BlockParticleOption> codec() { throw new UnsupportedOperationException("block particle map codec"); }
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, BlockParticleOption> streamCodec() {
            BlockType self = this;
            return new StreamCodec<ByteBuf, BlockParticleOption>() {
                @Override public BlockParticleOption decode(ByteBuf buf) {
                    // Only the block's registry id travels, as a plain int, and decoding gives
                    // that block's default state; Minecraft sends the full block state id, so
                    // properties such as facing survive there but are lost here.
                    return new BlockParticleOption(self, BuiltInRegistries.BLOCK.byId(buf.readInt()).defaultBlockState());
                }
                @Override public void encode(ByteBuf buf, BlockParticleOption o) {
                    buf.writeInt(BuiltInRegistries.BLOCK.getId(o.getState().getBlock()));
                }
            };
        }
    }

    private static final class DustType extends ParticleType<DustParticleOptions> {
        DustType() { super(false); }
        @Override public MapCodec<DustParticleOptions> codec() { throw new UnsupportedOperationException("dust particle map codec"); }
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, DustParticleOptions> streamCodec() {
            return new StreamCodec<ByteBuf, DustParticleOptions>() {
                @Override public DustParticleOptions decode(ByteBuf buf) {
                    return new DustParticleOptions(new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat()), buf.readFloat());
                }
                @Override public void encode(ByteBuf buf, DustParticleOptions o) {
                    buf.writeFloat(o.getColor().x()).writeFloat(o.getColor().y()).writeFloat(o.getColor().z()).writeFloat(o.getScale());
                }
            };
        }
    }

    private static final class ItemType extends ParticleType<ItemParticleOption> {
        ItemType() { super(false); }
        @Override public MapCodec<ItemParticleOption> codec() { throw new UnsupportedOperationException("item particle map codec"); }
        @Override public StreamCodec<? super RegistryFriendlyByteBuf, ItemParticleOption> streamCodec() {
            ItemType self = this;
            return new StreamCodec<RegistryFriendlyByteBuf, ItemParticleOption>() {
                @Override public ItemParticleOption decode(RegistryFriendlyByteBuf buf) {
                    return new ItemParticleOption(self, ItemStack.STREAM_CODEC.decode(buf));
                }
                @Override public void encode(RegistryFriendlyByteBuf buf, ItemParticleOption o) {
                    ItemStack.STREAM_CODEC.encode(buf, o.getItem());
                }
            };
        }
    }
}
