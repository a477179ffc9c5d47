/*
 * A client screen with two modes. In the first it builds a duel challenge: the player picks a
 * nearby opponent, cycles rule indices, toggles allowed items and picks inventory slots to stake.
 * In the second it answers an incoming invite, showing the challenger's name, rules and stake and
 * letting the player choose their own stake. init fixes the panel rectangle; render and
 * mouseClicked each recompute the same column geometry from it, so drawn rectangles and hit areas
 * stay aligned. Clicks mutate the shared fields (target, rule indices, items mask, itemsView,
 * stake), and the next frame reads them. Sending or answering posts one packet to the server and
 * closes the screen.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.client.ClientDuel;
import com.qualador.eminence.duel.DuelItems;
import com.qualador.eminence.duel.DuelRules;
import com.qualador.eminence.duel.Duels;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.network.Payloads;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * One screen, two jobs: propose a duel (opponent + rules + your stake), or —
 * opened from an incoming invite — answer with that stake.
 */
public class DuelScreen extends Screen {

    /**
     * ARGB colours: ACCENT tints headers, dividers and enabled rule buttons; GOLD marks the title,
     * the open items toggle and picked stake slots.
     */
    private static final int ACCENT = 0xFFB48CFF;
    private static final int GOLD = 0xFFFFD27A;

    /**
     * True only via answering(): column one then shows the challenger's stake, rule cycling and
     * the opponent list are locked, and the footer offers Accept and Decline.
     */
    private final boolean answering;
    /**
     * Null in challenge mode; render and mouseClicked check it alongside answering before using
     * it.
     */
    @Nullable
    private final Payloads.DuelInvite invite;
    /**
     * In answering mode this is the inviter. In challenge mode render clears it when that player
     * leaves range and auto-picks the sole nearby player.
     */
    @Nullable
    private UUID target;

    /**
     * Rule fields hold indices into DuelRules arrays (ROUNDS, MINUTES, RADIUS) rather than raw
     * values; powers wraps at POWER_CHOICES. The constructor overwrites the defaults with an
     * invite's rules.
     */
    private int rounds = DuelRules.DEFAULT.rounds();
    private int minutes = DuelRules.DEFAULT.minutes();
    private int arena = DuelRules.DEFAULT.arena();
    private int powers = DuelRules.DEFAULT.powers();
    /**
     * Bitmask: bit i set means DuelItems entry i is allowed, for example 0b101 allows entries 0
     * and 2. mouseClicked flips bits with XOR.
     */
    private int items = DuelRules.DEFAULT.items();
    /**
     * When true, the third column shows the item-flag grid, and stake-slot clicks are ignored.
     */
    private boolean itemsView;

    /**
     * Vertical pitch of one rule: label at ry, and its 13px button at ry+10.
     */
    private static final int ROW = 24;
    /** Item-rules grid: 5 columns × 2 rows of 26px cells. */
    private static final int CELL = 26;
    /**
     * Inventory slot indices, not stacks. The set prevents duplicates and keeps pick order, and
     * mouseClicked caps its size at Duels.MAX_STAKE.
     */
    private final Set<Integer> stake = new LinkedHashSet<>();

    // layout
    private int px, py, pw, ph;
    /**
     * Pixel size of one stake slot, chosen in init.
     */
    private int slot;

    /**
     * Copies the invite's rules so an answering player sees exactly what was proposed.
     */
    private DuelScreen(boolean answering, @Nullable Payloads.DuelInvite invite, @Nullable UUID target) {
        super(Component.translatable("duel.eminence.title"));
        this.answering = answering;
        this.invite = invite;
        this.target = target;
        if (invite != null) {
            rounds = invite.rules().rounds();
            minutes = invite.rules().minutes();
            arena = invite.rules().arena();
            powers = invite.rules().powers();
            items = invite.rules().items();
        }
    }

    /**
     * target may be null; render selects automatically when only one player is in range.
     */
    public static DuelScreen challenging(@Nullable UUID target) {
        return new DuelScreen(false, null, target);
    }

    /**
     * The inviter's UUID becomes target.
     */
    public static DuelScreen answering(Payloads.DuelInvite invite) {
        return new DuelScreen(true, invite, invite.from());
    }

    public boolean isInvite() {
        return answering;
    }

    /** The game keeps running while this screen is open. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The panel is at most 440x236 with an 8px margin per side and is centred. For example, a
        // 320px-wide window gives pw 304 and slot 16; full width gives slot 18.
        pw = Math.min(width - 16, 440);
        ph = Math.min(height - 16, 236);
        px = (width - pw) / 2;
        py = (height - ph) / 2;
        slot = pw >= 420 ? 18 : 16;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, width, height, 0xC8030106, 0xE00C0616);
    }

    // ── derived geometry ──────────────────────────────────────────────────

    private int gridW() {
        // The stake grid is nine slots wide, e.g. 162px at slot 18.
        return slot * 9;
    }

    private int colW() {
        // Panel width minus 14px padding each side, the stake grid and two 8px gaps, split between
        // columns one and two. For pw 440 and slot 18: (440-28-162-16)/2 = 117, and the grid then
        // ends exactly 14px from the right edge.
        return (pw - 28 - gridW() - 16) / 2;
    }

    private List<Player> nearby() {
        // Collects other players within Duels.RANGE, nearest first, or an empty list without a
        // level or player. render and mouseClicked both map rows to this order by position.
        Minecraft mc = Minecraft.getInstance();
        List<Player> out = new ArrayList<>();
        if (mc.level == null || mc.player == null) return out;
        for (Player p : mc.level.players()) {
            if (p == mc.player) continue;
            if (p.distanceTo(mc.player) <= Duels.RANGE) out.add(p);
        }
        out.sort((a, b) -> Float.compare(a.distanceTo(mc.player), b.distanceTo(mc.player)));
        return out;
    }

    // ── render ────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Drawn before the panel so the panel sits on top.
        super.render(g, mx, my, pt);
        Ui.window(g, px, py, pw, ph, ACCENT);

        // Rebuilt every frame, so the seconds left from ClientDuel count down live.
        Component title = (answering && invite != null)
                ? Component.translatable("duel.eminence.invite_title", invite.name(),
                ClientDuel.inviteSecondsLeft())
                : Component.translatable("duel.eminence.title");
        g.drawString(font, title, px + (pw - font.width(title)) / 2, py + 12, GOLD, true);
        Ui.divider(g, px + 14, py + 25, pw - 28, ACCENT);

        // These offsets must match the copies in mouseClicked, or clicks land on the wrong
        // control.
        int top = py + 32;              // below the divider, above the button row
        int cw = colW();
        int c1 = px + 14;               // opponent / their stake
        int c2 = c1 + cw + 8;           // rules
        int c3 = c2 + cw + 8;           // your stake or items grid

        // Text tooltips gathered from hovered rules, item cells and the disabled send button; a
        // hovered item stack takes precedence at the end.
        List<Component> tip = new ArrayList<>();
        ItemStack hoverStack = ItemStack.EMPTY;

        // ── column 1: opponent picker, or their stake when answering ──────
        head(g, c1, top, cw, answering ? "duel.eminence.col.challenger" : "duel.eminence.col.opponent");
        int y = top + 14;
        // Challenge mode; an answering screen without an invite also lands here.
        if (!answering || invite == null) {
            List<Player> players = nearby();
            // Both corrections run every frame, so the selection follows players moving in and out
            // of range.
            if (target != null && players.stream().noneMatch(p -> p.getUUID().equals(target))) {
                target = null;
            }
            if (target == null && players.size() == 1) {
                target = players.get(0).getUUID();
            }
            if (players.isEmpty()) {
                for (FormattedCharSequence line : font.split(
                        Component.translatable("duel.eminence.nobody", Duels.RANGE), cw - 4)) {
                    g.drawString(font, line, c1 + 2, y, 0xFF808090, false);
                    y += 10;
                }
            }
            int rowH = 14;
            for (Player p : players) {
                // Rows stop 34px above the panel bottom to clear the footer; mouseClicked uses the
                // same cutoff, so hidden players can't be picked.
                if (y + rowH > py + ph - 34) break;
                boolean sel = p.getUUID().equals(target);
                boolean hv = in(mx, my, c1, y, cw, rowH - 1);
                Ui.button(g, c1, y, cw, rowH - 1, sel ? ACCENT : 0xFF505060, hv, true);
                // The name is trimmed to leave 30px for the distance label.
                String name = font.plainSubstrByWidth(p.getGameProfile().getName(), cw - 30);
                g.drawString(font, name, c1 + 4, y + 3, sel ? 0xFFFFFFFF : 0xFFD0D0DA, true);
                String dist = Math.round(p.distanceTo(Minecraft.getInstance().player)) + "m";
                g.drawString(font, dist, c1 + cw - font.width(dist) - 4, y + 3, 0xFF9090A0, false);
                y += rowH;
            }
        } else {
            g.drawString(font, font.plainSubstrByWidth(invite.name(), cw - 4), c1 + 2, y, 0xFFFFFFFF, true);
            y += 14;
            g.drawString(font, Component.translatable("duel.eminence.their_stake"), c1 + 2, y, 0xFFA8A8B8, false);
            y += 11;
            // Slots per row, at least 1 so the division below never hits zero. With cw 117 and
            // slot 18 that is 6, so stake item 7 sits at row 1, column 1.
            int per = Math.max(1, cw / slot);
            if (invite.stake().isEmpty()) {
                g.drawString(font, Component.translatable("duel.eminence.nothing"), c1 + 2, y + 4, 0xFF707080, false);
            }
            for (int i = 0; i < invite.stake().size(); i++) {
                int sx = c1 + (i % per) * slot;
                int sy = y + (i / per) * slot;
                ItemStack st = invite.stake().get(i);
                slotBg(g, sx, sy, false);
                g.renderItem(st, sx + (slot - 16) / 2, sy + (slot - 16) / 2);
                g.renderItemDecorations(font, st, sx + (slot - 16) / 2, sy + (slot - 16) / 2);
                if (in(mx, my, sx, sy, slot, slot)) hoverStack = st;
            }
        }

        // ── column 2: rules ──────────────────────────────────────────────
        head(g, c2, top, cw, "duel.eminence.col.rules");
        // Order matters: mouseClicked treats indices 0 to 3 as cycling rules and index 4 as the
        // items toggle.
        String[] keys = {"rounds", "minutes", "arena", "powers", "items"};
        Component[] values = {
                Component.literal(String.valueOf(DuelRules.ROUNDS[rounds])),
                Component.translatable("duel.eminence.minutes", DuelRules.MINUTES[minutes]),
                Component.translatable("duel.eminence.arena." + arena, DuelRules.RADIUS[arena]),
                Component.translatable("duel.eminence.powers." + powers),
                Component.translatable("duel.eminence.items_count",
                        DuelItems.countAllowed(items), DuelItems.COUNT)
        };
        for (int i = 0; i < keys.length; i++) {
            int ry = top + 14 + i * ROW;
            g.drawString(font, Component.translatable("duel.eminence.rule." + keys[i]), c2 + 2, ry, 0xFFA8A8B8, false);
            // Answering players may only open the items view; the toggle turns gold while that
            // view is open.
            boolean clickable = !answering || i == 4;   // the items view is open to everyone
            boolean hv = clickable && in(mx, my, c2, ry + 10, cw, 13);
            Ui.button(g, c2, ry + 10, cw, 13,
                    i == 4 && itemsView ? GOLD : clickable ? ACCENT : 0xFF404050, hv, clickable);
            g.drawString(font, values[i], c2 + (cw - font.width(values[i])) / 2, ry + 13, 0xFFFFFFFF, true);
            // The tooltip area covers both label and button, the whole ROW minus one pixel.
            if (in(mx, my, c2, ry, cw, ROW - 1)) {
                tip.add(Component.translatable("duel.eminence.rule." + keys[i] + ".tip")
                        .withStyle(ChatFormatting.GRAY));
            }
        }

        // ── column 3: the flag grid (items) or your stake grid ───────────
        if (itemsView) {
            renderItems(g, c3, top, mx, my, tip);
        } else {
            head(g, c3, top, gridW(), "duel.eminence.col.stake");
            Component count = Component.translatable("duel.eminence.stake_count", stake.size(), Duels.MAX_STAKE);
            g.drawString(font, count, c3 + gridW() - font.width(count), top + 14,
                    stake.isEmpty() ? 0xFF808090 : GOLD, false);
            // Rows 0 to 2 show main inventory slots 9 to 35 and row 3 the hotbar 0 to 8, offset
            // 4px down. For example, r=1,c=2 gives 20 and r=3,c=5 gives 5.
            Inventory inv = Minecraft.getInstance().player.getInventory();
            int gy = top + 26;
            for (int r = 0; r < 4; r++) {
                for (int c = 0; c < 9; c++) {
                    int idx = r < 3 ? 9 + r * 9 + c : c;
                    int sx = c3 + c * slot;
                    int sy = gy + r * slot + (r == 3 ? 4 : 0);
                    ItemStack st = inv.getItem(idx);
                    boolean picked = stake.contains(idx);
                    // The same test gates picking in mouseClicked.
                    boolean allowed = !st.isEmpty() && !SlimeGear.isSlime(st);
                    slotBg(g, sx, sy, picked);
                    if (!st.isEmpty()) {
                        g.renderItem(st, sx + (slot - 16) / 2, sy + (slot - 16) / 2);
                        g.renderItemDecorations(font, st, sx + (slot - 16) / 2, sy + (slot - 16) / 2);
                        if (!allowed) {
                            // Slime gear can't be staked: shade it.
                            g.fill(sx + 1, sy + 1, sx + slot - 1, sy + slot - 1, 0x90000000);
                        }
                    }
                    if (picked) {
                        // Raised to z 300 so the outline draws over the item icon and its
                        // decorations.
                        g.pose().pushPose();
                        g.pose().translate(0, 0, 300);
                        g.renderOutline(sx, sy, slot, slot, GOLD);
                        g.pose().popPose();
                    }
                    if (in(mx, my, sx, sy, slot, slot) && !st.isEmpty()) hoverStack = st;
                }
            }
            // The note starts below four slot rows, the 4px hotbar gap and 4px more.
            int noteY = gy + 4 * slot + 8;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("duel.eminence.stake_note"), gridW())) {
                if (noteY > py + ph - 34) break;
                g.drawString(font, line, c3, noteY, 0xFF707080, false);
                noteY += 10;
            }
        }

        // ── bottom buttons ───────────────────────────────────────────────
        int by = py + ph - 26;
        // Button rectangles must match the footer hit tests in mouseClicked.
        if (answering) {
            int bw = 90;
            button(g, px + pw / 2 - bw - 4, by, bw, 16, 0xFF5FA05A, mx, my,
                    Component.translatable("duel.eminence.accept"), true);
            button(g, px + pw / 2 + 4, by, bw, 16, 0xFFA04A4A, mx, my,
                    Component.translatable("duel.eminence.decline"), true);
        } else {
            int bw = 140;
            // Send is disabled until an opponent is chosen; hovering it explains why.
            boolean can = target != null;
            button(g, px + (pw - bw) / 2, by, bw, 16, 0xFFD06A3A, mx, my,
                    Component.translatable("duel.eminence.send"), can);
            if (!can && in(mx, my, px + (pw - bw) / 2, by, bw, 16)) {
                tip.add(Component.translatable("duel.eminence.pick_first").withStyle(ChatFormatting.GRAY));
            }
        }

        // Text tips are wrapped to at most 220px or half the screen width, whichever is smaller.
        if (!hoverStack.isEmpty()) {
            g.renderTooltip(font, hoverStack, mx, my);
        } else if (!tip.isEmpty()) {
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component c : tip) {
                lines.addAll(font.split(c, Math.min(220, width / 2)));
            }
            g.renderTooltip(font, lines, mx, my);
        }
    }

    /**
     * Cells sit five per row at a 30px pitch. Allowed cells get a green tint and outline, and
     * forbidden ones a red tint plus a cross. Hover adds the item name and its status to tip. The
     * white hover outline appears only for a challenger, since a viewer's clicks change nothing.
     */
    private void renderItems(GuiGraphics g, int x, int top, int mx, int my, List<Component> tip) {
        head(g, x, top, gridW(), "duel.eminence.col.items");
        int gy = top + 16;
        for (int i = 0; i < DuelItems.COUNT; i++) {
            int cx = x + (i % 5) * 30;
            int cy = gy + (i / 5) * 30;
            // For example, items 0b101 lights cells 0 and 2 and crosses the rest.
            boolean on = (items & (1 << i)) != 0;
            boolean hv = in(mx, my, cx, cy, CELL, CELL);
            // Tinted first, so the icon reads true on top of the tint.
            g.fill(cx, cy, cx + CELL, cy + CELL, on ? 0xA0183018 : 0xA0301010);
            if (hv && !answering) g.renderOutline(cx, cy, CELL, CELL, 0xFFFFFFFF);
            else g.renderOutline(cx, cy, CELL, CELL, on ? 0xFF5FA05A : 0xFFA04A4A);
            // A 5px inset centres the 16px icon in the 26px cell.
            g.renderItem(DuelItems.ICONS[i], cx + 5, cy + 5);
            if (!on) {
                // Red diagonal cross over a forbidden item.
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                // Each step paints one pixel on each diagonal, from 3 to 22, at z 200 so the cross
                // covers the icon.
                for (int k = 3; k < CELL - 3; k++) {
                    g.fill(cx + k, cy + k, cx + k + 1, cy + k + 1, 0xFFFF4040);
                    g.fill(cx + CELL - 1 - k, cy + k, cx + CELL - k, cy + k + 1, 0xFFFF4040);
                }
                g.pose().popPose();
            }
            if (hv) {
                tip.add(Component.translatable("duel.eminence.item." + DuelItems.KEYS[i])
                        .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED));
                tip.add(Component.translatable(on ? "duel.eminence.allowed" : "duel.eminence.forbidden")
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // The note sits below two 30px rows plus a 6px gap.
        int ny = gy + 60 + 6;
        for (FormattedCharSequence line : font.split(
                Component.translatable(answering ? "duel.eminence.items_note_view" : "duel.eminence.items_note"), gridW())) {
            if (ny > py + ph - 34) break;
            g.drawString(font, line, x, ny, 0xFF707080, false);
            ny += 10;
        }
    }

    // ── drawing helpers ──────────────────────────────────────────────────

    private void head(GuiGraphics g, int x, int y, int w, String key) {
        // Accent-coloured title with a 1px translucent underline spanning w at y+10.
        Component t = Component.translatable(key);
        g.drawString(font, t, x + 2, y, ACCENT, true);
        g.fill(x, y + 10, x + w, y + 11, 0x60B48CFF);
    }

    private void slotBg(GuiGraphics g, int x, int y, boolean picked) {
        // Dark fill, brown when picked; darker top and left edges with faint light bottom and
        // right edges give an inset look.
        g.fill(x, y, x + slot, y + slot, picked ? 0xC0403010 : 0xA0000000);
        g.fill(x, y, x + slot, y + 1, 0xC0000000);
        g.fill(x, y, x + 1, y + slot, 0xC0000000);
        g.fill(x, y + slot - 1, x + slot, y + slot, 0x30FFFFFF);
        g.fill(x + slot - 1, y, x + slot, y + slot, 0x30FFFFFF);
    }

    private void button(GuiGraphics g, int x, int y, int w, int h, int accent, int mx, int my,
                        Component label, boolean enabled) {
        // Hover only counts when enabled; the label is centred and greyed when disabled.
        boolean hv = enabled && in(mx, my, x, y, w, h);
        Ui.button(g, x, y, w, h, accent, hv, enabled);
        g.drawString(font, label, x + (w - font.width(label)) / 2, y + 4,
                enabled ? 0xFFFFFFFF : 0xFF808090, true);
    }

    // ── input ────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here; others go to the base class.
        if (button != 0) return super.mouseClicked(mx, my, button);
        // Same geometry as render, recomputed so hit areas match what was drawn.
        int top = py + 32;
        int cw = colW();
        int c1 = px + 14;
        int c2 = c1 + cw + 8;
        int c3 = c2 + cw + 8;

        // the Items row flips the third column — open to a challenger and a
        // viewer alike
        if (in(mx, my, c2, top + 14 + 4 * ROW + 10, cw, 13)) {
            itemsView = !itemsView;
            click();
            return true;
        }

        // A hit on any cell consumes the click, even for a viewer who can't change it.
        if (itemsView) {
            int gy = top + 16;
            for (int i = 0; i < DuelItems.COUNT; i++) {
                int cx = c3 + (i % 5) * 30;
                int cy = gy + (i / 5) * 30;
                if (!in(mx, my, cx, cy, CELL, CELL)) continue;
                // a viewer sees where the rules stand, but can't change them
                if (!answering) {
                    items ^= 1 << i;
                    click();
                }
                return true;
            }
        }

        // opponent list + rule cycles are challenger-only
        if (!answering) {
            // Same 14px pitch and footer cutoff as render, with a 13px hit height matching the
            // drawn button.
            int y = top + 14;
            for (Player p : nearby()) {
                if (y + 14 > py + ph - 34) break;
                if (in(mx, my, c1, y, cw, 13)) {
                    target = p.getUUID();
                    click();
                    return true;
                }
                y += 14;
            }
            // Only the first four rules cycle, wrapping by modulo, so the last index returns to 0.
            for (int i = 0; i < 4; i++) {
                int ry = top + 14 + i * ROW;
                if (in(mx, my, c2, ry + 10, cw, 13)) {
                    switch (i) {
                        case 0 -> rounds = (rounds + 1) % DuelRules.ROUNDS.length;
                        case 1 -> minutes = (minutes + 1) % DuelRules.MINUTES.length;
                        case 2 -> arena = (arena + 1) % DuelRules.RADIUS.length;
                        default -> powers = (powers + 1) % DuelRules.POWER_CHOICES;
                    }
                    click();
                    return true;
                }
            }
        }

        // your stake grid
        Inventory inv = Minecraft.getInstance().player.getInventory();
        int gy = top + 26;
        for (int r = 0; r < 4 && !itemsView; r++) {
            for (int c = 0; c < 9; c++) {
                int idx = r < 3 ? 9 + r * 9 + c : c;
                int sx = c3 + c * slot;
                int sy = gy + r * slot + (r == 3 ? 4 : 0);
                if (!in(mx, my, sx, sy, slot, slot)) continue;
                ItemStack st = inv.getItem(idx);
                // A picked slot is unpicked; otherwise it is added only if non-empty, not slime
                // gear, and under the cap. Any slot hit consumes the click even when nothing
                // changes.
                if (stake.remove(idx)) {
                    click();
                } else if (!st.isEmpty() && !SlimeGear.isSlime(st) && stake.size() < Duels.MAX_STAKE) {
                    stake.add(idx);
                    click();
                }
                return true;
            }
        }

        // footer buttons
        int by = py + ph - 26;
        // Accept sends the current valid stake, and Decline sends an empty list; both close the
        // screen.
        if (answering && invite != null) {
            int bw = 90;
            if (in(mx, my, px + pw / 2 - bw - 4, by, bw, 16)) {
                PacketDistributor.sendToServer(new Payloads.DuelAnswer(invite.from(), true, List.copyOf(validStake())));
                click();
                onClose();
                return true;
            }
            if (in(mx, my, px + pw / 2 + 4, by, bw, 16)) {
                PacketDistributor.sendToServer(new Payloads.DuelAnswer(invite.from(), false, List.of()));
                click();
                onClose();
                return true;
            }
        } else if (target != null) {
            int bw = 140;
            if (in(mx, my, px + (pw - bw) / 2, by, bw, 16)) {
                PacketDistributor.sendToServer(new Payloads.DuelChallenge(target,
                        new DuelRules(rounds, minutes, arena, powers, items), List.copyOf(validStake())));
                click();
                onClose();
                return true;
            }
        }
        return super.mouseClicked(mx, my, button);
    }

    /** Only slots that still hold an item. */
    private List<Integer> validStake() {
        // Walks stake in pick order and keeps slots that are non-empty now, since a picked slot
        // may have been emptied after picking.
        Inventory inv = Minecraft.getInstance().player.getInventory();
        List<Integer> out = new ArrayList<>();
        for (int i : stake) {
            if (!inv.getItem(i).isEmpty()) out.add(i);
        }
        return out;
    }

    /**
     * Plays the UI button click sound locally.
     */
    private void click() {
        Minecraft.getInstance().getSoundManager()
                .play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    /**
     * Half-open rectangle test: x=10, w=5 covers 10 up to but not including 15.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
