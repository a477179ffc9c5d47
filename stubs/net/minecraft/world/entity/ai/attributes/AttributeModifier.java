// Host stand-in: Minecraft's AttributeModifier (id, amount, operation).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public record AttributeModifier(ResourceLocation id, double amount, Operation operation) {
    public boolean is(ResourceLocation other) { return id.equals(other); }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putString("id", id.toString());
        t.putDouble("amount", amount);
        t.putString("operation", operation.getSerializedName());
        return t;
    }

    public static AttributeModifier load(CompoundTag t) {
        // An unknown operation name falls back to ADD_VALUE here, while the real loader gives null
        // for data it cannot read.
        Operation op = Operation.ADD_VALUE;
        for (Operation o : Operation.values()) if (o.getSerializedName().equals(t.getString("operation"))) op = o;
        return new AttributeModifier(ResourceLocation.parse(t.getString("id")), t.getDouble("amount"), op);
    }

    public enum Operation {
        ADD_VALUE("add_value", 0), ADD_MULTIPLIED_BASE("add_multiplied_base", 1), ADD_MULTIPLIED_TOTAL("add_multiplied_total", 2);
        private final String name;
        private final int id;
        Operation(String name, int id) { this.name = name; this.id = id; }
        public int id() { return id; }
        public String getSerializedName() { return name; }
    }
}
