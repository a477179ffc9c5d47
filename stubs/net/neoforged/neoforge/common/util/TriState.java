// Host stand-in: NeoForge's TriState (true, false, or the default).
package net.neoforged.neoforge.common.util;

public enum TriState { TRUE, DEFAULT, FALSE }
