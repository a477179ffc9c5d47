/*
 * Keeps the relic powers a player holds in ShadowData's power collection and turns them into
 * multipliers and a max-health bonus. grant adds a key, reapplies the health modifier, notifies
 * the player, awards an achievement and syncs. damage, cooldown and reduction read the collection
 * each time they are called, and apply rebuilds the health modifier from it.
 */
package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The two relic powers. sid raises damage and shortens cooldowns; the heart of Diablos adds
 * max health and damage reduction.
 */
public final class Powers {

    private Powers() {
    }

    public static final String SID = "sid";
    public static final String DIABLOS = "diablos";

    /**
     * A fixed modifier id lets apply remove the old bonus before adding it again.
     */
    private static final ResourceLocation HEART = EminenceMod.id("heart_of_diablos");

    public static boolean has(ServerPlayer sp, String key) {
        return ShadowService.data(sp).powers().contains(key);
    }

    public static void grant(ServerPlayer sp, String key) {
        ShadowData d = ShadowService.data(sp);
        // If add reports no change, the grant stops here, so no messages, sound, achievement or
        // sync follow.
        if (!d.powers().add(key)) return;
        apply(sp);
        sp.sendSystemMessage(Component.translatable("power.eminence." + key + ".gained").withStyle(ChatFormatting.GOLD));
        sp.sendSystemMessage(Component.translatable("power.eminence." + key + ".desc").withStyle(ChatFormatting.GRAY));
        sp.level().playSound(null, sp.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1f, 0.8f);
        // Any key other than SID earns the diablos achievement.
        Achievements.grant(sp, key.equals(SID) ? "sealed_sid" : "sealed_diablos");
        ShadowService.sync(sp);
    }

    /**
     * Removes the HEART modifier and re-adds +20 max health only while DIABLOS is held, so
     * repeated calls leave at most one bonus.
     */
    public static void apply(ServerPlayer sp) {
        AttributeInstance hp = sp.getAttribute(Attributes.MAX_HEALTH);
        if (hp == null) return;
        hp.removeModifier(HEART);
        if (has(sp, DIABLOS)) {
            hp.addPermanentModifier(new AttributeModifier(HEART, 20, AttributeModifier.Operation.ADD_VALUE));
        }
    }

    public static float damage(ServerPlayer sp) {
        return has(sp, SID) ? 1.35f : 1f;
    }

    public static float cooldown(ServerPlayer sp) {
        return has(sp, SID) ? 0.75f : 1f;
    }

    public static float reduction(ServerPlayer sp) {
        return has(sp, DIABLOS) ? 0.10f : 0f;
    }
}
