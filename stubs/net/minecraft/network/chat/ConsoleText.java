// Host stand-in helper (not in Minecraft): renders a Component as one console line, with its click commands.
package net.minecraft.network.chat;

public final class ConsoleText {
    private ConsoleText() {}

    /** Plain text; a part that runs or suggests a command on click is followed by " [/command]". */
    public static String render(Component c) {
        StringBuilder sb = new StringBuilder();
        append(c, sb);
        return sb.toString();
    }

    private static void append(Component c, StringBuilder sb) {
        sb.append(c.getContents().text());
        for (Component s : c.getSiblings()) append(s, sb);
        ClickEvent e = c.getStyle().getClickEvent();
        if (e != null && (e.getAction() == ClickEvent.Action.RUN_COMMAND || e.getAction() == ClickEvent.Action.SUGGEST_COMMAND))
            sb.append(" [").append(e.getValue()).append(']');
    }
}
