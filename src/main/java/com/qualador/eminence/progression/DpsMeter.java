package com.qualador.eminence.progression;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.character.ShadowCharacter;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.phys.Vec3;

/**
 * Measures a shadow's damage output against a training husk.
 * It summons a husk with no AI in front of the player, refills mana and clears cooldowns,
 * casts every slot repeatedly until the time is up, and reports the damage dealt per ability.
 * The husk's health is topped up after every hit.
 */
public final class DpsMeter {
    /**
     * Only one measuring session exists at a time. Starting a new one discards the previous dummy.
     */
    private static LivingEntity dummy;
    private static ServerPlayer who;
    private static long start, end;
    private static final Map<String, Float> BY = new LinkedHashMap<>();
    private static float total;
    private static int gen;

    private DpsMeter() {
    }

    public static void start(ServerPlayer p, int seconds) {
        if (dummy != null) dummy.discard();
        // Places the husk 3 blocks ahead along the player's yaw, ignoring pitch.
        Vec3 at = p.position().add(Vec3.directionFromRotation(0, p.getYRot()).scale(3));
        Husk h = EntityType.HUSK.create(p.serverLevel());
        if (h == null) return;
        // The husk faces back toward the player and stands at the player's height.
        h.moveTo(at.x, p.getY(), at.z, p.getYRot() + 180, 0);
        h.setNoAi(true);
        // Keeps the dummy from despawning during the run.
        h.setPersistenceRequired();
        var hp = h.getAttribute(Attributes.MAX_HEALTH);
        // 1024 health, topped up on every hit, keeps the dummy alive unless one hit deals 1024 or
        // more.
        if (hp != null) hp.setBaseValue(1024);
        h.setHealth(1024);
        p.serverLevel().addFreshEntity(h);
        dummy = h;
        who = p;
        BY.clear();
        total = 0;
        start = p.level().getGameTime();
        // Uses a long multiply in ticks, so 30 seconds ends 600 ticks after start.
        end = start + seconds * 20L;
        var d = ShadowService.data(p);
        // Mana is filled and cooldowns cleared so the run starts from the same state every time.
        d.setMana(ShadowService.maxMana(ShadowService.character(p), d.current()));
        d.clearCooldowns();
        gen++;
        loop();
    }

    /**
     * Faces the dummy and casts every slot, every four ticks, until the clock runs out.
     */
    private static void loop() {
        if (who == null || dummy == null) return;
        long now = who.level().getGameTime();
        if (now >= end) {
            report();
            return;
        }
        Vec3 d = dummy.position().subtract(who.position());
        // Turns the player toward the dummy using Minecraft's yaw convention, where 0 faces +Z.
        who.setYRot((float) Math.toDegrees(Math.atan2(-d.x, d.z)));
        ServerPlayer p = who;
        for (int slot = 0; slot < 5; slot++) {
            int s = slot;
            ShadowService.tryCast(p, s);
            // Each slot is released 16 ticks after its cast attempt, so held abilities charge that
            // long; the release goes to this session's player even after the report ends it.
            Scheduler.after(p.serverLevel(), 16, () -> ShadowService.release(p, s));
        }
        // Reschedules itself, giving each slot five cast attempts a second.
        int g = gen;
        Scheduler.after(who.serverLevel(), 4, () -> {
            if (g == gen) loop();
        });
    }

    /**
     * Counts a hit that landed on the dummy and restores its health.
     */
    public static void onDamage(LivingEntity target, float amount, String ability) {
        // Only hits on the current dummy during a live session are counted.
        if (target != dummy || who == null) return;
        total += amount;
        // Hits without an ability name are grouped under "?".
        BY.merge(ability == null ? "?" : ability, amount, Float::sum);
        target.setHealth(target.getMaxHealth());
    }

    private static void report() {
        // The rate uses the requested duration, not the time actually spent casting.
        float secs = (end - start) / 20f;
        ShadowCharacter ch = ShadowService.character(who);
        String head = String.format(Locale.ROOT, "[eminence] DPS %s lvl %d: total %.0f in %.0fs = %.1f/s",
                ch == null ? "?" : ch.id, ShadowService.data(who).current().level(), total, secs, total / secs);
        EminenceMod.LOGGER.info(head);
        who.sendSystemMessage(Component.literal(head));
        // Per-ability lines go only to the log, while the player sees just the summary.
        BY.forEach((k, v) -> {
            String line = String.format(Locale.ROOT, "[eminence]   %s %.0f (%.1f/s)", k, v, v / secs);
            EminenceMod.LOGGER.info(line);
        });
        if (dummy != null) dummy.discard();
        dummy = null;
        // Clearing the session stops both loop and onDamage from acting on it.
        who = null;
    }
}
