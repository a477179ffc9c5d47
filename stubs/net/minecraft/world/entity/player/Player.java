// Host stand-in: Minecraft's Player (inventory, food, abilities, item cooldowns, drops and melee attack; the game mode is the subclass's).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import org.jetbrains.annotations.Nullable;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    protected FoodData foodData = new FoodData();
    private final Abilities abilities = new Abilities();
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    public final InventoryMenu inventoryMenu = new InventoryMenu();

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        setUUID(profile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public FoodData getFoodData() { return foodData; }
    public Abilities getAbilities() { return abilities; }
    public ItemCooldowns getCooldowns() { return cooldowns; }

    public abstract boolean isCreative();
    @Override public abstract boolean isSpectator();

    public boolean mayBuild() { return abilities.mayBuild; }
    /**
     * Always true in this stub; Minecraft refuses when both players are on the same team and it
     * forbids friendly fire.
     */
    public boolean canHarmPlayer(Player other) { return true; }
    public boolean isHurt() { return getHealth() > 0F && getHealth() < getMaxHealth(); }

    @Override public Component getName() { return Component.literal(gameProfile.getName()); }
    @Override public String getScoreboardName() { return gameProfile.getName(); }

    /** Chat (or the action bar when overlay): the server player prints it; a bare player drops it. */
    public void displayClientMessage(Component message, boolean overlay) { }
    public void sendSystemMessage(Component message) { }
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /** One player tick, wrapped in PlayerTickEvent.Pre/Post: the living tick, food, cooldowns, inventoryTick of the stacks. */
    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        if (!level().isClientSide && isAlive()) foodData.tick(this);
        cooldowns.tick();
        inventory.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }

    /** Creative and spectator players (invulnerable abilities) take only damage that bypasses invulnerability. */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also makes a player immune to drowning, fall, fire and freeze damage when the
        // matching game rule is off; this stub ignores those rules.
        return super.isInvulnerableTo(source) || (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY));
    }

    @Override
    public boolean canBeSeenAsEnemy() { return !abilities.invulnerable && super.canBeSeenAsEnemy(); }

    /** A melee hit on the target after AttackEntityEvent: ATTACK_DAMAGE as a player attack. */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) return;
        if (!target.isAttackable()) return;
        // Flat ATTACK_DAMAGE only: Minecraft also scales by the attack cooldown and adds critical
        // hits, sweeping, knockback and enchantment damage.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage)) setLastHurtMob(target);
    }

    // ---- equipment through the inventory ----
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
            default -> { }
        }
    }

    /** Puts the stack in the inventory; true when all of it went in. */
    public boolean addItem(ItemStack stack) { return inventory.add(stack); }

    // ---- dropping ----
    /** A toss (the drop key): posts ItemTossEvent, cancelled means nothing is thrown. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        ItemEntity item = createItemStackToDrop(stack, throwRandomly);
        if (item == null || level().isClientSide) return item;
        if (NeoForge.EVENT_BUS.post(new ItemTossEvent(item, this)).isCanceled()) return null;
        level().addFreshEntity(item);
        return item;
    }

    /** Throws the stack from the eyes, no event; during death drops it joins the captured drop list. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrowerName) {
        // includeThrowerName is ignored; Minecraft records this player as the thrower when it is
        // true.
        ItemEntity item = createItemStackToDrop(stack, throwRandomly);
        if (item == null || level().isClientSide) return item;
        if (capturedDrops != null) capturedDrops.add(item);
        else level().addFreshEntity(item);
        return item;
    }

    @Nullable
    private ItemEntity createItemStackToDrop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (throwRandomly) {
            double a = random.nextDouble() * Math.PI * 2, s = random.nextDouble() * 0.5;
            item.setDeltaMovement(-Math.sin(a) * s, 0.2, Math.cos(a) * s);
        } else {
            // Thrown exactly along the look direction; Minecraft adds a small random spread.
            item.setDeltaMovement(getLookAngle().scale(0.3).add(0, 0.1, 0));
        }
        return item;
    }

    /** On death the whole inventory is dropped (into LivingDropsEvent) unless the keepInventory rule is on. */
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        // Items with Curse of Vanishing are dropped too, where Minecraft destroys them before
        // dropping the inventory.
        if (level.getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) return;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.getItem(i);
            if (s.isEmpty()) continue;
            inventory.setItem(i, ItemStack.EMPTY);
            drop(s, true, false);
        }
    }
}
