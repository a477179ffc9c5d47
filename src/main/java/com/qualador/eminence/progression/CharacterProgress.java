/*
 * Holds one character's progression: level, XP, rebirth count, learned skills, per-ability
 * mastery, quest counters and completions, ability use counts and a set of lost entries. XP and
 * mastery gains roll over through repeated level-ups, each capped by its own maximum, and the
 * level-cap XP is cleared. rebirth wipes the level, XP, skills, mastery and quest state but keeps
 * usage and lost. save and load convert all of it to and from NBT tags under fixed keys.
 */
package com.qualador.eminence.progression;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Progress for a single character template.
 */
public final class CharacterProgress {
    private int level = 1;
    private int xp = 0;
    private int rebirths = 0;
    private final Set<String> skills = new HashSet<>();
    /**
     * Each array is [level, XP toward the next level]; addMastery creates entries lazily at [0,
     * 0].
     */
    private final Map<String, int[]> mastery = new HashMap<>(); // [level, xp]
    private final Map<String, Integer> quests = new HashMap<>();
    private final Set<String> completedQuests = new HashSet<>();
    private final Map<String, Integer> usage = new HashMap<>();
    private final java.util.Set<String> lost = new java.util.HashSet<>();

    public int level() {
        return level;
    }

    public int rebirths() {
        return rebirths;
    }

    public boolean reborn() {
        return rebirths > 0;
    }

    /**
     * Reset to level 1, clearing skills, mastery and quests.
     */
    public void rebirth() {
        // Usage counts and the lost set are not cleared, so they carry over across rebirths.
        rebirths++;
        level = 1;
        xp = 0;
        skills.clear();
        mastery.clear();
        quests.clear();
        completedQuests.clear();
    }

    public int xp() {
        return xp;
    }

    public Map<String, Integer> usage() {
        return usage;
    }

    public java.util.Set<String> lost() {
        return lost;
    }

    public void use(String ability) {
        usage.merge(ability, 1, Integer::sum);
    }

    public void spendRebirths(int n) {
        // Clamped at zero, so spending more rebirths than are held leaves 0 rather than a negative
        // count.
        rebirths = Math.max(0, rebirths - n);
    }

    public Set<String> skills() {
        return skills;
    }

    public Map<String, Integer> quests() {
        return quests;
    }

    public Set<String> completedQuests() {
        return completedQuests;
    }

    /**
     * Adds XP and levels up as far as possible, up to level 50. Returns levels gained.
     */
    public int addXp(int amount) {
        // Non-positive amounts are ignored, and once at the cap nothing is added, so XP stays 0 at
        // max level.
        if (amount <= 0 || level >= Leveling.MAX_LEVEL) return 0;
        xp += amount;
        int gained = 0;
        // Surplus carries into the next level; if xpToNext were 100 at level 1 and 150 at level 2,
        // adding 300 from 0 XP gives level 3 with 50 XP and returns 2.
        while (level < Leveling.MAX_LEVEL && xp >= Leveling.xpToNext(level)) {
            xp -= Leveling.xpToNext(level);
            level++;
            gained++;
        }
        // Any overflow past the cap is discarded.
        if (level >= Leveling.MAX_LEVEL) xp = 0;
        return gained;
    }

    public void setLevel(int level) {
        // Clamps into the range from 1 to MAX_LEVEL and drops partial XP.
        this.level = Math.max(1, Math.min(Leveling.MAX_LEVEL, level));
        xp = 0;
    }

    // ---- mastery ----

    public int masteryLevel(String ability) {
        int[] m = mastery.get(ability);
        return m == null ? 0 : m[0];
    }

    public int masteryXp(String ability) {
        int[] m = mastery.get(ability);
        return m == null ? 0 : m[1];
    }

    /**
     * Adds mastery XP, capped at level 10.
     */
    public boolean addMastery(String ability, int amount) {
        // Even a gain that levels nothing leaves a stored entry, which save then writes out.
        int[] m = mastery.computeIfAbsent(ability, k -> new int[2]);
        // Returns false without adding XP once the cap is reached.
        if (m[0] >= Mastery.MAX) return false;
        m[1] += amount;
        boolean up = false;
        while (m[0] < Mastery.MAX && m[1] >= Mastery.xpToNext(m[0])) {
            m[1] -= Mastery.xpToNext(m[0]);
            m[0]++;
            up = true;
        }
        // Zeroes XP at the cap, the same way addXp does.
        if (m[0] >= Mastery.MAX) m[1] = 0;
        return up;
    }

    public void setMastery(String ability, int lvl) {
        mastery.put(ability, new int[]{Math.max(0, Math.min(Mastery.MAX, lvl)), 0});
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("level", level);
        t.putInt("xp", xp);
        t.putInt("rebirths", rebirths);
        ListTag sk = new ListTag();
        skills.forEach(s -> sk.add(StringTag.valueOf(s)));
        t.put("skills", sk);
        CompoundTag m = new CompoundTag();
        mastery.forEach((k, v) -> m.putIntArray(k, v));
        t.put("mastery", m);
        CompoundTag q = new CompoundTag();
        quests.forEach(q::putInt);
        t.put("quests", q);
        ListTag done = new ListTag();
        completedQuests.forEach(s -> done.add(StringTag.valueOf(s)));
        t.put("done", done);
        CompoundTag u = new CompoundTag();
        usage.forEach(u::putInt);
        t.put("usage", u);
        ListTag ls = new ListTag();
        lost.forEach(s -> ls.add(StringTag.valueOf(s)));
        t.put("lost", ls);
        return t;
    }

    public static CharacterProgress load(CompoundTag t) {
        CharacterProgress p = new CharacterProgress();
        // A missing key reads as 0 and is clamped up to level 1.
        p.level = Math.max(1, Math.min(Leveling.MAX_LEVEL, t.getInt("level")));
        p.xp = t.getInt("xp");
        p.rebirths = t.getInt("rebirths");
        for (var s : t.getList("skills", Tag.TAG_STRING)) p.skills.add(s.getAsString());
        var m = t.getCompound("mastery");
        for (String k : m.getAllKeys()) {
            int[] v = m.getIntArray(k);
            // Arrays of any other length are dropped, so index 0 and 1 always exist for
            // masteryLevel and masteryXp.
            if (v.length == 2) p.mastery.put(k, v);
        }
        var q = t.getCompound("quests");
        for (String k : q.getAllKeys()) p.quests.put(k, q.getInt(k));
        for (var s : t.getList("done", Tag.TAG_STRING)) p.completedQuests.add(s.getAsString());
        var u = t.getCompound("usage");
        for (String k : u.getAllKeys()) p.usage.put(k, u.getInt(k));
        for (var s : t.getList("lost", Tag.TAG_STRING)) p.lost.add(s.getAsString());
        return p;
    }
}
