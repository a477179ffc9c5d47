// Host stand-in: Minecraft's DifficultyInstance (regional difficulty from base difficulty and day time).
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base;
    private final float effective;

    public DifficultyInstance(Difficulty base, long dayTime, long inhabitedTime, float moonBrightness) {
        this.base = base;
        if (base == Difficulty.PEACEFUL) { this.effective = 0f; return; }
        float v = 0.75f;
        float day = Math.max(0f, Math.min(1f, (dayTime - 72000f) / 1440000f)) * 0.25f;
        float local = Math.max(0f, Math.min(1f, inhabitedTime / 3600000f)) * (base == Difficulty.HARD ? 1f : 0.75f);
        local += Math.max(0f, Math.min(day, moonBrightness * 0.25f));
        if (base == Difficulty.EASY) local *= 0.5f;
        this.effective = base.getId() * (v + day + local);
    }

    public Difficulty getDifficulty() { return base; }
    public float getEffectiveDifficulty() { return effective; }
}
