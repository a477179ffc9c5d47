// Host stand-in: Minecraft's LootTable (pools of weighted item entries read from data/<ns>/loot_table JSON; no conditions or functions beyond set_count).
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    private LootTable(List<Pool> pools) { this.pools = pools; }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        ObjectArrayList<ItemStack> out = new ObjectArrayList<>();
        RandomSource rnd = params.getLevel().getRandom();
        for (Pool pool : pools) {
            int rolls = pool.rolls.roll(rnd);
            int total = 0;
            for (Entry e : pool.entries) total += e.weight;
            for (int r = 0; r < rolls && total > 0; r++) {
                int pick = rnd.nextInt(total);
                for (Entry e : pool.entries) {
                    pick -= e.weight;
                    if (pick >= 0) continue;
                    int count = e.count.roll(rnd);
                    if (e.item != null && count > 0) {
                        // Split into stacks no larger than the item's maximum.
                        ItemStack proto = new ItemStack(e.item);
                        int max = Math.max(1, proto.getMaxStackSize());
                        while (count > 0) {
                            int n = Math.min(count, max);
                            out.add(new ItemStack(e.item, n));
                            count -= n;
                        }
                    }
                    break;
                }
            }
        }
        return out;
    }

    /** Reads the subset of the loot table format the stand-in supports: pools, rolls, item/empty entries, weights, set_count. */
    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement pe : json.getAsJsonArray("pools")) {
            JsonObject p = pe.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            if (p.has("entries")) for (JsonElement ee : p.getAsJsonArray("entries")) {
                JsonObject e = ee.getAsJsonObject();
                String type = e.has("type") ? e.get("type").getAsString() : "minecraft:item";
                Item item = null;
                // Only entry types ending in item yield items; tag and loot_table entries, which
                // Minecraft expands, act here as empty entries that keep their weight.
                if (type.endsWith("item") && e.has("name"))
                    item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.get("name").getAsString()));
                Range count = Range.ONE;
                if (e.has("functions")) for (JsonElement fe : e.getAsJsonArray("functions")) {
                    JsonObject f = fe.getAsJsonObject();
                    // The add flag is ignored, so the count is always replaced, unlike Minecraft,
                    // which adds to the current count when it is set.
                    if (f.has("function") && f.get("function").getAsString().endsWith("set_count") && f.has("count"))
                        count = Range.of(f.get("count"));
                }
                int weight = e.has("weight") ? e.get("weight").getAsInt() : 1;
                entries.add(new Entry(item, Math.max(0, weight), count));
            }
            pools.add(new Pool(p.has("rolls") ? Range.of(p.get("rolls")) : Range.ONE, entries));
        }
        return new LootTable(pools);
    }

    private record Pool(Range rolls, List<Entry> entries) {}

    private record Entry(Item item, int weight, Range count) {}

    private record Range(float min, float max) {
        static final Range ONE = new Range(1, 1);

        static Range of(JsonElement e) {
            if (e.isJsonPrimitive()) { float v = e.getAsFloat(); return new Range(v, v); }
            JsonObject o = e.getAsJsonObject();
            if (o.has("value")) { float v = o.get("value").getAsFloat(); return new Range(v, v); }
            // A binomial provider has none of these keys, so it rolls 0 here instead of making
            // Minecraft's random draw.
            float min = o.has("min") ? o.get("min").getAsFloat() : 0, max = o.has("max") ? o.get("max").getAsFloat() : min;
            return new Range(min, max);
        }

        int roll(RandomSource rnd) {
            int lo = Math.round(min), hi = Math.round(max);
            return hi <= lo ? lo : lo + rnd.nextInt(hi - lo + 1);
        }
    }
}
