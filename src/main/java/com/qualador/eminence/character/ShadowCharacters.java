/*
 * Keeps the roster of characters in one static map that bootstrap fills from each kit's create()
 * and, after them, from TrueForms. get looks characters up by id, and all exposes them read-only
 * in registration order. Registering an id twice throws, which stops bootstrap.
 */
package com.qualador.eminence.character;

import com.qualador.eminence.character.alpha.AlphaKit;
import com.qualador.eminence.character.beta.BetaKit;
import com.qualador.eminence.character.cult.LutheranKit;
import com.qualador.eminence.character.cult.NelsonKit;
import com.qualador.eminence.character.cult.ZenonKit;
import com.qualador.eminence.character.delta.DeltaKit;
import com.qualador.eminence.character.epsilon.EpsilonKit;
import com.qualador.eminence.character.eta.EtaKit;
import com.qualador.eminence.character.gamma.GammaKit;
import com.qualador.eminence.character.shadow.ShadowKit;
import com.qualador.eminence.character.shadow.TrueShadowKit;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.character.v1.V1Kit;
import com.qualador.eminence.character.zeta.ZetaKit;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/** Lookup for the character roster, keyed by id in registration order. */
public final class ShadowCharacters {

    /**
     * Insertion order is kept, so all() iterates in the order bootstrap registers characters.
     */
    private static final Map<String, ShadowCharacter> ALL = new LinkedHashMap<>();

    private ShadowCharacters() {
    }

    public static void bootstrap() {
        // A non-empty map counts as already bootstrapped, so repeated calls do nothing.
        if (!ALL.isEmpty()) {
            return;
        }
        register(ShadowKit.create());
        register(AlphaKit.create());
        register(BetaKit.create());
        register(GammaKit.create());
        register(DeltaKit.create());
        register(EpsilonKit.create());
        register(ZetaKit.create());
        register(EtaKit.create());
        register(ZenonKit.create());
        register(LutheranKit.create());
        register(NelsonKit.create());
        register(TrueShadowKit.create());
        register(V1Kit.create());
        // True forms come after the thirteen fixed kits, in the order TrueForms.characters()
        // yields them.
        TrueForms.characters().forEach(ShadowCharacters::register);
    }

    // Whether the character is one of the secret ones.
    public static boolean isSecret(String id) {
        // Matches fixed ids only, whether or not those characters are registered.
        return "true_shadow".equals(id) || "v1".equals(id);
    }

    private static void register(ShadowCharacter c) {
        // put returns the previous value; a non-null result means the id was already taken.
        if (ALL.put(c.id, c) != null) {
            throw new IllegalStateException("Duplicate character " + c.id);
        }
    }

    @Nullable
    public static ShadowCharacter get(String id) {
        // Null and empty ids return null without a map lookup; an unknown id also returns null.
        return id == null || id.isEmpty() ? null : ALL.get(id);
    }

    public static Collection<ShadowCharacter> all() {
        // A live read-only view: callers see the map's contents but cannot change them.
        return Collections.unmodifiableCollection(ALL.values());
    }
}
