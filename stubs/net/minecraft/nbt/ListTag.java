// Host stand-in: Minecraft's ListTag (a list of tags of one type).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), (byte) TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public int getElementType() { return type; }
    @Override public byte getId() { return TAG_LIST; }
    @Override public int size() { return list.size(); }
    @Override public Tag get(int i) { return list.get(i); }

    @Override public Tag set(int i, Tag t) {
        check(t);
        return list.set(i, t);
    }
    @Override public void add(int i, Tag t) {
        check(t);
        list.add(i, t);
    }
    @Override public Tag remove(int i) {
        Tag t = list.remove(i);
        if (list.isEmpty()) type = TAG_END;
        return t;
    }
    @Override public void clear() { list.clear(); type = TAG_END; }

    private void check(Tag t) {
        if (t.getId() == TAG_END) throw new UnsupportedOperationException("Can't add an end tag to a list");
        if (type == TAG_END) type = t.getId();
        else if (type != t.getId()) throw new UnsupportedOperationException("Trying to add tag of type " + t.getId() + " to list of " + type);
    }

    public CompoundTag getCompound(int i) { return i >= 0 && i < size() && get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < size() && get(i) instanceof ListTag l ? l : new ListTag(); }
    public String getString(int i) { return i >= 0 && i < size() ? (get(i) instanceof StringTag s ? s.getAsString() : get(i).toString()) : ""; }
    public int getInt(int i) { return i >= 0 && i < size() && get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public float getFloat(int i) { return i >= 0 && i < size() && get(i) instanceof FloatTag t ? t.getAsFloat() : 0f; }
    public double getDouble(int i) { return i >= 0 && i < size() && get(i) instanceof DoubleTag t ? t.getAsDouble() : 0d; }

    @Override public ListTag copy() {
        List<Tag> c = new ArrayList<>(list.size());
        for (Tag t : list) c.add(t.copy());
        return new ListTag(c, type);
    }

    @Override public void write(DataOutput out) throws IOException {
        out.writeByte(list.isEmpty() ? TAG_END : type);
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override public boolean equals(Object o) { return o instanceof ListTag l && l.list.equals(list); }
    @Override public int hashCode() { return list.hashCode(); }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) sb.append(i == 0 ? "" : ",").append(list.get(i));
        return sb.append(']').toString();
    }
}
