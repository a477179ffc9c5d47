/*
 * Declares the attachment type that holds player progression and registers it lazily in the mod's
 * namespace.
 */
package com.qualador.eminence.registry;

import com.qualador.eminence.progression.ShadowData;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Attachment types. Player progression lives in a serializable attachment. */
public final class ModAttachments {
    private ModAttachments() {}

    public static final DeferredRegister<AttachmentType<?>> REGISTER =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eminence");

    /**
     * ShadowData::new supplies a default instance the first time a holder reads the attachment.
     * Being serializable, ShadowData is written to and read from NBT along with the holder's saved
     * data.
     */
    public static final Supplier<AttachmentType<ShadowData>> SHADOW_DATA = REGISTER.register(
            "shadow_data",
            () -> AttachmentType.serializable(ShadowData::new)
                    .copyOnDeath() // keep the data across death
                    .build());
}
