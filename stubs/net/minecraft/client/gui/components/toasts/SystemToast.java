// Host stand-in: Minecraft's SystemToast (a title and message toast, one per id; the console prints it when shown).
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

public class SystemToast implements Toast {
    private final SystemToastId id;
    private Component title;
    @Nullable private Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        toasts.addToast(new SystemToast(id, title, message));
        // The toast is also printed to standard output, which the game does not do.
        announce(title, message);
    }

    public static void addOrUpdate(ToastComponent toasts, SystemToastId id, Component title, @Nullable Component message) {
        SystemToast t = toasts.getToast(SystemToast.class, id);
        if (t == null) {
            add(toasts, id, title, message);
        } else {
            t.reset(title, message);
            toasts.restart(t);
            announce(title, message);
        }
    }

    public void reset(Component title, @Nullable Component message) {
        this.title = title;
        this.message = message;
    }

    public Component getTitle() { return title; }
    @Nullable public Component getMessage() { return message; }

    @Override public SystemToastId getToken() { return id; }

    @Override
    public Visibility render(GuiGraphics g, ToastComponent toasts, long timeSinceLastVisible) {
        var font = Minecraft.getInstance().font;
        g.drawString(font, title, 18, message == null ? 12 : 7, 0xFFFFFF00, false);
        if (message != null) g.drawString(font, message, 18, 18, 0xFFFFFFFF, false);
        // The id's time is compared unscaled, with no background drawn; the game multiplies it by
        // the notification display-time setting.
        return timeSinceLastVisible < id.displayTime ? Visibility.SHOW : Visibility.HIDE;
    }

    private static void announce(Component title, @Nullable Component message) {
        var player = Minecraft.getInstance().player;
        String who = player == null ? "client" : player.getGameProfile().getName();
        System.out.println("[" + who + " toast] " + title.getString() + (message == null ? "" : " - " + message.getString()));
    }

    public static class SystemToastId {
        public static final SystemToastId PERIODIC_NOTIFICATION = new SystemToastId(10000L);

        final long displayTime;

        public SystemToastId(long displayTime) { this.displayTime = displayTime; }

        public SystemToastId() { this(5000L); }
    }
}
