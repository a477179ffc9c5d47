// Host stand-in: PlayerAnimator's ModifierLayer (a layer holding one animation plus modifiers such as fades).
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import java.util.ArrayList;
import java.util.List;
import org.jetbrains.annotations.Nullable;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    @Nullable private T animation;
    private final List<AbstractFadeModifier> fades = new ArrayList<>();

    public ModifierLayer() {}

    @Nullable public T getAnimation() { return animation; }

    /** Switches to the new animation (null = none) at once; the fade blends from the old one over its length. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, @Nullable T newAnimation) {
        fade.setBeginAnimation(animation);
        fades.add(fade);
        animation = newAnimation;
    }

    @Override
    public boolean isActive() {
        return (animation != null && animation.isActive()) || !fades.isEmpty();
    }

    @Override
    public void tick() {
        for (AbstractFadeModifier f : List.copyOf(fades)) {
            f.tick();
            if (!f.isActive()) fades.remove(f);
        }
        if (animation != null) animation.tick();
    }
}
