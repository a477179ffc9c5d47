// Host stand-in: FML's ModList (the loaded mods: minecraft, neoforge and the containers the launcher creates).
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {}

    public static ModList get() { return INSTANCE; }

    void add(ModContainer container) { mods.put(container.getModId(), container); }

    public boolean isLoaded(String modId) {
        return modId.equals("minecraft") || modId.equals("neoforge") || mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) { return Optional.ofNullable(mods.get(modId)); }
}
