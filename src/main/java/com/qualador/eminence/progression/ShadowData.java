/*
 * Holds one player's progression state: the active character, lazily created per-character
 * progress, mana and resource pools, ability cooldowns paired with their full totals, faction and
 * unlocks, clamped tuning levers, pity counters, duel and tower records, escrowed items and a
 * saved raid return point. Most collection accessors hand out the live collections, so callers
 * change stored state directly. serializeNBT writes the state into one CompoundTag, and
 * deserializeNBT clears each collection before refilling it. Loading goes back through setLever
 * and setCooldown, so saved values get the same clamping and total rules as live calls.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.character.shadow.TrueShadowLevers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.INBTSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * Per-player progression state.
 *
 * <p>Progress is keyed by character. {@code active} may be empty, meaning no
 * character is currently being played.</p>
 */
public final class ShadowData implements INBTSerializable<CompoundTag> {
    /**
     * The empty string stands for no active character; setActive maps null to it, so active is
     * never null.
     */
    private String active = "";
    /**
     * Entries appear lazily through progress(), and each one is saved under the "progress"
     * compound keyed by character id.
     */
    private final Map<String, CharacterProgress> progress = new HashMap<>();
    private float mana;
    private float resource;
    /** ability id → remaining ticks; the full total is kept separately. */
    private final Map<String, Integer> cooldowns = new HashMap<>();
    /**
     * Kept in step with cooldowns: every path that removes a remaining-ticks entry also removes
     * its total.
     */
    private final Map<String, Integer> cooldownTotals = new HashMap<>();
    /** Time until which switching characters is locked. */
    private long switchLockedUntil;
    private boolean grimoireRead;
    private int grimoirePity;
    /** Allegiance; empty until picked. */
    private String faction = "";
    /** Characters unlocked for play. */
    private final Set<String> unlocked = new LinkedHashSet<>();
    private int daggerPity;
    private boolean openAll;
    /**
     * Starts true and is saved inverted as "noBreaking", so a tag without that key loads back as
     * true.
     */
    private boolean breaking = true;
    private boolean regenFood;
    /** Items held in escrow for the player. */
    private final List<ItemStack> escrow = new ArrayList<>();
    private int duelWins;
    private final Set<String> powers = new HashSet<>();
    private final Set<String> defeated = new HashSet<>();

    /** Saved return position (dimension, coordinates and rotation) for the raid. */
    private net.minecraft.nbt.@Nullable CompoundTag raidReturn;

    public net.minecraft.nbt.@Nullable CompoundTag raidReturn() {
        return raidReturn;
    }

    public void clearRaidReturn() { this.raidReturn = null; }

    /**
     * Replaces any earlier return point with a fresh tag holding all six values.
     */
    public void setRaidReturn(String dim, double x, double y, double z, float yaw, float pitch) {
        CompoundTag t = new CompoundTag();
        t.putString("dim", dim);
        t.putDouble("x", x);
        t.putDouble("y", y);
        t.putDouble("z", z);
        t.putFloat("yaw", yaw);
        t.putFloat("pitch", pitch);
        this.raidReturn = t;
    }
    /** Tunable values, keyed by {@link TrueShadowLevers} id. */
    private final Map<String, Float> levers = new HashMap<>();

    /** Current value of a lever; unset keys fall back to the lever's default,
     *  or 1 when the key is unknown. */
    public float lever(String key) {
        Float v = levers.get(key);
        if (v != null) return v;
        TrueShadowLevers.Lever l = TrueShadowLevers.get(key);
        // Example: lever("power") with nothing stored returns the default of the "power" lever
        // from TrueShadowLevers.
        return l == null ? 1f : l.def();
    }

    /** Set a lever, clamped to its bounds (unknown keys ignored). */
    public void setLever(String key, float value) {
        TrueShadowLevers.Lever l = TrueShadowLevers.get(key);
        // Unknown keys are dropped, so a loaded "levers" compound silently discards keys that
        // TrueShadowLevers does not define.
        if (l != null) levers.put(key, l.clamp(value));
    }

    public float tsPower() { return lever("power"); }
    public float tsRadius() { return lever("ts_atomic.radius"); }
    public float tsEvasion() { return lever("evasion"); }

    /**
     * Each value is clamped on its own by its lever's bounds.
     */
    public void setLevers(float power, float atomicRadius, float evasion) {
        setLever("power", power);
        setLever("ts_atomic.radius", atomicRadius);
        setLever("evasion", evasion);
    }

    public int duelWins() { return duelWins; }

    private int infusion;
    /** Highest tower floor reached. */
    private int towerBest;

    public int infusion() { return infusion; }
    /**
     * Floors at zero: setInfusion(-3) stores 0.
     */
    public void setInfusion(int v) { infusion = Math.max(0, v); }

    public int towerBest() { return towerBest; }
    /**
     * Only ever rises: with a best of 5, setTowerBest(3) keeps 5 and setTowerBest(7) stores 7.
     */
    public void setTowerBest(int v) { towerBest = Math.max(towerBest, v); }

    private int duelLosses;

    public int duelLosses() { return duelLosses; }

    public void addDuelResult(boolean won) {
        if (won) duelWins++;
        else duelLosses++;
    }

    public void setRegenFood(boolean v) { regenFood = v; }

    public boolean openAll() { return openAll; }
    public void setOpenAll(boolean v) { openAll = v; }

    /**
     * Tutorial.hint relies on add() returning false for a key already present, which is how each
     * hint is sent only once.
     */
    public Set<String> hints() { return hints; }

    /** Hint keys already shown to this player. */
    private final Set<String> hints = new HashSet<>();

    /** Whether this player may play a character. Secrets need an unlock; every
     *  other character must belong to the player's faction and be unlocked,
     *  unless {@link #openAll} is set. */
    public boolean canPlay(String id) {
        ShadowCharacter ch = ShadowCharacters.get(id);
        // The secret check comes before the null and faction checks, so a secret character needs
        // only an unlock, whatever the player's faction.
        if (ShadowCharacters.isSecret(id)) return unlocked.contains(id);
        // Own-faction characters need an unlock unless openAll is set.
        if (ch == null || !hasFaction() || !ch.faction.equals(faction)) return false;
        // Example: with faction "garden", a "garden" character that is not unlocked is playable
        // only when openAll is true.
        return openAll || unlocked.contains(id);
    }

    public Set<String> powers() { return powers; }
    public Set<String> defeated() { return defeated; }

    public long switchLockedUntil() { return switchLockedUntil; }
    public void setSwitchLockedUntil(long t) { this.switchLockedUntil = t; }

    public String active() { return active; }
    public boolean hasCharacter() { return !active.isEmpty(); }

    public void setActive(String id) {
        this.active = id == null ? "" : id;
    }

    public CharacterProgress progress(String character) {
        // computeIfAbsent stores the new entry, so merely reading an unknown id adds it to the map
        // and to the next save.
        return progress.computeIfAbsent(character, k -> new CharacterProgress());
    }

    /** Progress for the active character, or {@code null} when none is active. */
    public @Nullable CharacterProgress current() {
        return hasCharacter() ? progress(active) : null;
    }

    /** Live view of every character's progress. */
    public Map<String, CharacterProgress> allProgress() { return progress; }

    public float resource() { return resource; }
    /**
     * Only a lower bound is enforced; there is no upper cap here.
     */
    public void setResource(float r) { this.resource = Math.max(0, r); }

    public float mana() { return mana; }
    public void setMana(float m) { this.mana = Math.max(0, m); }

    // ---- Ability cooldowns (ability id → ticks remaining) ----
    public int cooldown(String ability) { return cooldowns.getOrDefault(ability, 0); }

    /**
     * Falls back to 1 rather than 0 when no total is recorded.
     */
    public int cooldownTotal(String ability) { return cooldownTotals.getOrDefault(ability, 1); }

    public void reduceCooldown(String ability, int ticks) {
        // Example: remaining 10, reduce by 4, leaves 6 with the total unchanged; reducing by 12
        // removes both entries. An absent ability goes negative and its removal does nothing.
        int c = cooldown(ability) - ticks;
        if (c <= 0) { cooldowns.remove(ability); cooldownTotals.remove(ability); }
        else cooldowns.put(ability, c);
    }

    /**
     * The total is set equal to ticks, and a zero or negative value clears the ability.
     */
    public void setCooldown(String ability, int ticks) {
        if (ticks <= 0) {
            cooldowns.remove(ability);
            cooldownTotals.remove(ability);
        } else {
            cooldowns.put(ability, ticks);
            cooldownTotals.put(ability, ticks);
        }
    }

    /** Sets the remaining ticks but records a separate full {@code total}
     *  (never less than {@code ticks}). */
    public void setCooldown(String ability, int ticks, int total) {
        if (ticks <= 0) {
            cooldowns.remove(ability);
            cooldownTotals.remove(ability);
        } else {
            cooldowns.put(ability, ticks);
            // The total never falls below the remaining ticks: setCooldown(a, 30, 20) stores a
            // total of 30.
            cooldownTotals.put(ability, Math.max(ticks, total));
        }
    }

    /** Live map of ability id → remaining ticks. */
    public Map<String, Integer> cooldowns() { return cooldowns; }

    /**
     * Counts every cooldown down by one tick and drops any that reach zero, together with its
     * total, in the same pass.
     */
    public void tickCooldowns() {
        if (cooldowns.isEmpty()) return;
        cooldowns.replaceAll((k, v) -> v - 1);
        // The lambda changes only cooldownTotals, a separate map, so removing entries while
        // iterating cooldowns stays within removeIf.
        cooldowns.entrySet().removeIf(e -> {
            if (e.getValue() <= 0) {
                cooldownTotals.remove(e.getKey());
                return true;
            }
            return false;
        });
    }

    public void clearCooldowns() {
        cooldowns.clear();
        cooldownTotals.clear();
    }

    // ---- Simple flags ----
    public boolean grimoireRead() { return grimoireRead; }
    public void setGrimoireRead(boolean v) { this.grimoireRead = v; }

    public int grimoirePity() { return grimoirePity; }
    public void setGrimoirePity(int v) { this.grimoirePity = v; }

    public String faction() { return faction; }
    /**
     * Null becomes the empty string, which hasFaction reads as no allegiance.
     */
    public void setFaction(String f) { this.faction = f == null ? "" : f; }
    public boolean hasFaction() { return !faction.isEmpty(); }

    public Set<String> unlocked() { return unlocked; }

    public int daggerPity() { return daggerPity; }
    public void setDaggerPity(int v) { this.daggerPity = v; }

    public boolean breaking() { return breaking; }
    public void setBreaking(boolean v) { this.breaking = v; }

    public boolean regenFood() { return regenFood; }

    public List<ItemStack> escrow() { return escrow; }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider provider) {
        CompoundTag t = new CompoundTag();
        t.putString("active", active);
        t.putFloat("mana", mana);
        t.putLong("switchLock", switchLockedUntil);
        t.putBoolean("grimoire", grimoireRead);
        t.putInt("grimoirePity", grimoirePity);
        t.putString("faction", faction);
        t.putInt("daggerPity", daggerPity);
        t.putBoolean("openAll", openAll);
        // Stored inverted so an absent key means breaking is on.
        t.putBoolean("noBreaking", !breaking);
        t.putBoolean("regenFood", regenFood);
        t.putInt("duelWins", duelWins);
        t.putInt("infusion", infusion);
        t.putInt("towerBest", towerBest);
        CompoundTag lv = new CompoundTag();
        levers.forEach(lv::putFloat);
        t.put("levers", lv);
        // A copy is stored so later changes to the live raidReturn tag do not alias the saved one.
        if (raidReturn != null) t.put("raidReturn", raidReturn.copy());
        ListTag pw = new ListTag();
        powers.forEach(p -> pw.add(StringTag.valueOf(p)));
        t.put("powers", pw);
        ListTag df = new ListTag();
        defeated.forEach(p -> df.add(StringTag.valueOf(p)));
        t.put("defeated", df);
        t.putInt("duelLosses", duelLosses);
        ListTag es = new ListTag();
        // Empty stacks are skipped and never written.
        for (var st : escrow) if (!st.isEmpty()) es.add(st.save(provider));
        t.put("escrow", es);
        ListTag u = new ListTag();
        unlocked.forEach(s -> u.add(StringTag.valueOf(s)));
        t.put("unlocked", u);

        ListTag h = new ListTag();
        hints.forEach(k -> h.add(StringTag.valueOf(k)));
        t.put("hints", h);

        CompoundTag p = new CompoundTag();
        progress.forEach((id, cp) -> p.put(id, cp.save()));
        t.put("progress", p);

        CompoundTag c = new CompoundTag();
        // Each entry is written as a two-int array, [remaining, total]; deserializeNBT accepts
        // only arrays of exactly this length.
        cooldowns.forEach((id, v) -> c.putIntArray(id, new int[]{v, cooldownTotal(id)}));
        t.put("cooldowns", c);
        return t;
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider provider, CompoundTag t) {
        // Missing keys fall back to the CompoundTag getter defaults: an empty string, zero or
        // false.
        this.active = t.getString("active");
        this.mana = t.getFloat("mana");
        this.switchLockedUntil = t.getLong("switchLock");
        this.grimoireRead = t.getBoolean("grimoire");
        this.grimoirePity = t.getInt("grimoirePity");
        this.faction = t.getString("faction");
        this.daggerPity = t.getInt("daggerPity");
        this.openAll = t.getBoolean("openAll");
        this.breaking = !t.getBoolean("noBreaking");
        this.regenFood = t.getBoolean("regenFood");
        this.duelWins = t.getInt("duelWins");
        this.infusion = t.getInt("infusion");
        this.towerBest = t.getInt("towerBest");
        // Legacy single keys are applied first, then the "levers" compound, so its values win for
        // "power", "ts_atomic.radius" and "evasion".
        levers.clear();
        // Legacy single-value keys seed the levers; the "levers" compound follows.
        if (t.contains("tsPower")) {
            // A missing legacy radius or evasion key reads as 0 and is then clamped to that
            // lever's bounds.
            setLevers(t.getFloat("tsPower"), t.getFloat("tsRadius"), t.getFloat("tsEvasion"));
        }
        CompoundTag lv = t.getCompound("levers");
        for (String k : lv.getAllKeys()) setLever(k, lv.getFloat(k));
        // Absent means no return point, so a previously held one is cleared.
        this.raidReturn = t.contains("raidReturn") ? t.getCompound("raidReturn").copy() : null;
        powers.clear();
        for (Tag e : t.getList("powers", Tag.TAG_STRING)) powers.add(e.getAsString());
        defeated.clear();
        for (Tag e : t.getList("defeated", Tag.TAG_STRING)) defeated.add(e.getAsString());
        this.duelLosses = t.getInt("duelLosses");
        escrow.clear();
        for (Tag e : t.getList("escrow", Tag.TAG_COMPOUND)) {
            // Stacks that fail to parse produce an empty Optional and are dropped.
            ItemStack.parse(provider, e).ifPresent(escrow::add);
        }
        unlocked.clear();
        for (Tag e : t.getList("unlocked", Tag.TAG_STRING)) unlocked.add(e.getAsString());

        hints.clear();
        for (Tag e : t.getList("hints", Tag.TAG_STRING)) hints.add(e.getAsString());

        progress.clear();
        CompoundTag p = t.getCompound("progress");
        // Each character's progress is rebuilt by CharacterProgress.load from its own
        // sub-compound.
        for (String id : p.getAllKeys()) progress.put(id, CharacterProgress.load(p.getCompound(id)));

        cooldowns.clear();
        cooldownTotals.clear();
        CompoundTag c = t.getCompound("cooldowns");
        for (String id : c.getAllKeys()) {
            int[] v = c.getIntArray(id);
            // Going through setCooldown drops non-positive remaining values and raises a smaller
            // total to the remaining count; arrays of any other length are ignored.
            if (v.length == 2) setCooldown(id, v[0], v[1]);
        }
    }

}
