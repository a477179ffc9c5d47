package com.qualador.eminence.combat;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.item.V1WeaponItem;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;

/**
 * The combat move roster: which move sits in each combat slot, chosen by the held weapon.
 */
public final class CombatMoves {

    /** First combat slot; the combat slots are 10-15. */
    public static final int FIRST_SLOT = 10;
    // The six combat slots. Only the move in each changes with the weapon, never the slot's role.
    public static final int STRIKE   = FIRST_SLOT;          // lead hit
    public static final int HEAVY    = FIRST_SLOT + 1;      // heavy hit
    public static final int TECH_1   = FIRST_SLOT + 2;      // technique 1
    public static final int TECH_2   = FIRST_SLOT + 3;      // technique 2
    public static final int ROLL     = FIRST_SLOT + 4;      // dodge
    public static final int GUARD    = FIRST_SLOT + 5;      // guard

    public static final Ability JAB              = new Moves.Jab();
    public static final Ability KNOCKBACK_PUNCH  = new Moves.KnockbackPunch();
    public static final Ability BARRAGE          = new Moves.Barrage();
    public static final Ability UPPERCUT         = new Moves.Uppercut();
    public static final Ability SWORD_STRIKE     = new Moves.SwordStrike();
    public static final Ability CLEAVE           = new Moves.Cleave();
    public static final Ability QUICK_SLASHES    = new Moves.QuickSlashes();
    public static final Ability PIROUETTE        = new Moves.Pirouette();
    public static final Ability GUARD_MOVE       = new Moves.Guard();
    // Heavy weapon moves.
    public static final Ability HEAVY_STRIKE     = new Moves.HeavyStrike();
    public static final Ability HEAVY_SLAM       = new Moves.HeavySlam();
    public static final Ability HEAVY_SPIN       = new Moves.HeavySpin();
    public static final Ability HEAVY_RISE       = new Moves.HeavyRise();

    // ── the v1's own techniques ──
    public static final Ability V1_FEEDBACKER     = new V1Moves.Feedbacker();
    public static final Ability V1_KNUCKLEBLASTER = new V1Moves.Knuckleblaster();
    public static final Ability V1_SLAM           = new V1Moves.Slam();
    public static final Ability V1_LAUNCHER       = new V1Moves.Launcher();
    public static final Ability V1_QUICKDRAW      = new V1Moves.QuickDraw();

    /**
     * Move-set kinds, indexing {@code SETS}. Each set is ordered by slot; the roll slot has no move.
     */
    public static final int FISTS_KIND = 0;
    public static final int BLADE_KIND = 1;
    public static final int HEAVY_KIND = 2;
    public static final int V1_KIND = 3;        // v1, not holding a weapon
    public static final int V1_GUN_KIND = 4;    // v1 holding a V1 weapon
    /**
     * Each array is indexed by slot minus FIRST_SLOT and must keep six entries in slot order.
     * Index 4, the roll, stays null.
     */
    private static final Ability[] FISTS     = {JAB, KNOCKBACK_PUNCH, BARRAGE, UPPERCUT, null, GUARD_MOVE};
    private static final Ability[] BLADE     = {SWORD_STRIKE, CLEAVE, QUICK_SLASHES, PIROUETTE, null, GUARD_MOVE};
    private static final Ability[] HEAVY_SET = {HEAVY_STRIKE, HEAVY_SLAM, HEAVY_SPIN, HEAVY_RISE, null, GUARD_MOVE};
    private static final Ability[] V1_SET    = {V1_FEEDBACKER, V1_KNUCKLEBLASTER, V1_SLAM, V1_LAUNCHER, null, GUARD_MOVE};
    private static final Ability[] GUN_SET   = {V1_QUICKDRAW, V1_KNUCKLEBLASTER, V1_SLAM, V1_LAUNCHER, null, GUARD_MOVE};
    /**
     * The position in this array must match the *_KIND constants.
     */
    private static final Ability[][] SETS    = {FISTS, BLADE, HEAVY_SET, V1_SET, GUN_SET};

    /** Every combat move, for id lookup. */
    public static final List<Ability> ALL = List.of(
            JAB, KNOCKBACK_PUNCH, BARRAGE, UPPERCUT,
            SWORD_STRIKE, CLEAVE, QUICK_SLASHES, PIROUETTE, GUARD_MOVE,
            HEAVY_STRIKE, HEAVY_SLAM, HEAVY_SPIN, HEAVY_RISE,
            V1_FEEDBACKER, V1_KNUCKLEBLASTER, V1_SLAM, V1_LAUNCHER, V1_QUICKDRAW);

    private CombatMoves() {}

    /**
     * Inclusive range: slots 10 to 15.
     */
    public static boolean isCombatSlot(int slot) { return slot >= FIRST_SLOT && slot <= GUARD; }

    public static final String ROLL_ID = "combat_roll";
    /**
     * Any id with the combat_ prefix counts, even if byId() cannot resolve it.
     */
    public static boolean isMove(String id) { return id != null && (id.startsWith("combat_") || id.equals(ROLL_ID)); }

    /** Resolve a move id, or null if it isn't a combat move. */
    public static Ability byId(String id) {
        // Linear scan over ALL. The roll is not in ALL, so byId(ROLL_ID) returns null.
        for (Ability a : ALL) if (a.id.equals(id)) return a;
        return null;
    }

    /** Armed = the main hand holds a sword (or anything in the swords tag), an axe, or a trident. */
    public static boolean armed(Player p) {
        ItemStack s = p.getMainHandItem();
        return !s.isEmpty() && (s.getItem() instanceof SwordItem || s.is(net.minecraft.tags.ItemTags.SWORDS)
                || s.getItem() instanceof AxeItem
                || s.getItem() instanceof TridentItem);
    }

    /** The move-set kind for the player's held item and active character: V1 weapon as v1, then
     *  heavy weapon, then any other weapon, else bare hands (v1 or not). */
    public static int kind(Player p) {
        boolean v1 = "v1".equals(com.qualador.eminence.progression.ShadowService.data(p).active());
        // A V1 weapon picks the gun set only for the v1 character. Otherwise it falls through to
        // the heavy and armed checks.
        if (v1 && p.getMainHandItem().getItem() instanceof V1WeaponItem) return V1_GUN_KIND;
        // Heavy is checked before armed, so a heavy sword or axe gets the heavy set, not the blade
        // set.
        if (HeavyWeapons.isHeavy(p.getMainHandItem())) return HEAVY_KIND;
        if (armed(p)) return BLADE_KIND;
        return v1 ? V1_KIND : FISTS_KIND;
    }

    /** The combat move for a slot, or null (empty slot / not a combat slot). */
    public static Ability forSlot(Player p, int slot) {
        if (!isCombatSlot(slot)) return null;
        // Returns null for the roll slot, since index 4 is empty in every set.
        return SETS[kind(p)][slot - FIRST_SLOT];
    }

    /** A set by fixed kind, without the roll slot. The kind is clamped into range. */
    public static List<Ability> set(int kind) {
        // Out-of-range kinds are clamped, so -1 becomes 0 and 9 becomes 4.
        Ability[] s = SETS[Math.max(0, Math.min(SETS.length - 1, kind))];
        // List.of rejects nulls, so entries 0 to 3 and 5 must be non-null in every set. The roll
        // at index 4 is skipped.
        return List.of(s[0], s[1], s[2], s[3], s[5]);
    }

    /** {@link #set(int)} for the blade or fists set. */
    public static List<Ability> set(boolean armed) { return set(armed ? BLADE_KIND : FISTS_KIND); }

    /** Half the held weapon's damage when armed, otherwise 0. */
    public static float weaponBonus(ServerPlayer p) {
        // Depends only on armed(), not on kind(). A heavy weapon that armed() does not accept
        // gives 0.
        if (!armed(p)) return 0f;
        float dmg = HeavyWeapons.weaponDamage(p);
        // For example, a weapon with 8 damage gives a bonus of 4.
        return dmg * 0.5f;
    }
}
