package com.qualador.eminence.character;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.Scaling;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillTree;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * A character profile: identity, five ability slots, a skill tree and a passive curve set.
 */
public final class ShadowCharacter {

    /**
     * Sizes both slot arrays; any index outside 0..SLOTS-1 makes the slot lookups return null.
     */
    public static final int SLOTS = 5;
    /** Slot index of the character's signature ability. */
    public static final int SIGNATURE_SLOT = 4;

    public final String id;
    public final int color;
    private final Ability[] slots;
    /**
     * Filled by withForm; a null entry means that slot has no override and the base ability shows
     * through.
     */
    private final Ability[] formSlots = new Ability[SLOTS];
    private boolean hasForm;
    /**
     * Starts as an empty immutable list so extras() and the search in ability() work without a
     * null check.
     */
    private List<Ability> extras = java.util.List.of();
    public final SkillTree tree;
    private final EnumMap<PassiveStat, Scaling> passives;
    /**
     * Stays null until withResource is called, which is what hasResource tests.
     */
    public String resource;
    public String faction = "garden";
    public int resourceColor;

    public ShadowCharacter(String id, int color, List<Ability> abilities, SkillTree tree, Map<PassiveStat, Scaling> passives) {
        // Checked before toArray: with more than five abilities, toArray would allocate a larger
        // array and slots would exceed SLOTS.
        if (abilities.size() > SLOTS) {
            throw new IllegalArgumentException("Too many abilities for " + id);
        }
        this.id = id;
        this.color = color;
        this.slots = abilities.toArray(new Ability[SLOTS]); // null-fills missing trailing slots
        this.tree = tree;
        // The EnumMap copy constructor throws IllegalArgumentException for an empty map that is
        // not itself an EnumMap, so an empty passives map fails here before the mana check.
        this.passives = new EnumMap<>(passives);
        // Both mana curves are required, so a map holding only MAX_MANA still fails.
        if (!passives.containsKey(PassiveStat.MAX_MANA) || !passives.containsKey(PassiveStat.MANA_REGEN)) {
            throw new IllegalArgumentException(id + " needs MAX_MANA and MANA_REGEN curves");
        }
    }

    public ShadowCharacter withResource(String key, int color) {
        this.resource = key;
        this.resourceColor = color;
        return this;
    }

    /**
     * Copies at most SLOTS entries by index; a shorter list leaves the remaining form slots
     * unchanged, and hasForm turns true even for an empty list.
     */
    public ShadowCharacter withForm(java.util.List<Ability> form) {
        for (int i = 0; i < form.size() && i < SLOTS; i++) {
            formSlots[i] = form.get(i);
        }
        this.hasForm = true;
        return this;
    }

    public ShadowCharacter inFaction(String faction) {
        this.faction = faction;
        return this;
    }

    /**
     * List.copyOf rejects null elements, which lets ability() read extras without a null check.
     */
    public ShadowCharacter withExtras(java.util.List<Ability> extras) {
        this.extras = java.util.List.copyOf(extras);
        return this;
    }

    public boolean hasForm() {
        return hasForm;
    }

    /**
     * Slot lookup honouring transformation: when transformed, a filled form slot overrides
     * the base slot; otherwise the base slot is returned.
     */
    public Ability slot(int i, boolean transformed) {
        // The bounds check keeps formSlots from throwing on a bad index. With transformed true and
        // formSlots[2] null, the call falls through to the base slots[2].
        if (transformed && i >= 0 && i < SLOTS && formSlots[i] != null) {
            return formSlots[i];
        }
        return slot(i);
    }

    /** The form's filled slots. */
    public java.util.List<Ability> formAbilities() {
        // Slot-index order with empty slots skipped, e.g. a form filling only slots 0 and 3 yields
        // two abilities.
        return java.util.Arrays.stream(formSlots).filter(java.util.Objects::nonNull).toList();
    }

    public boolean hasResource() {
        return resource != null;
    }

    public Ability slot(int i) {
        return i >= 0 && i < SLOTS ? slots[i] : null;
    }

    public List<Ability> abilities() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList();
    }

    /** The extra abilities set by withExtras; empty when none were given. */
    public List<Ability> extras() {
        return extras;
    }

    /** Any ability by id: the five slots, form slots, then extras. */
    public Ability ability(String id) {
        // The first match wins, so an id present in both base and form slots resolves to the base
        // ability.
        for (Ability a : slots) {
            if (a != null && a.id.equals(id)) {
                return a;
            }
        }
        for (Ability a : formSlots) {
            if (a != null && a.id.equals(id)) {
                return a;
            }
        }
        for (Ability a : extras) {
            if (a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    public Map<PassiveStat, Scaling> passives() {
        return passives;
    }

    /**
     * For id "alpha" this gives "character.eminence.alpha".
     */
    public String translationKey() {
        return "character.eminence." + id;
    }

    /**
     * For id "alpha" the path is "textures/gui/portrait/alpha.png".
     */
    public ResourceLocation portrait() {
        return EminenceMod.id("textures/gui/portrait/" + id + ".png");
    }
}
