/*
 * Turns stat and passive enums and their numbers into translated, player-facing text for skill
 * descriptions. statName and passiveName build translation keys from the lower-cased enum name,
 * while value and passiveValue convert raw numbers into display units. effects combines these with
 * fmt and pct into one coloured line for each modifier and each passive of a skill node.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.skill.Modifier;
import com.qualador.eminence.skill.PassiveMod;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Player-facing names and values for stats. */
public final class StatText {

    private StatText() {

    }

    public static Component statName(Stat s) {
        // Key comes from the lower-cased enum name, so renaming a constant needs a matching
        // language entry; Locale.ROOT keeps lower-casing the same under any default locale.
        return Component.translatable("stat.eminence." + s.name().toLowerCase(Locale.ROOT));
    }

    public static Component passiveName(PassiveStat s) {
        return Component.translatable("passive.eminence." + s.name().toLowerCase(Locale.ROOT));
    }

    /** A stat's base value in the units people actually think in. */
    public static Component value(Stat s, float v) {
        return switch (s){
            // Times are held in ticks, 20 per second, so 30 shows as 1.5 seconds.
            case DURATION, CHANNEL, COOLDOWN -> Component.translatable("unit.eminence.seconds", fmt(v / 20f));
            case RADIUS, RANGE -> Component.translatable("unit.eminence.blocks", fmt(v));
            // The small epsilon makes a float such as 2.99999 still floor to 3.
            case COUNT -> Component.literal(String.valueOf((int) Math.floor(v + 0.0001f)));
            case SPREAD -> Component.literal(Math.round(v) + "°");
            case MANA_COST -> Component.literal(String.valueOf(Math.round(v)));
            default -> Component.literal(fmt(v));
        };
    }

    public static Component passiveValue(PassiveStat s, float v) {
        return switch (s){
            // Fractions show as percent: 0.15 becomes 15%.
            case MOVE_SPEED, DAMAGE_REDUCTION, LIFESTEAL -> Component.literal(Math.round(v * 100) + "%");
            case MANA_REGEN -> Component.translatable("unit.eminence.per_second", fmt(v));
            // Health is counted in half-heart points, so 4 shows as +2 hearts.
            case MAX_HEALTH -> Component.literal("+" + fmt(v / 2) + " ❤");
            default -> Component.literal(fmt(v));
        };
    }

    public static String fmt(float v) {
        // Values within 0.05 of a whole number print with no decimals: 2.97 gives 3, while 2.94
        // gives 2.9.
        if (Math.abs(v - Math.round(v)) < 0.05f){
            return String.valueOf(Math.round(v));
        }
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private static String pct(float m) {
        // Only positive values get a plus; negatives carry their own minus, so -0.25 gives -25%.
        return (m > 0 ? "+" : "") + Math.round(m * 100) + "%";
    }

    /** "+25% Cooldown · <ability>" per modifier, green when it helps, red when it hurts; passives are green. */
    public static List<Component> effects(ShadowCharacter ch, SkillNode node) {
        List<Component> out = new ArrayList<>();
        for (Modifier m : node.modifiers){
            Component target = m.abilityId() == null ? Component.translatable("skill.eminence.all_abilities") : abilityName(ch, m.abilityId());
            MutableComponent line = Component.empty();
            if (m.add() != 0f){
                // The sign is written before the formatted magnitude, so an add of -40 on a tick
                // stat reads "-" then 2 seconds.
                Component val = value(m.stat(), Math.abs(m.add()));
                line.append((m.add() > 0 ? "+" : "-")).append(val).append(" ");
            }
            if (m.mult() != 0f){
                line.append(pct(m.mult()) + " ");
            }
            line.append(statName(m.stat()))
                    .append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(target);
            // Judged by the sum of add and mult: when lowerIsBetter is true a negative total is
            // green, otherwise a positive one is; a zero total is red.
            boolean good = m.stat().lowerIsBetter() ? m.add() + m.mult() < 0 : m.add() + m.mult() > 0;
            out.add(line.withStyle(good ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        for (PassiveMod pm : node.passives){
            MutableComponent line = Component.empty();
            if (pm.add() != 0f){
                // Passive adds are always prefixed with a plus sign.
                line.append("+").append(passiveValue(pm.stat(), pm.add())).append(" ");
            }
            if (pm.mult() != 0f){
                line.append(pct(pm.mult()) + " ");
            }
            line.append(passiveName(pm.stat()));
            out.add(line.withStyle(ChatFormatting.GREEN));
        }
        return out;
    }

    public static Component abilityName(ShadowCharacter ch, String abilityId) {
        Ability a = ch.ability(abilityId);
        // Falls back to the raw id when the character has no such ability.
        return a == null ? Component.literal(abilityId) : Component.translatable(a.translationKey());
    }
}
