package com.qualador.eminence.progression;

import com.qualador.eminence.network.Payloads;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * First-run hints. Each hint is sent once per player; the keys already shown
 * are kept server-side in {@link ShadowData#hints()}.
 */
public final class Tutorial {
    private Tutorial() {}

    /** Sends a one-shot hint. */
    public static void hint(ServerPlayer sp, String key) {
        ShadowData d = ShadowService.data(sp);
        // Set.add returns false if the key is already present. The hint is marked seen before the
        // packet is sent.
        if (!d.hints().add(key)) return; // already seen
        PacketDistributor.sendToPlayer(sp, new Payloads.Notice(Payloads.Notice.HINT, key, 0));
    }

    /** Called every tick; only checks conditions every 40 ticks (~2s). */
    public static void tick(ServerPlayer sp) {
        // Checks only every 40 ticks.
        if (sp.tickCount % 40 != 0) return;
        ShadowData d = ShadowService.data(sp);
        if (!d.hasFaction()) {
            hint(sp, "dagger");
            return; // nothing else applies until allegiance is chosen
        }
        // With a faction but no active character, no hint applies.
        if (!d.hasCharacter()) return;

        CharacterProgress p = d.current();
        // After about 20 seconds of play.
        if (sp.tickCount > 400) hint(sp, "abilities");
        // Higher levels pass the lower checks too; those hints are no-ops once seen.
        if (p.level() >= 2) hint(sp, "tree");
        if (p.level() >= 3) hint(sp, "gear");
        if (p.level() >= 4) hint(sp, "combat");
        if (p.level() >= 6) hint(sp, "quests");
        // Garden players see "rescue" only without openAll and "duty" only with it.
        if (p.level() >= 8 && "garden".equals(d.faction()) && !d.openAll()) hint(sp, "rescue");
        if (d.openAll() && "garden".equals(d.faction())) hint(sp, "duty");
    }
}
