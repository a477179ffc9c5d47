// Host stand-in: Minecraft's CompoundTag (named tags; typed getters with defaults; binary payload).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags;

    /**
     * Keeps insertion order for writing and toString, while Minecraft's CompoundTag uses a hash
     * map, so its order can differ.
     */
    public CompoundTag() { this(new LinkedHashMap<>()); }
    CompoundTag(Map<String, Tag> tags) { this.tags = tags; }

    @Override public byte getId() { return TAG_COMPOUND; }
    public Set<String> getAllKeys() { return tags.keySet(); }
    public int size() { return tags.size(); }
    public boolean isEmpty() { return tags.isEmpty(); }

    public Tag put(String key, Tag value) {
        if (value == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, value);
    }
    public void putByte(String k, byte v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putShort(String k, short v) { tags.put(k, ShortTag.valueOf(v)); }
    public void putInt(String k, int v) { tags.put(k, IntTag.valueOf(v)); }
    public void putLong(String k, long v) { tags.put(k, LongTag.valueOf(v)); }
    public void putFloat(String k, float v) { tags.put(k, FloatTag.valueOf(v)); }
    public void putDouble(String k, double v) { tags.put(k, DoubleTag.valueOf(v)); }
    public void putString(String k, String v) { tags.put(k, StringTag.valueOf(v)); }
    public void putBoolean(String k, boolean v) { tags.put(k, ByteTag.valueOf(v)); }
    public void putIntArray(String k, int[] v) { tags.put(k, new IntArrayTag(v)); }
    public void putIntArray(String k, List<Integer> v) { tags.put(k, new IntArrayTag(v.stream().mapToInt(Integer::intValue).toArray())); }
    public void putUUID(String k, UUID id) { tags.put(k, new IntArrayTag(UUIDUtil.uuidToIntArray(id))); }

    public Tag get(String k) { return tags.get(k); }
    public byte getTagType(String k) { Tag t = tags.get(k); return t == null ? TAG_END : t.getId(); }
    public boolean contains(String k) { return tags.containsKey(k); }
    public boolean contains(String k, int type) {
        byte id = getTagType(k);
        if (id == type) return true;
        return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
    }
    public boolean hasUUID(String k) { return tags.get(k) instanceof IntArrayTag a && a.size() == 4; }
    public UUID getUUID(String k) {
        if (!(tags.get(k) instanceof IntArrayTag a) || a.size() != 4) throw new IllegalArgumentException("Not a UUID: " + k);
        return UUIDUtil.uuidFromIntArray(a.getAsIntArray());
    }

    private NumericTag num(String k) { return tags.get(k) instanceof NumericTag n ? n : null; }
    public byte getByte(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsByte(); }
    public short getShort(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsShort(); }
    public int getInt(String k) { NumericTag n = num(k); return n == null ? 0 : n.getAsInt(); }
    public long getLong(String k) { NumericTag n = num(k); return n == null ? 0L : n.getAsLong(); }
    public float getFloat(String k) { NumericTag n = num(k); return n == null ? 0f : n.getAsFloat(); }
    public double getDouble(String k) { NumericTag n = num(k); return n == null ? 0d : n.getAsDouble(); }
    public boolean getBoolean(String k) { return getByte(k) != 0; }
    public String getString(String k) { return tags.get(k) instanceof StringTag s ? s.getAsString() : ""; }
    public int[] getIntArray(String k) { return tags.get(k) instanceof IntArrayTag a ? a.getAsIntArray() : new int[0]; }
    public CompoundTag getCompound(String k) { return tags.get(k) instanceof CompoundTag c ? c : new CompoundTag(); }
    /** The list under k if its elements have the given type (or it is empty), else a new empty list. */
    public ListTag getList(String k, int elementType) {
        if (tags.get(k) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    public void remove(String k) { tags.remove(k); }

    /** Copies every entry of other into this one; compounds present on both sides merge recursively. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag oc && tags.get(e.getKey()) instanceof CompoundTag mine) mine.merge(oc);
            else tags.put(e.getKey(), e.getValue().copy());
        }
        return this;
    }

    @Override public CompoundTag copy() {
        Map<String, Tag> c = new LinkedHashMap<>();
        tags.forEach((k, v) -> c.put(k, v.copy()));
        return new CompoundTag(c);
    }

    /** Payload: each entry as type byte, name, value payload; then an end byte. */
    @Override public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().getId());
            out.writeUTF(e.getKey());
            e.getValue().write(out);
        }
        out.writeByte(TAG_END);
    }

    @Override public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && c.tags.equals(tags); }
    @Override public int hashCode() { return tags.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String k = e.getKey();
            // Keys print in map order here, while Minecraft's string form sorts them.
            sb.append(k.matches("[A-Za-z0-9._+-]+") ? k : StringTag.quote(k)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }
}
