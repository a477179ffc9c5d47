/*
 * Builds the mod's single creative tab, with its title taken from a translation key and the codex
 * item as its icon.
 */
package com.qualador.eminence.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTab {
    private ModCreativeTab() {}

    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "eminence");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN =
            REGISTER.register("main", () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.eminence"))
                    .icon(() -> ModItems.SHADOW_CODEX.get().getDefaultInstance())
                    .displayItems((params, out) -> ModItems.REGISTER.getEntries().forEach(item -> {
                        if (!ModItems.hidden(item.get())) out.accept(item.get());
                    }))
                    .build());
}
