/*
 * Lets the player choose one of three modes (raid, nightmare, tower), pick an unlocked boss and
 * tick other online players into a party, then sends a start request to the server and closes.
 * render and mouseClicked each recompute the same layout from px, py, pw and ph set in init, so
 * hit areas match what is drawn, and a change to one geometry must be mirrored in the other. The
 * chosen mode, boss and party live in fields that both methods share. unlocked and maxParty read
 * the mode, so switching mode prunes a boss or party members the new mode no longer allows. Unlock
 * state comes from ClientState.data(), which may be null before progression data arrives.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.client.ClientState;
import com.qualador.eminence.item.NightmareShardItem;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.raid.Raids;
import com.qualador.eminence.raid.Tower;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.neoforged.neoforge.network.PacketDistributor;

/** Pick mode, boss, party — then go. Doesn't pause the game. */
public class RaidScreen extends Screen {

    /**
     * Opaque red used for the window ring, column headings, the selected boss row, and the active
     * tab and start button outside nightmare mode, which use purple instead.
     */
    private static final int ACCENT = 0xFFE0303A;
    private static final int GOLD = 0xFFFFD27A;

    /**
     * Panel rectangle, recomputed in init whenever the screen is sized; every position in render
     * and mouseClicked is derived from it.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /** Selected boss id, or null = none picked yet. */
    private String boss;
    /**
     * UUIDs of other players chosen to join; the local player is never in it, so size plus one is
     * the real party size. Insertion order lets a mode switch drop the earliest picks first.
     */
    private final Set<UUID> party = new LinkedHashSet<>();
    private int mode; // 0 raid · 1 nightmare · 2 tower

    /**
     * Indexed by mode to build translation keys, so its order must match the mode numbers.
     */
    private static final String[] MODES = {"raid", "nightmare", "tower"};

    public RaidScreen() {
        super(Component.translatable("raid.eminence.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // The panel is at most 400 by 246 and keeps an 8-pixel margin on each side on small
        // windows; a width of 300 gives pw 284 and px 8.
        this.pw = Math.min(this.width - 16, 400);
        this.ph = Math.min(this.height - 16, 246);
        this.px = (this.width - this.pw) / 2;
        this.py = (this.height - this.ph) / 2;
    }

    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, this.width, this.height, 0xC8030106, 0xE00C0616);
    }

    /** Nightmare checks the boss's raid clear instead of the plain defeat; creative unlocks all. */
    private boolean unlocked(String id) {
        // Null before the client has progression data; every boss then stays locked, even in
        // creative, because this check comes first.
        ShadowData d = ClientState.data();
        if (d == null){
            return false;
        }
        if (Minecraft.getInstance().player.isCreative()){
            return true;
        }
        // Nightmare looks up the id with a raid: prefix, so boss X needs "raid:X" in the defeated
        // set, while raid mode needs plain "X".
        return this.mode == 1 ? d.defeated().contains("raid:" + id) : d.defeated().contains(id);
    }

    /**
     * Cap on the whole party including the local player; tower uses its own limit.
     */
    private int maxParty() {
        return this.mode == 2 ? Tower.MAX_PARTY : Raids.MAX_PARTY;
    }

    /**
     * Online players from the connection's player list minus the local player, sorted by name
     * ignoring case, so render and mouseClicked walk rows in the same order. Empty when there is
     * no connection.
     */
    private List<PlayerInfo> others() {
        Minecraft mc = Minecraft.getInstance();
        List<PlayerInfo> out = new ArrayList<>();
        if (mc.getConnection() == null){
            return out;
        }
        for (PlayerInfo pi : mc.getConnection().getOnlinePlayers()){
            if (!pi.getProfile().getId().equals(mc.player.getUUID())){
                out.add(pi);
            }
        }
        out.sort((a, b) -> a.getProfile().getName().compareToIgnoreCase(b.getProfile().getName()));
        return out;
    }

    // ---- Layout ------------------------------------------------------------

    private int colW() {
        // Two equal columns: 14-pixel margins on both sides plus an 8-pixel gap make 36, so pw 400
        // gives 182 each.
        return (this.pw - 36) / 2;
    }

    private int rowH() {
        // Boss row height is capped at 15 and shrinks so every boss fits in the panel height minus
        // 84 for header and start button; ph 246 with 12 bosses would give 162 / 12 = 13.
        return Math.min(15, (this.ph - 84) / Raids.BOSSES.size());
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // super.render draws the background and any widgets first, so the panel is painted over
        // them.
        super.render(g, mx, my, pt);
        Ui.window(g, this.px, this.py, this.pw, this.ph, ACCENT);

        Component title = Component.translatable("raid.eminence.title");
        g.drawString(this.font, title, this.px + (this.pw - this.font.width(title)) / 2, this.py + 12, GOLD, true);
        Ui.divider(g, this.px + 14, this.py + 25, this.pw - 28, ACCENT);

        int top = this.py + 46;
        int cw = colW();
        int c1 = this.px + 14;
        int c2 = c1 + cw + 8;
        // Tooltip lines are gathered from each hovered element and drawn last so they sit above
        // everything.
        List<Component> tip = new ArrayList<>();

        // Mode tabs.
        int tw = (this.pw - 28 - 8) / 3;
        // Three tabs share the inner width minus two 4-pixel gaps; pw 400 gives tw (400 - 36) / 3
        // = 121.
        for (int i = 0; i < 3; i++){
            int tx = this.px + 14 + i * (tw + 4);
            boolean hv = in(mx, my, tx, this.py + 29, tw, 13);
            Ui.button(g, tx, this.py + 29, tw, 13, this.mode == i ? (i == 1 ? 0xFF8A2AC0 : ACCENT) : 0xFF404050, hv, true);
            Component t = Component.translatable("raid.eminence.mode." + MODES[i]);
            g.drawString(this.font, t, tx + (tw - this.font.width(t)) / 2, this.py + 32, this.mode == i ? 0xFFFFFFFF : 0xFFB0B0BC, true);
            if (hv){
                tip.add(Component.translatable("raid.eminence.mode." + MODES[i] + ".tip").withStyle(ChatFormatting.GRAY));
            }
        }

        // Column 1: boss list (or tower card).
        if (this.mode == 2){
            renderTower(g, c1, top, cw, mx, my, tip);
        } else {
            head(g, c1, top, cw, this.mode == 1 ? "raid.eminence.col.nightmare" : "raid.eminence.col.boss");
            int rh = rowH();
            for (int i = 0; i < Raids.BOSSES.size(); i++){
                Raids.BossDef b = Raids.BOSSES.get(i);
                // Rows start 14 pixels under the column heading; each button is rh - 1 tall,
                // leaving a one-pixel gap. mouseClicked uses the same formula.
                int y = top + 14 + i * rh;
                boolean open = unlocked(b.id());
                boolean sel = b.id().equals(this.boss);
                boolean hv = in(mx, my, c1, y, cw, rh - 1);
                // Locked rows are drawn disabled and never show hover.
                Ui.button(g, c1, y, cw, rh - 1, sel ? ACCENT : open ? 0xFF6A4050 : 0xFF303038, hv && open, open);
                Component n = Raids.bossName(b);
                // Locked names get a cross prefix and are trimmed to the column less 8 pixels of
                // padding; only the selected name is shadowed.
                g.drawString(this.font, fit((open ? "" : "✖ ") + n.getString(), cw - 8), c1 + 4, y + (rh - 9) / 2,
                        open ? 0xFFFFFFFF : 0xFF707080, sel);
                if (hv && !open){
                    tip.add(Component.translatable(this.mode == 1 ? "raid.eminence.nightmare_locked_tip" : "raid.eminence.locked_tip").withStyle(ChatFormatting.GRAY));
                }
            }
        }

        // Column 2: party.
        head(g, c2, top, cw, "raid.eminence.col.party");
        List<PlayerInfo> others = others();
        int y = top + 14;
        // With nobody else online a wrapped hint replaces the list.
        if (others.isEmpty()){
            for (FormattedCharSequence line : this.font.split(Component.translatable("raid.eminence.alone"), cw - 4)){
                g.drawString(this.font, line, c2 + 2, y, 0xFF808090, false);
                y += 10;
            }
        }
        for (PlayerInfo pi : others){
            // Stops once a row would reach into the 36 pixels kept for the start button;
            // mouseClicked applies the same cutoff, so unlisted players cannot be clicked.
            if (y + 14 > this.py + this.ph - 36){
                break;
            }
            boolean sel = this.party.contains(pi.getProfile().getId());
            boolean hv = in(mx, my, c2, y, cw, 13);
            Ui.button(g, c2, y, cw, 13, sel ? 0xFF5FA05A : 0xFF505060, hv, true);
            g.drawString(this.font, (sel ? "✔ " : "  ") + this.font.plainSubstrByWidth(pi.getProfile().getName(), cw - 20), c2 + 4, y + 3, 0xFFFFFFFF, true);
            y += 14;
        }
        // Shows size plus one so the local player is counted against the cap.
        Component cnt = Component.translatable("raid.eminence.party_count", this.party.size() + 1, maxParty());
        g.drawString(this.font, cnt, c2 + cw - this.font.width(cnt), top, 0xFFA8A8B8, false);

        // Start button.
        int bw = 150;
        int bx = this.px + (this.pw - bw) / 2;
        int by = this.py + this.ph - 26;
        // Tower needs no boss; the other modes cannot start until one is picked.
        boolean can = this.mode == 2 || this.boss != null;
        Ui.button(g, bx, by, bw, 16, this.mode == 1 ? 0xFF8A2AC0 : ACCENT, can && in(mx, my, bx, by, bw, 16), can);
        Component go = Component.translatable(this.mode == 2 ? "raid.eminence.go_tower" : this.party.isEmpty() ? "raid.eminence.go_alone" : "raid.eminence.go");
        g.drawString(this.font, go, bx + (bw - this.font.width(go)) / 2, by + 4, can ? 0xFFFFFFFF : 0xFF808090, true);
        if (in(mx, my, bx, by, bw, 16)){
            tip.add(Component.translatable(can ? "raid.eminence.go_tip" : "raid.eminence.pick_boss").withStyle(ChatFormatting.GRAY));
        }

        if (!tip.isEmpty()){
            List<FormattedCharSequence> lines = new ArrayList<>();
            for (Component c : tip){
                // Each tip is wrapped to 260 pixels or half the screen width, whichever is
                // smaller.
                lines.addAll(this.font.split(c, Math.min(260, this.width / 2)));
            }
            g.renderTooltip(this.font, lines, mx, my);
        }
    }

    /** Trims {@code s} to {@code w} pixels, ending in an ellipsis when cut. */
    private String fit(String s, int w) {
        if (this.font.width(s) <= w){
            return s;
        }
        // Reserves the ellipsis width first so the cut text plus ellipsis still fits within w.
        return this.font.plainSubstrByWidth(s, w - this.font.width("…")).stripTrailing() + "…";
    }

    private void renderTower(GuiGraphics g, int x, int top, int w, int mx, int my, List<Component> tip) {
        head(g, x, top, w, "raid.eminence.col.tower");
        ShadowData d = ClientState.data();
        // Without data the best floor and the infusion both read 0.
        int best = d == null ? 0 : d.towerBest();
        int y = top + 16;
        Component[] lines = {
                Component.translatable("tower.eminence.ui.best", best),
                Component.translatable("tower.eminence.ui.start", Tower.startFloor(best)),
                Component.translatable("tower.eminence.ui.infusion", d == null ? 0 : d.infusion(), NightmareShardItem.MAX_INFUSION),
        };
        for (Component l : lines){
            g.drawString(this.font, l, x + 2, y, 0xFFE0E0EA, true);
            y += 13;
        }
        y += 4;
        for (FormattedCharSequence line : this.font.split(Component.translatable("tower.eminence.ui.rules"), w - 4)){
            // Rules text stops 34 pixels above the panel bottom so it does not run into the start
            // button.
            if (y > this.py + this.ph - 34){
                break;
            }
            g.drawString(this.font, line, x + 2, y, 0xFF9090A0, false);
            y += 10;
        }
    }

    private void head(GuiGraphics g, int x, int y, int w, String key) {
        g.drawString(this.font, Component.translatable(key), x + 2, y, ACCENT, true);
        // One-pixel underline in the accent red at partial alpha.
        g.fill(x, y + 10, x + w, y + 11, 0x60E0303A);
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // Only the left button is handled here; any other button gets the default handling.
        if (button != 0){
            return super.mouseClicked(mx, my, button);
        }
        // Same layout arithmetic as render, so hit areas line up with what is drawn.
        int top = this.py + 46;
        int cw = colW();
        int c1 = this.px + 14;
        int c2 = c1 + cw + 8;
        int rh = rowH();

        int tw = (this.pw - 28 - 8) / 3;
        for (int i = 0; i < 3; i++){
            if (in(mx, my, this.px + 14 + i * (tw + 4), this.py + 29, tw, 13)){
                this.mode = i;
                // Drop picks the new mode doesn't allow.
                if (this.boss != null && !unlocked(this.boss)){
                    this.boss = null;
                }
                // Removes the oldest picks until picks plus the local player fit the cap; moving
                // to a cap of 4 with five picks keeps the three earliest.
                while (this.party.size() > maxParty() - 1){
                    this.party.remove(this.party.iterator().next());
                }
                click();
                return true;
            }
        }
        // Boss rows are not clickable in tower mode, and clicks on locked rows fall through.
        for (int i = 0; i < Raids.BOSSES.size() && this.mode != 2; i++){
            Raids.BossDef b = Raids.BOSSES.get(i);
            if (in(mx, my, c1, top + 14 + i * rh, cw, rh - 1) && unlocked(b.id())){
                this.boss = b.id();
                click();
                return true;
            }
        }
        int y = top + 14;
        for (PlayerInfo pi : others()){
            if (y + 14 > this.py + this.ph - 36){
                break;
            }
            if (in(mx, my, c2, y, cw, 13)){
                UUID u = pi.getProfile().getId();
                // Clicking a picked player removes them; otherwise they are added only if room
                // remains, so on a full party the click changes nothing but still plays the sound.
                if (!this.party.remove(u) && this.party.size() < maxParty() - 1){
                    this.party.add(u);
                }
                click();
                return true;
            }
            y += 14;
        }
        int bw = 150;
        int bx = this.px + (this.pw - bw) / 2;
        int by = this.py + this.ph - 26;
        // Clicks outside the start button, or on it before a boss is chosen in raid or nightmare,
        // go to the default handling.
        if ((this.mode != 2 && this.boss == null) || !in(mx, my, bx, by, bw, 16)){
            return super.mouseClicked(mx, my, button);
        }
        // `!boss` marks the nightmare variant.
        ShadowData d = ClientState.data();
        // Tower sends "tower:" followed by the start floor derived from the best floor reached;
        // raid sends the bare boss id.
        String what = this.mode == 2 ? "tower:" + Tower.startFloor(d == null ? 0 : d.towerBest()) : this.mode == 1 ? "!" + this.boss : this.boss;
        // The party goes as an immutable copy and never contains the local player.
        PacketDistributor.sendToServer(new Payloads.RaidStart(what, List.copyOf(this.party)));
        click();
        onClose();
        return true;
    }

    private void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0f));
    }

    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        // Half-open test: left and top edges count as inside, right and bottom do not, so touching
        // rectangles never both match.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
