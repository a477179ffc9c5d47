// Host stand-in: Minecraft's ToastComponent (the shown toasts; time runs in client ticks, 20 a second).
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import org.jetbrains.annotations.Nullable;

public class ToastComponent {
    private static final int MAX_SHOWN = 5;

    private final List<Toast> shown = new ArrayList<>();
    private final List<Long> shownSince = new ArrayList<>();
    private long now;

    public void addToast(Toast toast) {
        shown.add(toast);
        shownSince.add(now);
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Toast> T getToast(Class<? extends T> type, Object token) {
        for (Toast t : shown) if (type.isInstance(t) && token.equals(t.getToken())) return (T) t;
        return null;
    }

    /** Stand-in: the client tick advances toast time by 50 ms. */
    public void tick() { now += 50; }

    /** Draws the first five toasts down the right edge; a toast whose render answers HIDE is dropped. */
    public void render(GuiGraphics g) {
        int y = 0;
        for (int i = 0; i < shown.size() && i < MAX_SHOWN; i++) {
            Toast t = shown.get(i);
            g.pose().pushPose();
            g.pose().translate(g.guiWidth() - t.width(), y, 800);
            Toast.Visibility v = t.render(g, this, now - shownSince.get(i));
            g.pose().popPose();
            if (v == Toast.Visibility.HIDE) {
                shown.remove(i);
                shownSince.remove(i);
                i--;
            } else {
                y += t.height();
            }
        }
    }

    /** Stand-in: the toasts now shown. */
    public List<Toast> shown() { return List.copyOf(shown); }

    /** Stand-in: restarts a toast's clock (an updated toast shows for its full time again). */
    void restart(Toast toast) {
        int i = shown.indexOf(toast);
        if (i >= 0) shownSince.set(i, now);
    }
}
