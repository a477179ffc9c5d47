package com.qualador.eminence.entity.mob;

/**
 * A mob that reports which skin it wears, by id.
 */
public interface SkinnedMob {

    /**
     * Returns the id of the skin this mob wears.
     */
    String skin();
}
