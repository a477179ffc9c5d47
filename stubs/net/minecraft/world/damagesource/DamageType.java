// Host stand-in: Minecraft's DamageType (message id, scaling, exhaustion), as read from data/<ns>/damage_type/*.json.
package net.minecraft.world.damagesource;

import com.google.gson.JsonObject;

public record DamageType(String msgId, DamageScaling scaling, float exhaustion) {
    public DamageType(String msgId, float exhaustion) { this(msgId, DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER, exhaustion); }

    /** Stand-in: reads a damage type file ({"message_id", "exhaustion", "scaling"}). */
    public static DamageType fromJson(JsonObject json) {
        return new DamageType(json.get("message_id").getAsString(),
                json.has("scaling") ? DamageScaling.byName(json.get("scaling").getAsString()) : DamageScaling.WHEN_CAUSED_BY_LIVING_NON_PLAYER,
                json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0F);
    }
}
