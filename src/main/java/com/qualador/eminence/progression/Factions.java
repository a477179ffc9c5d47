package com.qualador.eminence.progression;

import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.entity.mob.ChildOfTheFirst;
import com.qualador.eminence.entity.mob.CultKnight;
import com.qualador.eminence.entity.mob.Impostor;
import com.qualador.eminence.entity.mob.Juggernaut;
import com.qualador.eminence.entity.mob.Lutheran;
import com.qualador.eminence.entity.mob.MidgarBosses;
import com.qualador.eminence.entity.mob.Possessed;
import com.qualador.eminence.entity.mob.Zenon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The two sides a player can join: the <b>Shadow Garden</b> and the
 * <b>Cult</b>.
 */
public final class Factions {
    /**
     * Faction ids.
     */
    public static final String GARDEN = "garden", CULT = "cult";

    /**
     * Where in each tree we drop a new recruit.
     */
    public static final String GARDEN_START = "shadow", CULT_START = "zenon";
    /**
     * Garden recruits freed in this order, one per Possessed brought down.
     */
    public static final List<String> GARDEN_RESCUES = List.of(
            "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta");

    /* ---------------------------------------------------------------------- */

    private Factions() { }

    /**
     * Dedicated servers, LAN sessions, or more than one player online.
     */
    public static boolean multiplayer(MinecraftServer server) {
        // Any one of these is enough. An open LAN world counts even with one player.
        return !server.isSingleplayer() || server.isPublished() || server.getPlayerCount() > 1;
    }

    public static String of(Player p) {
        // Anything that is not a ServerPlayer gets "", which sameSide and isVillain read as no
        // faction.
        return p instanceof ServerPlayer sp ? ShadowService.data(sp).faction() : "";
    }

    /**
     * Mobs that fight for the Cult.
     */
    public static boolean isCultCreature(Entity e) {
        return e instanceof CultKnight || e instanceof Impostor || e instanceof ChildOfTheFirst
                || e instanceof Juggernaut || e instanceof Zenon || e instanceof Lutheran;
    }

    public static boolean isVillain(Entity e) {
        if (e instanceof ServerPlayer sp) return CULT.equals(ShadowService.data(sp).faction());
        return isCultCreature(e);
    }

    /**
     * True when both players have chosen the same faction.
     */
    public static boolean sameSide(Player a, Player b) {
        String fa = of(a), fb = of(b);
        // Two players with no faction are not on the same side.
        return !fa.isEmpty() && fa.equals(fb);
    }

    /**
     * Pre-faction saves: if you had progress, you were Garden, and your
     * Garden characters come with the side.
     */
    public static void migrate(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        // Players who already have a faction, or who have no progress, are left alone, so this can
        // run on every login.
        if (d.hasFaction() || d.allProgress().isEmpty()) return;
        d.setFaction(GARDEN);
        for (String id : d.allProgress().keySet()) {
            ShadowCharacter c = ShadowCharacters.get(id);
            // Unknown ids and Cult characters are not carried over.
            if (c != null && c.faction.equals(GARDEN)) d.unlocked().add(id);
        }
        d.unlocked().add(GARDEN_START);
        // Marks these hints as already seen.
        d.hints().addAll(List.of("dagger", "menu", "abilities", "tree", "gear", "combat", "quests")); // veterans skip the lessons
    }

    /**
     * Keeps the open-world flag in step with whether the server is multiplayer.
     */
    public static void refreshOpen(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        boolean open = multiplayer(sp.server);
        if (d.openAll() != open) {
            d.setOpenAll(open);
            ShadowService.sync(sp);
        }
    }

    /**
     * Taking the oath.
     */
    public static void choose(ServerPlayer sp, String faction) {
        ShadowData d = ShadowService.data(sp);
        // The oath is taken once. Names other than GARDEN or CULT are ignored.
        if (d.hasFaction() || (!GARDEN.equals(faction) && !CULT.equals(faction))) return;
        d.setFaction(faction);

        String start = GARDEN.equals(faction) ? GARDEN_START : CULT_START;
        d.unlocked().add(start);
        refreshOpen(sp);
        ShadowService.selectCharacter(sp, start, true);

        sp.level().playSound(null, sp.blockPosition(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.8f, 0.6f);

        sp.sendSystemMessage(Component.translatable("faction.eminence." + faction + ".joined")
                .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD));
        Tutorial.hint(sp, "menu");

        Achievements.grant(sp, "choose_side");
        Achievements.check(sp);
    }

    /**
     * Adds a character to the roster; false if already unlocked or unknown.
     */
    public static boolean unlock(ServerPlayer sp, String id) {
        ShadowData d = ShadowService.data(sp);
        // The id is added before the lookup. A repeat returns false with no message, and an
        // unknown id stays in the set while returning false.
        if (!d.unlocked().add(id)) return false;
        ShadowCharacter c = ShadowCharacters.get(id);
        if (c == null) return false;

        sp.sendSystemMessage(Component.translatable("faction.eminence.joined",
                        Component.translatable(c.translationKey()).withStyle(s -> s.withColor(c.color)))
                .withStyle(ChatFormatting.GOLD));
        sp.sendSystemMessage(Component.translatable("faction.eminence.joined." + id)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC)); // flavour line

        sp.level().playSound(null, sp.blockPosition(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 1f, 1.1f);
        ShadowService.sync(sp);
        Achievements.check(sp);
        return true;
    }

    /**
     * Kill rewards: Possessed free Garden recruits; for the Cult, Alexia and
     * Iris bring in new members.
     */
    public static void onKill(ServerPlayer sp, LivingEntity dead) {
        // The Possessed check comes before the Cult filter. onPossessedDown makes its own Garden
        // check.
        if (dead instanceof Possessed) onPossessedDown(sp);
        if (!CULT.equals(ShadowService.data(sp).faction())) return;
        if (dead instanceof MidgarBosses.Alexia) unlock(sp, "lutheran");
        if (dead instanceof MidgarBosses.Iris) unlock(sp, "nelson");
    }

    /**
     * Frees the next Garden recruit not yet unlocked.
     */
    public static void onPossessedDown(ServerPlayer sp) {
        ShadowData d = ShadowService.data(sp);
        if (!GARDEN.equals(d.faction())) return;
        // List order decides who comes next. Once all seven are unlocked, a kill frees no one.
        for (String id : GARDEN_RESCUES) {
            if (!d.unlocked().contains(id)) {
                unlock(sp, id);
                return;
            }
        }
    }
}
