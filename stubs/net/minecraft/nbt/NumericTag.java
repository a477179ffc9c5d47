// Host stand-in: Minecraft's NumericTag (common base of the number tags).
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract long getAsLong();
    public abstract int getAsInt();
    public abstract double getAsDouble();
    public abstract float getAsFloat();
    public abstract Number getAsNumber();
    public short getAsShort() { return (short) getAsInt(); }
    public byte getAsByte() { return (byte) getAsInt(); }
    @Override public Tag copy() { return this; }
    /**
     * NaN equals NaN here, while Minecraft's float and double tags compare with ==.
     */
    @Override public boolean equals(Object o) { return o != null && o.getClass() == getClass() && ((NumericTag) o).getAsNumber().equals(getAsNumber()); }
    @Override public int hashCode() { return getAsNumber().hashCode(); }
}
