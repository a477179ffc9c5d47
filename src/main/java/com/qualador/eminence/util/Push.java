package com.qualador.eminence.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Server-authoritative movement. Any force written server-side must also be pushed to the client,
 * or the client's prediction reverts it and the launch feels soft. These do both.
 */
public final class Push {
    private Push() {}

    public static void push(Entity e, double x, double y, double z) {
        // push adds to the current velocity, while set replaces it.
        e.push(x, y, z);
        sync(e);
    }

    public static void set(Entity e, Vec3 v) {
        e.setDeltaMovement(v);
        sync(e);
    }

    public static void set(Entity e, double x, double y, double z) {
        set(e, new Vec3(x, y, z));
    }

    /** Knockback that stays synced for players (entity.knockback does not mark hurtMarked). */
    public static void knockback(LivingEntity e, double strength, double x, double z) {
        e.knockback(strength, x, z);
        sync(e);
    }

    private static void sync(Entity e) {
        // hurtMarked makes the server send the player's velocity to their client. Other entities
        // get motion through normal tracking.
        if (e instanceof ServerPlayer sp) sp.hurtMarked = true;
    }
}
