/*
 * Draws and drives the mod's main client menu: a panel with six tabs (characters, stats,
 * abilities, combat, skill tree, quests) and a row of footer buttons beneath it for block
 * breaking, the bust display, regeneration source, duels, raids and levers. Each frame, render
 * reads ClientState.data(), draws the current tab and collects hover text into a shared tooltip
 * list that is drawn last. Mouse and key handlers rebuild the same layout the render code uses in
 * order to hit-test. They then either change local state (tab, preview, pan, scroll, arming
 * timers) or send a Payloads request to the server. The screen applies no server result itself and
 * shows whatever ClientState holds on the next frame. Layout fields set in init and layoutCards
 * are shared by the render and click paths, so both must keep using the same formulas.
 */
package com.qualador.eminence.client.screen;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.AbilityStats;
import com.qualador.eminence.ability.Stat;
import com.qualador.eminence.ability.StatResolver;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.character.ShadowCharacters;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.client.ClientConfig;
import com.qualador.eminence.client.ClientDuel;
import com.qualador.eminence.client.ClientState;
import com.qualador.eminence.client.ModKeys;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Leveling;
import com.qualador.eminence.progression.Madness;
import com.qualador.eminence.progression.Mastery;
import com.qualador.eminence.progression.Personas;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.Regen;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.quest.Quest;
import com.qualador.eminence.quest.QuestService;
import com.qualador.eminence.quest.Quests;
import com.qualador.eminence.registry.ModItems;
import com.qualador.eminence.skill.Modifier;
import com.qualador.eminence.skill.PassiveMod;
import com.qualador.eminence.skill.PassiveStat;
import com.qualador.eminence.skill.SkillNode;
import com.qualador.eminence.skill.SkillTree;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

public class ShadowMenuScreen extends Screen {

    /**
     * Declaration order sets each tab's slot from left to right, its number key (1 to 6) and the
     * Tab-key cycle; the lowercased constant name forms the label key screen.eminence.tab.<name>.
     */
    private enum Tab { CHARACTERS, STATS, ABILITIES, COMBAT, TREE, QUESTS }

    /**
     * Static, so the last chosen tab survives closing and reopening the menu; the constructor only
     * uses it when a character is already chosen.
     */
    private static Tab lastTab = Tab.CHARACTERS;

    /**
     * Tab width and horizontal step; not final because init recomputes both from the panel width.
     */
    private int TAB_W = 82;
    private int TAB_STEP = 85;
    private static final int TAB_H = 16;
    /**
     * Pixels per skill-tree grid unit, used by nodeX and nodeY to turn node coordinates into
     * screen positions.
     */
    private static final int CELL = 30;
    /**
     * Side length in pixels of an ordinary tree node box; keystones use KEYSTONE and also get an
     * extra outline 2 px outside the box.
     */
    private static final int NODE = 18;
    private static final int KEYSTONE = 22;

    /**
     * The tab being drawn and clicked; only mouseClicked and keyPressed change it, and both also
     * write lastTab.
     */
    private Tab tab;
    /**
     * Panel rectangle (px, py, pw, ph), set in init and read by render and by every hit-test
     * helper, so all positions are relative to it.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;

    // Tree pan.
    private float panX;
    /**
     * Pixel offsets that nodeX and nodeY add to every node position. Dragging adds to both,
     * scrolling adds to panY, and panY is also set once by the first-render fit.
     */
    private float panY;
    /**
     * False until renderTree first centres the tree vertically; after that panY is left to the
     * player. It is per instance, so each newly opened menu fits again.
     */
    private boolean treeFitted;

    /**
     * Id of the character shown in the info pane of the Characters tab, set by the constructor and
     * by clicking a card; it can differ from the character being played.
     */
    @Nullable
    private String preview;
    /**
     * Hover lines gathered during one render pass; cleared at the start of render and drawn at its
     * end, so only what is hovered in this frame appears.
     */
    private final List<Component> tooltip = new ArrayList<>();

    /**
     * Without a character the menu always opens on Characters. The preview starts at the active
     * character, else at the first roster entry, else at the empty string.
     */
    public ShadowMenuScreen() {
        super(Component.translatable("screen.eminence.title"));
        ShadowData d = ClientState.data();
        boolean has = d != null && d.hasCharacter();
        this.tab = has ? lastTab : Tab.CHARACTERS;
        List<ShadowCharacter> r = roster(d);
        this.preview = has ? d.active() : (r.isEmpty() ? "" : r.get(0).id);
    }

    /**
     * Characters offered on the Characters tab: none without a faction; secret ones only once
     * unlocked, whatever their faction; every other one only when its faction equals the player's.
     * Order follows ShadowCharacters.all(). It is called again on each render and click, so it
     * always reflects the latest data.
     */
    private static List<ShadowCharacter> roster(ShadowData d) {
        List<ShadowCharacter> out = new ArrayList<>();
        if (d == null || !d.hasFaction()) return out;
        for (ShadowCharacter c : ShadowCharacters.all()) {
            if (ShadowCharacters.isSecret(c.id)) {
                // Only show what you actually hold.
                if (d.unlocked().contains(c.id)) out.add(c);
            } else if (c.faction.equals(d.faction())) {
                out.add(c);
            }
        }
        return out;
    }

    @Override
    protected void init() {
        // Panel size follows the window, up to 480x290, with a button row below it.
        pw = Math.min(width - 16, 480);
        // SWITCH_ROW pixels stay free under the panel for the footer buttons, and the leftover
        // height is split evenly above and below. For a 240-pixel-high window: ph = min(240 - 16 -
        // 18, 290) = 206 and py = (240 - 206 - 18) / 2 = 8.
        ph = Math.min(height - 16 - SWITCH_ROW, 290);
        px = (width - pw) / 2;
        py = (height - ph - SWITCH_ROW) / 2;
        // 6 tabs: fit their translated labels instead of truncating them.
        TAB_STEP = Math.min(85, (pw - 28) / Tab.values().length);
        // Each tab is 3 px narrower than its step, which leaves a gap. Because pw is at most 480,
        // the step here is at most (480 - 28) / 6 = 75, giving a tab width of 72.
        TAB_W = TAB_STEP - 3;
    }

    public void onDataChanged() {
    }

    /**
     * Returning false keeps a singleplayer world running while the menu is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Replaces the default background with a dark, translucent vertical gradient over the whole
     * screen.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mx, int my, float pt) {
        g.fillGradient(0, 0, width, height, 0xc8030106, 0xe00c0616);
    }

    /**
     * Colour for the window frame, tabs and dividers: the played character's colour, or a fixed
     * purple when no character is chosen.
     */
    private int accent() {
        ShadowCharacter ch = ClientState.character();
        return ch == null ? 0xff7b3cff : ch.color;
    }

    /**
     * Draw order is background, window and tabs, footer buttons, divider, the tab body, then the
     * collected tooltip. Helpers add hover text to tooltip instead of drawing it, so later drawing
     * never covers a tooltip.
     */
    @Override
    public void render(GuiGraphics g, int mx, int my, float pt) {
        // Draws the background through the renderBackground override before anything else.
        super.render(g, mx, my, pt);
        tooltip.clear();
        ShadowData d = ClientState.data();
        // Without synced data only the background is drawn; mouseClicked falls back to the base
        // screen in the same case.
        if (d == null) return;

        int accent = accent();
        Ui.window(g, px, py, pw, ph, accent);

        // mouseClicked uses the same geometry (px + 14 + i * TAB_STEP, py + 12) for its hit tests.
        Tab[] tabs = Tab.values();
        for (int i = 0; i < tabs.length; i++) {
            int tx = px + 14 + i * TAB_STEP;
            int ty = py + 12;
            boolean active = tabs[i] == tab;
            // Only Characters is usable before a character is chosen; disabled tabs are greyed out
            // and ignore clicks and keys.
            boolean enabled = tabs[i] == Tab.CHARACTERS || d.hasCharacter();
            boolean hover = in(mx, my, tx, ty, TAB_W, TAB_H);
            Ui.tab(g, tx, ty, TAB_W, TAB_H, accent, active, hover, enabled);
            Component label = Component.translatable("screen.eminence.tab."
                    + tabs[i].name().toLowerCase(Locale.ROOT));
            int lw = font.width(label);
            // Labels too long for the tab are shrunk to fit instead of cut off.
            if (lw <= TAB_W - 6) {
                g.drawString(font, label,
                        tx + (TAB_W - lw) / 2, ty + 4, enabled ? 0xffffffff : 0xff606060, active);
            } else {
                // Scales the label to fill TAB_W - 6 pixels and keeps it vertically centred in the
                // 8-pixel text line. With TAB_W 72 and an 88-pixel label: k = 66 / 88 = 0.75, and
                // the label is shifted down (8 - 6) / 2 = 1 px.
                float k = (float) (TAB_W - 6) / lw;
                g.pose().pushPose();
                g.pose().translate(tx + 3, ty + 4 + (8f - 8f * k) / 2f, 0);
                g.pose().scale(k, k, 1);
                g.drawString(font, label, 0, 0, enabled ? 0xffffffff : 0xff606060, active);
                g.pose().popPose();
            }
        }

        // Block-breaking toggle, below the panel on the right.
        if (d != null) {
            // Footer buttons get their rectangles from the *Rect helpers, and mouseClicked calls
            // the same helpers, so moving a button only means changing its helper.
            int[] r = breakRect();
            boolean on = d.breaking();
            boolean hv = in(mx, my, r[0], r[1], r[2], r[3]);
            Ui.button(g, r[0], r[1], r[2], r[3], on ? 0xff7fb06a : 0xff8a4040, hv, true);
            Component bl = Component.translatable(on
                    ? "screen.eminence.breaking.short_on" : "screen.eminence.breaking.short_off");
            g.drawString(font, bl, r[0] + (r[2] - font.width(bl)) / 2, r[1] + 3, 0xffffffff, true);
            if (hv) tooltip.add(Component.translatable("screen.eminence.breaking.tip")
                    .withStyle(ChatFormatting.GRAY));

            // Bust toggle, left of it. A client-side setting.
            int[] q = bustRect();
            boolean bon = ClientConfig.bust();
            boolean bh = in(mx, my, q[0], q[1], q[2], q[3]);
            Ui.button(g, q[0], q[1], q[2], q[3], bon ? 0xff8a6ab0 : 0xff505060, bh, true);
            Component ql = Component.translatable(bon
                    ? "screen.eminence.bust.on" : "screen.eminence.bust.off");
            g.drawString(font, ql, q[0] + (q[2] - font.width(ql)) / 2, q[1] + 3, 0xffffffff, true);
            if (bh) tooltip.add(Component.translatable("screen.eminence.bust.tip")
                    .withStyle(ChatFormatting.GRAY));

            // Duel: challenge, answer a pending invite, or forfeit the running one.
            int[] du = duelRect();
            boolean dh = in(mx, my, du[0], du[1], du[2], du[3]);
            boolean inDuel = ClientDuel.inDuel();
            Payloads.DuelInvite pending = ClientDuel.pendingInvite();
            // True for 400 ms and false for the next 400 ms, so a pending invite blinks between
            // two shades of gold.
            boolean pulse = pending != null && System.currentTimeMillis() / 400 % 2 == 0;
            // In a duel, the button is bright red while a forfeit is armed (until
            // forfeitArmedUntil) and dim red otherwise. A pending invite makes it blink gold;
            // otherwise it is orange.
            int duCol = inDuel ? (System.currentTimeMillis() < forfeitArmedUntil
                    ? 0xffff3040 : 0xff8a3030)
                    : pending != null ? (pulse ? 0xffffc040 : 0xffc08a20) : 0xffd06a3a;
            Ui.button(g, du[0], du[1], du[2], du[3], duCol, dh, true);
            Component dl = Component.translatable(inDuel
                    ? (System.currentTimeMillis() < forfeitArmedUntil
                    ? "screen.eminence.duel.forfeit_sure" : "screen.eminence.duel.forfeit")
                    : pending != null ? "screen.eminence.duel.answer"
                    : "screen.eminence.duel");
            g.drawString(font, dl, du[0] + (du[2] - font.width(dl)) / 2, du[1] + 3, 0xffffffff, true);
            if (dh) tooltip.add(Component.translatable(inDuel
                    ? "screen.eminence.duel.forfeit.tip"
                    : pending != null ? "screen.eminence.duel.answer.tip"
                    : "screen.eminence.duel.tip").withStyle(ChatFormatting.GRAY));

            // Raid.
            int[] ra = raidRect();
            boolean rah = in(mx, my, ra[0], ra[1], ra[2], ra[3]);
            Ui.button(g, ra[0], ra[1], ra[2], ra[3], 0xffe0303a, rah, true);
            Component raidLabel = Component.translatable("screen.eminence.raid");
            g.drawString(font, raidLabel,
                    ra[0] + (ra[2] - font.width(raidLabel)) / 2, ra[1] + 3, 0xffffffff, true);
            if (rah) tooltip.add(Component.translatable("screen.eminence.raid.tip")
                    .withStyle(ChatFormatting.GRAY));

            // Levers, for every unbound character.
            if (ClientState.character() != null && TrueForms.unbound(ClientState.character().id)) {
                // Shown only under the same condition that mouseClicked checks before opening the
                // levers screen, so a hidden button cannot be clicked.
                int[] lv = leversRect();
                boolean lh = in(mx, my, lv[0], lv[1], lv[2], lv[3]);
                Ui.button(g, lv[0], lv[1], lv[2], lv[3], 0xffc8a8ff, lh, true);
                Component ll = Component.translatable("ts.eminence.levers");
                g.drawString(font, ll, lv[0] + (lv[2] - font.width(ll)) / 2, lv[1] + 3, 0xffffffff, true);
            }

            // Regeneration source: hunger or health, left of the bust toggle.
            int[] rg = regenRect();
            boolean food = d.regenFood();
            boolean rh = in(mx, my, rg[0], rg[1], rg[2], rg[3]);
            Ui.button(g, rg[0], rg[1], rg[2], rg[3], food ? 0xffb08a40 : 0xffb04a5a, rh, true);
            Component rl = Component.translatable(
                    food ? "screen.eminence.regen.food" : "screen.eminence.regen.health");
            g.drawString(font, rl, rg[0] + (rg[2] - font.width(rl)) / 2, rg[1] + 3, 0xffffffff, true);
            if (rh) {
                // The exact rule for the character you actually play.
                tooltip.add(Component.translatable("screen.eminence.regen.tip")
                        .withStyle(ChatFormatting.GRAY));
                // The extra rule line is added only when a Regen spec exists for the played
                // character; it comes from the same regenLine helper the info pane uses.
                Regen.Spec spec = ClientState.character() == null ? null : Regen.spec(ClientState.character().id);
                if (spec != null) {
                    tooltip.add(regenLine(ClientState.character(), d.current()).copy()
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }

        Ui.divider(g, px + 14, py + 31, pw - 28, accent);

        // Content area with 14 px side margins, starting 36 px from the top to clear the tabs and
        // divider. clickCharacters, clickTree and the restore-button check rebuild this rectangle
        // with the same numbers.
        int cx = px + 14;
        int cy = py + 36;
        int cw = pw - 28;
        int chh = ph - 48;

        // The switch lists every Tab constant; each body may add lines to tooltip.
        switch (tab) {
            case CHARACTERS -> renderCharacters(g, d, cx, cy, cw, chh, mx, my, pt);
            case STATS -> renderStats(g, d, cx, cy, cw, chh, mx, my);
            case ABILITIES -> renderAbilities(g, d, cx, cy, cw, chh, mx, my);
            case COMBAT -> renderCombatTab(g, d, cx, cy, cw, chh, mx, my);
            case TREE -> renderTree(g, d, cx, cy, cw, chh, mx, my);
            case QUESTS -> renderQuests(g, d, cx, cy, cw, chh, mx, my);
        }

        // Drawn last so the tooltip sits above every tab's content.
        if (!tooltip.isEmpty()) g.renderComponentTooltip(font, tooltip, mx, my);
    }

    // -- characters ------------------------------------------------------

    // Portrait height grows with the window instead of staying a fixed strip.
    private int cardW = 74;
    /**
     * Grid layout that layoutCards picks on every render and click; these defaults only matter
     * before the first layout.
     */
    private int cardH = 98;
    private int perRow = 1;
    private int portraitH = 56;

    /**
     * Wall-clock time until which a rebirth click counts as the confirming second click; zero when
     * disarmed.
     */
    private long rebirthArmedUntil;

    private int cardW() {
        return cardW;
    }

    private int cardH() {
        return cardH;
    }

    /**
     * Portrait width, 18 px narrower than the card; its height is portraitH, which can be larger.
     */
    private int portrait() {
        return cardW - 18;
    }

    /** The grid gets at most this share of the width; the info pane keeps the rest. */
    private int listW(int w) {
        // Example: w = 452 gives (int) 248.6 = 248 pixels for the grid, and the info pane gets 452
        // - 248 - 10 = 194.
        return (int) (w * 0.55f);
    }

    /**
     * Shape the grid to the space it has: pick the widest card that fits without scrolling,
     * and only spread cards over more rows when the height demands it.
     */
    private void layoutCards(int listW, int h) {
        // Counts at least one card so the loop and the divisions still work with an empty roster.
        // Trace for 6 cards, listW 248 and h 238: one and two columns need 6 and 3 rows of 104 px,
        // which are too tall. Three columns give width min(74, 84 - 6) = 74 and 2 rows (208 px),
        // and that wins; four columns only reach 57 px.
        int n = Math.max(1, roster(ClientState.data()).size());
        int bestW = -1;
        for (int cols = 1; cols <= n; cols++) {
            // Ceiling division: 6 cards in 4 columns need 2 rows.
            int rows = (n + cols - 1) / cols;
            int w = Math.min(74, (listW + 6) / cols - 6);
            // Card height at the minimum portrait: the portrait width (w - 18) plus 42 px for the
            // name and level lines, so 74 gives 98.
            int hh = w - 18 + 42;
            if (w < 44 || rows * (hh + 6) > h) continue; // too small, or would scroll
            if (w > bestW) { // the widest card that fits; fewest extra rows breaks ties
                bestW = w;
                perRow = cols;
            }
        }
        // Fallback when no column count fits the height: 44-px cards, as many per row as fit at 50
        // px each (44 plus the 6-px gap), and the grid scrolls. With listW 248 that is (248 + 6) /
        // 50 = 5 per row.
        if (bestW < 0) {
            // Nothing fits at the readability floor: scroll, but keep the cards legible.
            bestW = 44;
            perRow = Math.max(1, (listW + 6) / 50);
        }
        cardW = bestW;
        int rows = (n + perRow - 1) / perRow;
        // The portrait grows into spare height, between its minimum (cardW - 18) and 1.9 times
        // that. Continuing the trace: 238 / 2 - 6 - 42 = 71, so portraitH = max(56, min(71, 106))
        // = 71 and cardH = 113.
        int room = h / rows - 6 - 42; // a full portrait whenever the height allows it
        portraitH = Math.max(cardW - 18, Math.min(room, (int) ((cardW - 18) * 1.9f)));
        cardH = portraitH + 42;
    }

    private void renderCharacters(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                                  int mx, int my, float pt) {
        // Without a faction the whole tab shows the explanation page, and clickCharacters ignores
        // clicks for the same reason.
        if (!d.hasFaction()) {
            renderNoFaction(g, x, y, w, h);
            return;
        }
        int listW = listW(w);
        layoutCards(listW, h - 4);
        // Clamped every frame, because mouseScrolled changes cardScroll without limits. A grid
        // that fits in h - 4 doesn't scroll.
        int rows = (roster(d).size() + perRow - 1) / perRow;
        // The largest scroll is the grid height minus the visible height. With 2 rows of 113-px
        // cards: 2 * 119 - 238 = 0, so there is no scrolling; a third row would allow 119 px.
        cardScroll = Mth.clamp(cardScroll, 0, Math.max(0, rows * (cardH() + 6) - (h - 4)));
        // Clips the grid to its column so scrolled cards do not spill into the info pane or the
        // tab bar.
        g.enableScissor(x, y, x + listW, y + h);
        int pr = portrait();
        int portH = portraitH;
        int portTop = 6;
        int i = 0;
        for (ShadowCharacter ch : roster(d)) {
            // Cards fill rows from left to right, perRow to a row, 6 px apart, and are shifted up
            // by the rounded scroll.
            int cx = x + (i % perRow) * (cardW() + 6);
            int cy = y + 4 + (i / perRow) * (cardH() + 6) - Math.round(cardScroll);
            boolean active = ch.id.equals(d.active());
            boolean locked = !d.canPlay(ch.id);
            boolean sel = ch.id.equals(preview);
            // Hover counts only inside the clip, so a card scrolled out of sight isn't hovered.
            boolean hover = my >= y && my < y + h && in(mx, my, cx, cy, cardW(), cardH());

            Ui.card(g, cx, cy, cardW(), cardH(), ch.color, sel || hover);

            // The portrait.
            g.fill(cx + (cardW() - pr) / 2 - 1, cy + portTop - 1,
                    cx + (cardW() + pr) / 2 + 1, cy + portTop + portH + 1,
                    Ui.alpha(ch.color, sel ? 0xff : 0x90));
            g.fillGradient(cx + (cardW() - pr) / 2, cy + portTop,
                    cx + (cardW() + pr) / 2, cy + portTop + portH,
                    Ui.alpha(ch.color, 0x70), 0xff0a0710);
            // Idle models rest; the hovered or selected one spins.
            float spin = !hover && !sel ? 20f
                    : (Minecraft.getInstance().level.getGameTime() + pt) * 3f;
            // The idle angle is fixed at 20. Hovered or selected cards turn 3 units per game tick,
            // with the partial tick added so the motion stays smooth between ticks. The model size
            // is capped at four fifths of the portrait height and at twice its width.
            MemberPreview.render(g, ch.id,
                    cx + (cardW() - pr) / 2, cy + portTop,
                    cx + (cardW() + pr) / 2, cy + portTop + portH, spin,
                    Math.min(portH * 4 / 5, pr * 2));
            // A locked character is covered by a nearly opaque panel and a large question mark;
            // the z offset of 400 puts both in front of the 3D model.
            if (locked) {
                g.pose().pushPose();
                g.pose().translate(0, 0, 400); // above the preview model
                g.fill(cx + (cardW() - pr) / 2, cy + portTop,
                        cx + (cardW() + pr) / 2, cy + portTop + portH, 0xe0050308);
                String q = "?";
                // Moves the origin to the portrait centre, then scales by 2.5; the string is drawn
                // half its width to the left and 4 px up so it stays centred after scaling.
                g.pose().translate(cx + cardW() / 2f, cy + portTop + portH / 2f, 0);
                g.pose().scale(2.5f, 2.5f, 1f);
                g.drawString(font, q, -font.width(q) / 2, -4, Ui.alpha(ch.color, 0xc0), true);
                g.pose().popPose();
            }
            // A small gold square in the top-left corner marks the character being played.
            if (active) g.fill(cx + 4, cy + 4, cx + 10, cy + 10, 0xffffd27a);

            Component name = Component.translatable(ch.translationKey());
            // A star marks a reborn character.
            CharacterProgress prog = d.allProgress().get(ch.id);
            if (prog != null && prog.reborn()) name = Component.literal("★ ").append(name);
            // Shrink names that do not fit the card.
            int nw = font.width(name);
            int room = cardW() - 6;
            if (nw > room) {
                // Scaled around the card's centre: the name is drawn at -nw/2 after translating to
                // the middle, and pushed down 4.5 * (1 - k) so the smaller text stays centred in
                // its line.
                float k = (float) room / nw;
                g.pose().pushPose();
                g.pose().translate(cx + cardW() / 2f, cy + portTop + portH + 4 + 4.5f * (1f - k), 0);
                g.pose().scale(k, k, 1f);
                g.drawString(font, name, -nw / 2, 0, ch.color, true);
                g.pose().popPose();
            } else {
                g.drawString(font, name, cx + (cardW() - nw) / 2,
                        cy + portTop + portH + 4, ch.color, true);
            }
            // Bottom line: locked takes priority over everything; an unlocked character with no
            // progress yet shows the new label; otherwise it shows the level.
            Component lv = locked ? Component.translatable("screen.eminence.locked")
                    : prog == null ? Component.translatable("screen.eminence.new")
                    : Component.translatable("hud.eminence.lvl", prog.level());
            g.drawString(font, lv, cx + (cardW() - font.width(lv)) / 2,
                    cy + portTop + portH + 15, 0xffb0b0c0, false);
            if (active) {
                Component a = Component.translatable("screen.eminence.active");
                g.drawString(font, a, cx + (cardW() - font.width(a)) / 2,
                        cy + portTop + portH + 25, 0xffffd27a, false);
            }
            i++;
        }
        g.disableScissor();

        // -- info pane for the previewed character --
        ShadowCharacter ch = ShadowCharacters.get(preview);
        // No info pane is drawn when the preview id matches no character.
        if (ch == null) return;
        int ix = x + listW + 10;
        int iw = w - listW - 10;
        Ui.inset(g, ix, y, iw, h);

        // The name at 1.6x scale takes 16 px, the italic title 12 px, then a divider; ty tracks
        // the next free line.
        int ty = y + 6;
        g.pose().pushPose();
        g.pose().translate(ix + 8, ty, 0);
        g.pose().scale(1.6f, 1.6f, 1f);
        g.drawString(font, Component.translatable(ch.translationKey()), 0, 0, ch.color, true);
        g.pose().popPose();
        ty += 16;
        g.drawString(font, Component.translatable(ch.translationKey() + ".title")
                .withStyle(ChatFormatting.ITALIC), ix + 8, ty, 0xff9a8ab8, false);
        ty += 12;
        Ui.divider(g, ix + 8, ty, iw - 16, ch.color);
        ty += 6;

        // The action button has a fixed line at the bottom; the lore above it scrolls.
        boolean active = ch.id.equals(d.active());
        // The action button spans the pane width minus 8-px margins and sits 22 px above the
        // bottom of the pane.
        int bw = iw - 16;
        int bx = ix + 8;
        int by = y + h - 22;
        // The played character never counts as locked, whatever canPlay reports for it.
        boolean lockedCh = !active && !d.canPlay(ch.id);
        // How to unlock: fixed above the button, outside the scrolled area.
        List<net.minecraft.util.FormattedCharSequence> how = lockedCh
                ? font.split(Component.translatable("unlock.eminence." + ch.id), bw)
                : List.of();
        // Top of the fixed footer. A locked character reserves 10 px per unlock-hint line, the
        // played one reserves 28 px for the rebirth heading and requirement row that renderRebirth
        // draws, and any other character only the button.
        int footTop = lockedCh ? by - 6 - how.size() * 10 : active ? by - 28 : by - 4;

        // The lore scroll belongs to one character, so previewing another one starts it at the
        // top.
        if (!ch.id.equals(infoFor)) {
            infoFor = ch.id;
            infoScroll = 0;
        }
        List<net.minecraft.util.FormattedCharSequence> lore = font.split(
                Component.translatable(ch.translationKey() + ".lore"), iw - 20);
        boolean hasRegen = Regen.spec(ch.id) != null;
        // Content height must match the drawing below: 10 px per lore line, a 4-px gap, 12 px per
        // ability row and 14 px for the regeneration row.
        int content = lore.size() * 10 + 4 + ch.abilities().size() * 12
                + (hasRegen ? 14 : 0);
        // Room between the header and the footer; the largest scroll is content minus room, and
        // never below zero.
        int room = footTop - 2 - ty;
        infoScroll = Mth.clamp(infoScroll, 0, Math.max(0, content - room));
        // Stored for mouseScrolled, which only has mouse coordinates and uses this rectangle from
        // the last frame.
        infoRect = new int[]{ix, ty, iw, room};

        // Math.max(0, room) keeps the clip valid when the footer leaves no room at all.
        g.enableScissor(ix + 2, ty, ix + iw - 2, ty + Math.max(0, room));
        int top = ty;
        // top keeps the unscrolled top for hover checks and the scroll bar, while ty is moved up
        // by the scroll.
        ty -= Math.round(infoScroll);
        for (net.minecraft.util.FormattedCharSequence line : lore) {
            g.drawString(font, line, ix + 8, ty, 0xffd0d0da, false);
            ty += 10;
        }
        ty += 4;

        CharacterProgress p = d.allProgress().get(ch.id);
        // A character without progress shows its abilities as they are at level 1.
        int level = p == null ? 1 : p.level();
        for (Ability a : ch.abilities()) {
            boolean open = level >= a.unlockLevel;
            // Draws the whole 32x32 icon texture scaled down to 11 px; a locked ability gets a
            // dark overlay.
            g.blit(a.icon(), ix + 8, ty - 1, 11, 11, 0, 0, 32, 32, 32, 32);
            if (!open) g.fill(ix + 8, ty - 1, ix + 19, ty + 10, 0xa0000000);
            Component n = Component.translatable(a.translationKey());
            g.drawString(font, n, ix + 22, ty + 1,
                    open ? (a.signature ? 0xffffd27a : 0xffe0e0e8) : 0xff707080, false);
            // The unlock level is shown for every ability, and turns green once it is reached.
            String lv = Component.translatable("screen.eminence.unlock_at", a.unlockLevel)
                    .getString();
            g.drawString(font, lv, ix + iw - 10 - font.width(lv), ty + 1,
                    open ? 0xff70c070 : 0xff808090, false);
            ty += 12;
        }

        // The character's regeneration rule.
        if (hasRegen) {
            ty += 2;
            // A character you have not unlocked has no progress to read.
            CharacterProgress rp = p == null ? new CharacterProgress() : p;
            // The rule name is cut to leave 40 px for the marker column and the margins.
            g.drawString(font, "✚", ix + 10, ty + 1, 0xffff8a9a, false);
            Component rn = Component.translatable("regen.eminence." + ch.id);
            g.drawString(font, font.plainSubstrByWidth(rn.getString(), iw - 40),
                    ix + 22, ty + 1, 0xffffc8d0, false);
            // The hover must also be inside the visible scroll area, so a row scrolled out of the
            // clip gives no tooltip. The rule text in the tooltip wraps at 220 px.
            if (my >= top && my < top + room && in(mx, my, ix + 8, ty - 1, iw - 16, 12)) {
                tooltip.add(rn.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
                for (net.minecraft.network.chat.FormattedText line :
                        font.getSplitter().splitLines(regenLine(ch, rp), 220, net.minecraft.network.chat.Style.EMPTY)) {
                    tooltip.add(Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
                }
            }
        }
        g.disableScissor();

        // A scroll bar for the page, in the character's colour.
        if (content > room && room > 8) {
            // The thumb length is proportional to the visible share, at least 10 px. With room 100
            // and content 250 the thumb is 40 px and travels 60 px as infoScroll goes from 0 to
            // 150.
            int th = Math.max(10, room * room / content);
            int tby = top + Math.round((room - th) * infoScroll / (content - room));
            g.fill(ix + iw - 5, top, ix + iw - 3, top + room, 0x30ffffff);
            g.fill(ix + iw - 5, tby, ix + iw - 3, tby + th, 0xff000000 | ch.color);
            // A fade at the bottom edge shows there is more text below; it disappears once the
            // pane is scrolled to the end.
            if (infoScroll < content - room) {
                g.fillGradient(ix + 2, top + room - 8, ix + iw - 6, top + room,
                        0x000a0710, 0xf00a0710);
            }
        }

        if (lockedCh) {
            // Hint lines start above the button, in the space that footTop reserved for them.
            int hy = by - 4 - how.size() * 10;
            for (net.minecraft.util.FormattedCharSequence line : how) {
                g.drawString(font, line, bx, hy, 0xff9a8ab8, false);
                hy += 10;
            }
            Ui.button(g, bx, by, bw, 16, 0xff404050, false, false);
            Component label = Component.translatable("screen.eminence.locked");
            g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + 4, 0xff808090, true);
        } else if (!active) {
            long now = Minecraft.getInstance().level.getGameTime();
            // Remaining switch cooldown in game ticks; with no character yet there is no cooldown.
            long locked = d.hasCharacter() ? d.switchLockedUntil() - now : 0L;
            boolean can = locked <= 0;
            boolean hover = can && in(mx, my, bx, by, bw, 16);
            Ui.button(g, bx, by, bw, 16, ch.color, hover, can);
            // The countdown is shown in whole seconds, rounded up at 20 ticks per second: 21 ticks
            // left show as 2.
            Component label = can
                    ? Component.translatable("screen.eminence.play_as", Component.translatable(ch.translationKey()))
                    : Component.translatable("screen.eminence.switch_locked", (locked + 19) / 20);
            g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + 4, 0xffffffff, true);
        } else if (!"true_shadow".equals(ch.id)) {
            // The rebirth: every requirement, named. Terms met are shown met.
            renderRebirth(g, d, ch, bx, by, bw, mx, my);
        }
    }

    /** The lore pane's rect, for scrolling and hit tests. */
    private int[] infoRect = {0, 0, 0, 0};
    /**
     * Id whose lore infoScroll belongs to; a different preview resets the scroll.
     */
    private String infoFor;
    /**
     * Lore scroll in pixels; mouseScrolled changes it without limits and each render clamps it.
     */
    private float infoScroll;

    /**
     * Quest list scroll in pixels; renderQuests clamps it the same way.
     */
    private float questScroll;

    /** How far the character grid is scrolled when it is taller than its area. */
    private float cardScroll;

    /** Height of the button row below the panel. */
    private static final int SWITCH_ROW = 18;

    /** Forfeiting needs a second click before this time. */
    private long forfeitArmedUntil;

    /**
     * Rebirth footer for the played character: a heading with the rebirth count, three requirement
     * marks with tooltips, and an arm-then-confirm button that is enabled only when
     * Rebirth.missing reports nothing missing.
     */
    private void renderRebirth(GuiGraphics g, ShadowData d, ShadowCharacter ch,
                               int bx, int by, int bw, int mx, int my) {
        Rebirth.Missing miss = Rebirth.missing(d);
        CharacterProgress p = d.progress(ch.id);
        boolean lvl = p.level() >= Leveling.MAX_LEVEL;
        // The tree requirement only shows as met once the level requirement is met too.
        boolean tree = lvl && Rebirth.treeMaxed(ch, p);
        // The third requirement reads this one flag for both label variants; only its label
        // depends on Rebirth.cult.
        boolean book = d.grimoireRead();
        // The heading sits 25 px above the button, and the requirement marks 12 px below the
        // heading.
        int ty = by - 25;
        // The count drops its label when it would not fit next to the heading.
        g.drawString(font, Component.translatable(Rebirth.cult(ch.id)
                        ? "screen.eminence.rebirth.head_cult" : "screen.eminence.rebirth.head"),
                bx, ty, 0xffb48cff, true);
        if (p.rebirths() > 0) {
            Component n = Component.translatable("screen.eminence.rebirth.count", p.rebirths());
            Component head = Component.translatable(Rebirth.cult(ch.id)
                    ? "screen.eminence.rebirth.head_cult" : "screen.eminence.rebirth.head");
            // If the heading, an 8-px gap and the full count do not fit the button width, the
            // count shrinks to a star and the number.
            if (font.width(head) + 8 + font.width(n) > bw) {
                n = Component.literal("★ " + p.rebirths());
            }
            g.drawString(font, n, bx + bw - font.width(n), ty, 0xffffd27a, true);
        }
        boolean cult = Rebirth.cult(ch.id);
        String[] keys = {"screen.eminence.rebirth.req_level",
                "screen.eminence.rebirth.req_tree",
                cult ? "screen.eminence.rebirth.req_bead" : "screen.eminence.rebirth.req_book"};
        boolean[] ok = {lvl, tree, book};
        // The requirement marks share the button width in three equal columns, each label centred
        // in its column; hovering a column adds its .tip text.
        int cw = bw / 3;
        for (int i = 0; i < 3; i++) {
            String txt = (ok[i] ? "✔ " : "✖ ") + Component.translatable(keys[i]).getString();
            int cx = bx + i * cw + (cw - font.width(txt)) / 2;
            g.drawString(font, txt, cx, ty + 12,
                    ok[i] ? 0xff7fd07f : 0xff9a7a80, false);
            if (in(mx, my, bx + i * cw, ty + 10, cw, 11)) {
                tooltip.add(Component.translatable(keys[i] + ".tip").withStyle(ChatFormatting.GRAY));
            }
        }

        // The marks only inform; whether the button works depends on Rebirth.missing alone, and
        // clickCharacters uses the same test.
        boolean can = miss == Rebirth.Missing.NONE;
        boolean hover = can && in(mx, my, bx, by, bw, 16);
        // First click arms, second confirms: it wipes progress.
        boolean armed = System.currentTimeMillis() < rebirthArmedUntil;
        // While armed, the button turns red and shows the confirm label for up to 4 seconds after
        // the first click.
        Ui.button(g, bx, by, bw, 16, armed ? 0xffff4060 : 0xff8a4cff, hover, can);
        Component label = Component.translatable(armed ? "screen.eminence.rebirth.confirm"
                : Rebirth.cult(ch.id) ? "screen.eminence.rebirth.button_cult" : "screen.eminence.rebirth.button");
        g.drawString(font, label, bx + (bw - font.width(label)) / 2, by + 4,
                can ? 0xffffffff : 0xff808090, true);
        if (hover) {
            tooltip.add(Component.translatable("screen.eminence.rebirth.button")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
            tooltip.add(Component.translatable("screen.eminence.rebirth.warn")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Shown on the Characters tab until the player has a faction: a large dagger icon, a title and
     * wrapped explanation text.
     */
    private void renderNoFaction(GuiGraphics g, int x, int y, int w, int h) {
        // Center the whole block, not just the first line.
        Ui.inset(g, x, y, w, h);

        ItemStack dagger = new ItemStack(ModItems.SPATIAL_DAGGER.get());
        g.pose().pushPose();
        // The 16-px item is scaled 3x to 48 px, so shifting it left by 24 centres it.
        g.pose().translate(x + w / 2f - 24, y + 20, 0);
        g.pose().scale(3f, 3f, 1f);
        g.renderItem(dagger, 0, 0);
        g.pose().popPose();

        int ty = y + 76;
        Component title = Component.translatable("screen.eminence.no_faction.title");
        g.pose().pushPose();
        g.pose().translate(x + w / 2f, ty, 0);
        g.pose().scale(1.4f, 1.4f, 1f);
        g.drawString(font, title, -font.width(title) / 2, 0, 0xffb48cff, true);
        g.pose().popPose();
        ty += 22;

        // Wrapped 30 px inside each side, with each line centred on its own.
        for (net.minecraft.util.FormattedCharSequence line : font.split(
                Component.translatable("screen.eminence.no_faction"), w - 60)) {
            g.drawString(font, line, x + (w - font.width(line)) / 2, ty, 0xffd0d0da, false);
            ty += 11;
        }
    }

    /**
     * Must mirror renderCharacters exactly, with the same content rectangle, listW, layoutCards
     * call, card positions and button rectangle; otherwise clicks land on the wrong card or miss
     * the button. Returns true when it consumed the click.
     */
    private boolean clickCharacters(ShadowData d, double mx, double my) {
        if (!d.hasFaction()) return false;
        int x = px + 14;
        int y = py + 36;
        int w = pw - 28;
        int h = ph - 48;
        int listW = listW(w);
        // Running the layout again here keeps perRow, cardW and cardH in step even if the window
        // changed since the last frame.
        layoutCards(listW, h - 4);
        // Card grid.
        int i = 0;
        for (ShadowCharacter ch : roster(d)) {
            int cx = x + (i % perRow) * (cardW() + 6);
            int cy = y + 4 + (i / perRow) * (cardH() + 6) - Math.round(cardScroll);
            // Uses the same clip test as rendering, so a card scrolled out of the visible grid
            // cannot be selected.
            if (my >= y && my < y + h && in(mx, my, cx, cy, cardW(), cardH())) {
                preview = ch.id;
                click();
                return true;
            }
            i++;
        }
        // The action in the info pane follows the selection.
        ShadowCharacter ch = ShadowCharacters.get(preview);
        int ix = x + listW + 10;
        int iw = w - listW - 10;
        int bw = iw - 16;
        int bx = ix + 8;
        int by = y + h - 22;
        // The rebirth click applies only when the preview is the played character and nothing is
        // missing; otherwise the click falls through to the select check and then out.
        if (ch != null && ch.id.equals(d.active()) && in(mx, my, bx, by, bw, 16)
                && Rebirth.missing(d) == Rebirth.Missing.NONE) {
            // Two clicks: the first arms, the second sends the request.
            click();
            // Inside the armed window: disarm, send the request and close the menu.
            if (System.currentTimeMillis() < rebirthArmedUntil) {
                rebirthArmedUntil = 0;
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new Payloads.RebirthRequest(true));
                onClose();
            } else {
                // First click: arm for 4000 ms, and the render shows the button red for that long.
                rebirthArmedUntil = System.currentTimeMillis() + 4000;
            }
            return true;
        }
        if (ch != null && !ch.id.equals(d.active()) && d.canPlay(ch.id)
                && in(mx, my, bx, by, bw, 16)) {
            long now = Minecraft.getInstance().level.getGameTime();
            // The server is only asked once the switch cooldown has passed, or when there is no
            // character yet; otherwise the click is not consumed.
            if (!d.hasCharacter() || d.switchLockedUntil() <= now) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new Payloads.SelectCharacter(ch.id));
                click();
                return true;
            }
        }
        return false;
    }

    // -- abilities -------------------------------------------------------

    private void renderAbilities(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                                 int mx, int my) {
        // One row per ability slot, then an optional strip for the form's abilities. Each slot
        // shows the icon, name and key, then either live stats or a restore button for a lost
        // ability, and a mastery bar.
        ShadowCharacter ch = ClientState.character();
        if (ch == null) return;
        CharacterProgress p = d.current();
        int formRows = ch.hasForm() ? ch.formAbilities().size() : 0;
        // The form strip needs 14 px for its title plus 18 px per ability; the slots share the
        // rest, at most 46 px each.
        int formH = formRows > 0 ? 14 + formRows * 18 : 0;
        int rowH = Math.min(46, (h - formH) / ShadowCharacter.SLOTS);

        for (int i = 0; i < ShadowCharacter.SLOTS; i++) {
            Ability a = ch.slot(i);
            // Empty slots leave a gap, because row positions stay tied to the slot index, which
            // the restore hit test in mouseClicked relies on.
            if (a == null) continue;
            int ry = y + i * rowH;
            boolean locked = p.level() < a.unlockLevel;
            boolean hover = in(mx, my, x, ry, w, rowH - 3);
            Ui.inset(g, x, ry, w, rowH - 3);
            if (hover) g.fill(x + 1, ry + 1, x + w - 1, ry + rowH - 4, Ui.alpha(ch.color, 0x28));
            if (a.signature) g.renderOutline(x, ry, w, rowH - 3, 0xa0ffd27a);

            // Icon socket.
            int isz = Math.min(28, rowH - 9);
            // The icon size follows the row height, up to 28 px.
            Ui.socket(g, x + 5, ry + 4, isz, a.signature ? 0xffffd27a : ch.color, !locked);
            g.blit(a.icon(), x + 5, ry + 4, isz, isz, 0, 0, 32, 32, 32, 32);
            if (locked) g.fill(x + 5, ry + 4, x + 5 + isz, ry + 4 + isz, 0xb0000000);

            Component name = Component.translatable(a.translationKey());
            g.drawString(font, name, x + 38, ry + 4,
                    locked ? 0xff808090 : (a.signature ? 0xffffd27a : 0xffffffff), true);
            // The bound key is read from the key mapping each frame, so a remapped key shows at
            // once.
            String key = "[" + ModKeys.ABILITIES[i].getTranslatedKeyMessage().getString() + "]";
            g.drawString(font, key, x + 42 + font.width(name), ry + 4, 0xff808090, false);

            // Madness took this ability; it can be bought back.
            if (p.lost().contains(a.id)) {
                // A lost ability's row is tinted, its name is struck through, and the mastery bar
                // is replaced by the restore button.
                g.fill(x + 1, ry + 1, x + w - 1, ry + rowH - 4, 0x90200008);
                g.fill(x + 36, ry + 8, x + 40 + font.width(name), ry + 9, 0xffff4050); // a scar
                Component lostTxt = Component.translatable("madness.eminence.lost_label");
                g.drawString(font, lostTxt, x + 38, ry + 16, 0xffff5060, true);
                int[] rb = restoreRect(x, ry, w);
                // Restoring costs Madness.RESTORE_COST rebirths; with fewer, the button is drawn
                // disabled and mouseClicked ignores it.
                boolean can = p.rebirths() >= Madness.RESTORE_COST;
                boolean rh = can && in(mx, my, rb[0], rb[1], rb[2], rb[3]);
                Ui.button(g, rb[0], rb[1], rb[2], rb[3], 0xffb04060, rh, can);
                Component rl = Component.translatable("madness.eminence.restore_button", Madness.RESTORE_COST);
                g.drawString(font, rl, rb[0] + (rb[2] - font.width(rl)) / 2, rb[1] + 3,
                        can ? 0xffffffff : 0xff808090, true);
                // The cost tooltip shows on hover even when the player cannot afford it. It names
                // the price next to the current rebirth count.
                if (in(mx, my, rb[0], rb[1], rb[2], rb[3])) {
                    tooltip.add(Component.translatable("madness.eminence.restore_tip", Madness.RESTORE_COST, p.rebirths())
                            .withStyle(ChatFormatting.GRAY));
                }
            } else {

            // A locked ability shows only its unlock level, and an unlocked one its resolved
            // stats.
            if (locked) {
                g.drawString(font, Component.translatable("screen.eminence.unlock_at_long", a.unlockLevel),
                        x + 38, ry + 16, 0xffb06060, false);
            } else {
                // Live stats at the player's level.
                AbilityStats s = StatResolver.resolve(ch, a, p);
                // Every shown stat except mana cost and cooldown goes on one line, separated by
                // two spaces and cut to the row width minus 120 px for the mastery area.
                StringBuilder sb = new StringBuilder();
                int shown = 0;
                for (Stat st : a.displayedStats()) {
                    if (st == Stat.MANA_COST || st == Stat.COOLDOWN) continue;
                    if (!a.shows(st, s)) continue; // never "Potency 0%"
                    if (shown++ > 0) sb.append("  ");
                    sb.append(StatText.statName(st).getString()).append(' ')
                            .append(StatText.value(st, s.get(st)).getString());
                }
                g.drawString(font, font.plainSubstrByWidth(sb.toString(), w - 120),
                        x + 38, ry + 16, 0xffc8c8d8, false);
                String cost = StatText.statName(Stat.MANA_COST).getString() + " "
                        + StatText.value(Stat.MANA_COST, s.get(Stat.MANA_COST)).getString()
                        + "   " + StatText.statName(Stat.COOLDOWN).getString() + " "
                        + StatText.value(Stat.COOLDOWN, s.get(Stat.COOLDOWN)).getString();
                // Mana and cooldown get their own line only when the row is tall enough.
                if (rowH >= 38) {
                    g.drawString(font, cost, x + 38, ry + 27, 0xff7fa8ff, false);
                }
            }

            // Right side: mastery level and bar.
            int m = p.masteryLevel(a.id);
            // The mastery label is right-aligned over a 70-px bar at the right edge of the row.
            int bw = 70;
            int bx = x + w - bw - 6;
            int by = ry + 6;
            Component ml = Component.translatable("screen.eminence.mastery", m, Mastery.MAX);
            g.drawString(font, ml, bx + bw - font.width(ml), by, 0xffffd27a, false);
            // Fraction of the way to the next mastery level; the bar is full once m reaches
            // Mastery.MAX.
            float frac = m >= Mastery.MAX ? 1f : (float) p.masteryXp(a.id)
                    / Mastery.xpToNext(m);
            Ui.bar(g, bx, by + 11, bw, 3, frac, 0xffffe6a0, 0xffc8902a);

            if (hover) abilityTooltip(ch, a, p);
            }
        }

        // The form's own abilities, bound to the same keys.
        if (formRows > 0) {
            // The strip starts right after the last slot row, even when some slots are empty.
            int fy = y + ShadowCharacter.SLOTS * rowH + 2;
            // Uses the resource colour if the character has a resource, otherwise its own colour.
            int fc = ch.hasResource() ? ch.resourceColor : ch.color;
            Ui.divider(g, x, fy + 3, w, fc);
            Component title = Component.translatable("screen.eminence.form_abilities",
                    Component.translatable("form.eminence." + ch.id));
            // A dark patch behind the title hides the divider under it.
            g.fill(x + (w - font.width(title)) / 2 - 4, fy - 1,
                    x + (w + font.width(title)) / 2 + 4, fy + 9, 0xff0a0710);
            g.drawString(font, title, x + (w - font.width(title)) / 2, fy, 0xff000000 | fc, true);
            fy += 12;
            for (int i = 0; i < formRows; i++) {
                Ability fa = ch.formAbilities().get(i);
                int ry = fy + i * 18;
                boolean hover = in(mx, my, x, ry, w, 17);
                if (hover) g.fill(x, ry, x + w, ry + 17, Ui.alpha(fc, 0x28));
                g.blit(fa.icon(), x + 5, ry + 1, 15, 15, 0, 0, 32, 32, 32, 32);
                // Form ability i shows the key bound to ability slot i.
                String key = "[" + ModKeys.ABILITIES[i].getTranslatedKeyMessage().getString() + "]";
                g.drawString(font, Component.translatable(fa.translationKey()),
                        x + 26, ry + 5, 0xffffe0d8, true);
                g.drawString(font, key, x + w - font.width(key) - 6, ry + 5, 0xff808090, false);
                if (hover) abilityTooltip(ch, fa, p);
            }
        }
    }

    /** Where to click to buy a fallen ability back. */
    private int[] restoreRect(int x, int ry, int w) {
        // At least 110 px wide, or the label width plus 12 px, and placed 6 px from the row's
        // right edge where the mastery bar would be. Rendering and mouseClicked both use this.
        int bw = Math.max(110, font.width(Component.translatable("madness.eminence.restore_button", Madness.RESTORE_COST)) + 12);
        return new int[]{x + w - bw - 6, ry + 6, bw, 13};
    }

    /**
     * Tooltip for slot, form and combat abilities: the name (gold for signature abilities), the
     * description, then each stat at the shown level against its value at the level cap.
     */
    private void abilityTooltip(ShadowCharacter ch, Ability a, CharacterProgress p) {
        tooltip.add(Component.translatable(a.translationKey())
                .withStyle(a.signature ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        tooltip.add(Component.translatable(a.translationKey() + ".desc").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.empty());
        // Stats now against stats at the level cap.
        int lvl = Math.max(p.level(), a.unlockLevel);
        // A locked ability is shown at its unlock level instead of the player's lower level.
        AbilityStats now = StatResolver.resolve(ch, a, p, lvl);
        AbilityStats max = StatResolver.resolve(ch, a, p, Leveling.MAX_LEVEL);
        tooltip.add(Component.translatable("screen.eminence.growth",
                lvl, Leveling.MAX_LEVEL).withStyle(ChatFormatting.DARK_GRAY));
        for (Stat st : a.displayedStats()) {
            // Never "Potency 0% to 0%".
            if (!a.shows(st, max)) continue;
            tooltip.add(Component.empty()
                    .append(StatText.statName(st)).append(": ")
                    .append(StatText.value(st, now.get(st)).copy().withStyle(ChatFormatting.WHITE))
                    .append(Component.literal("  →  ").withStyle(ChatFormatting.DARK_GRAY))
                    .append(StatText.value(st, max.get(st)).copy().withStyle(ChatFormatting.AQUA))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    // -- stats -----------------------------------------------------------

    private void renderStats(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                             int mx, int my) {
        // Three columns (level, body, power) of label and value rows; each row goes through
        // statRow, which returns the y of the next row.
        ShadowCharacter ch = ClientState.character();
        var pl = Minecraft.getInstance().player;
        if (ch == null || pl == null) return;
        CharacterProgress p = d.current();

        // The columns are 8 px apart. The row height fits eleven rows below the heading, kept
        // between 10 and 14 px: h = 242 gives 215 / 11 = 19, clamped to 14.
        int colW = (w - 16) / 3;
        // Three columns, eleven rows each.
        int rowH = Mth.clamp((h - 27) / 11, 10, 14);
        int accent = 0xff000000 | ch.color;
        int cx;
        int ry;

        // -- Level --
        cx = x;
        ry = statHead(g, cx, y, colW, "level", accent);
        // At the level cap, the XP row shows the max label, the bar is full and the to-next row is
        // left out.
        boolean max = p.level() >= Leveling.MAX_LEVEL;
        ry = statRow(g, cx, ry, colW, rowH, "level", p.level() + " / 50", 0xffffffff, mx, my);
        if (p.rebirths() > 0) {
            ry = statRow(g, cx, ry, colW, rowH, "rebirths", "★ " + p.rebirths(), 0xffffd27a, mx, my);
        }
        // need stays 0 at the cap; the division by need below is only reached when not at the cap.
        int need = max ? 0 : Leveling.xpToNext(p.level());
        String xpText = max ? Component.translatable("stats.eminence.max").getString()
                : fmt(p.xp()) + " / " + fmt(need);
        ry = statRow(g, cx, ry, colW, rowH, "xp", xpText, 0xffbfd8ff, mx, my);
        // The XP bar sits just under the XP row; the row height has already been added, so it is
        // drawn at ry - 1.
        Ui.bar(g, cx + 3, ry - 1, colW - 6, 4, max ? 1f : Mth.clamp((float) p.xp() / need, 0f, 1f), 0xff8fc8ff, 0xff3a55d8);
        ry += 6;
        if (!max) ry = statRow(g, cx, ry, colW, rowH, "to_next", fmt(need - p.xp()), 0xffe0e0e8, mx, my);
        // The whole climb: what 50 levels cost, and how much of it is behind you.
        long total = p.xp(), cap = 0;
        // cap sums xpToNext over levels 1 to MAX_LEVEL - 1, and total adds the levels already
        // passed to the current XP. At level 3 with 50 XP: total = 50 + xpToNext(1) + xpToNext(2).
        for (int l = 1; l < Leveling.MAX_LEVEL; l++) {
            cap += Leveling.xpToNext(l);
            if (l < p.level()) total += Leveling.xpToNext(l);
        }
        ry = statRow(g, cx, ry, colW, rowH, "total_xp", fmt(total), 0xffe0e0e8, mx, my);
        if (!max) ry = statRow(g, cx, ry, colW, rowH, "to_cap", fmt(cap - total), 0xffe0e0e8, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "points",
                ShadowService.freePoints(ch, p) + " / " + Leveling.skillPointsAt(p.level()), 0xffffd27a, mx, my);
        // Summed over the character's abilities, with a cap of Mastery.MAX for each one.
        int mastery = 0;
        int masteryMax = 0;
        for (Ability a : ch.abilities()) {
            mastery += p.masteryLevel(a.id);
            masteryMax += Mastery.MAX;  // the sum only means something against its cap
        }
        ry = statRow(g, cx, ry, colW, rowH, "mastery", mastery + " / " + masteryMax, 0xffe0e0e8, mx, my);
        // Completed quests against the character's full quest list.
        int quests = Quests.of(ch.id).size();
        ry = statRow(g, cx, ry, colW, rowH, "quests", p.completedQuests().size() + " / " + quests, 0xffe0e0e8, mx, my);
        // Duel wins and losses.
        statRow(g, cx, ry, colW, rowH, "duels", d.duelWins() + " / " + d.duelLosses(), 0xffffb070, mx, my);

        // -- Body --
        cx = x + colW + 8;
        ry = statHead(g, cx, y, colW, "body", accent);
        ry = statRow(g, cx, ry, colW, rowH, "health", one(pl.getHealth()) + " / " + one(pl.getMaxHealth()), 0xffff7a7a, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "armor", one(attr(pl, Attributes.ARMOR)), 0xffd0d0da, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "toughness", one(attr(pl, Attributes.ARMOR_TOUGHNESS)), 0xffd0d0da, mx, my);
        // Attack damage plus the damage passive, unless the passive is already applied as an
        // attribute modifier.
        var dmgAttr = pl.getAttribute(Attributes.ATTACK_DAMAGE);
        // When the attribute carries the ShadowService.ATTR_ID modifier, the passive is already in
        // the value; otherwise it is added here, so the row shows the same total either way.
        double dmg = attr(pl, Attributes.ATTACK_DAMAGE);
        if (dmgAttr != null
                && dmgAttr.getModifier(ShadowService.ATTR_ID) == null) {
            dmg += StatResolver.passive(ch, p, PassiveStat.ATTACK_DAMAGE);
        }
        ry = statRow(g, cx, ry, colW, rowH, "damage", one(dmg), 0xffffb070, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "attack_speed", one(attr(pl, Attributes.ATTACK_SPEED)), 0xffd0d0da, mx, my);
        // Sprint speed in blocks per second.
        double run = attr(pl, Attributes.MOVEMENT_SPEED) * 43.17 * 1.3;
        // Movement speed times 43.17 times the 1.3 sprint factor: 0.1 gives 5.6121, shown as 5.6.
        ry = statRow(g, cx, ry, colW, rowH, "speed", Component.translatable("stats.eminence.u.bps",
                one(run)).getString(), 0xff9fe0a0, mx, my);
        // The attribute is a launch velocity; the height is simulated from it.
        ry = statRow(g, cx, ry, colW, rowH, "jump", Component.translatable("stats.eminence.u.blocks",
                one(jumpHeight(attr(pl, Attributes.JUMP_STRENGTH)))).getString(), 0xff9fe0a0, mx, my);
        // Immunity is shown as a word rather than a distance.
        boolean immune = attr(pl, Attributes.FALL_DAMAGE_MULTIPLIER) <= 0.001;
        // A fall-damage multiplier of 0.001 or less counts as immune.
        ry = statRow(g, cx, ry, colW, rowH, "fall", immune
                        ? Component.translatable("stats.eminence.fall_immune").getString()
                        : Component.translatable("stats.eminence.u.blocks",
                        one(attr(pl, Attributes.SAFE_FALL_DISTANCE))).getString(),
                immune ? 0xff7fd07f : 0xffd0d0da, mx, my);
        // pct turns the 0-1 attribute into a percentage, so 0.25 shows as 25%.
        ry = statRow(g, cx, ry, colW, rowH, "knockback", pct(attr(pl, Attributes.KNOCKBACK_RESISTANCE)), 0xffd0d0da, mx, my);
        statRow(g, cx, ry, colW, rowH, "reach", Component.translatable("stats.eminence.u.blocks",
                one(attr(pl, Attributes.ENTITY_INTERACTION_RANGE))).getString(), 0xffd0d0da, mx, my);

        // -- Power --
        cx = x + 2 * (colW + 8);
        ry = statHead(g, cx, y, colW, "power", accent);
        // Current mana is the client's displayed value, floored, against the maximum from
        // ShadowService.
        ry = statRow(g, cx, ry, colW, rowH, "mana",
                Mth.floor(ClientState.manaShown) + " / " + Mth.floor(ShadowService.maxMana(ch, p)), 0xff8fc0ff, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "regen", Component.translatable("stats.eminence.u.per_sec",
                one(StatResolver.passive(ch, p, PassiveStat.MANA_REGEN))).getString(), 0xff8fc0ff, mx, my);
        // Damage reduction is shown capped at 60 percent.
        ry = statRow(g, cx, ry, colW, rowH, "reduction", pct(Math.min(0.6f,
                StatResolver.passive(ch, p, PassiveStat.DAMAGE_REDUCTION))), 0xffd0d0da, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "lifesteal",
                pct(StatResolver.passive(ch, p, PassiveStat.LIFESTEAL)), 0xffff7a7a, mx, my);
        // Totals of the passive bonuses.
        ry = statRow(g, cx, ry, colW, rowH, "bonus_health",
                "+" + one(StatResolver.passive(ch, p, PassiveStat.MAX_HEALTH)), 0xffff7a7a, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "bonus_damage",
                "+" + one(StatResolver.passive(ch, p, PassiveStat.ATTACK_DAMAGE)), 0xffffb070, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "bonus_armor",
                "+" + one(StatResolver.passive(ch, p, PassiveStat.ARMOR)), 0xffd0d0da, mx, my);
        ry = statRow(g, cx, ry, colW, rowH, "bonus_speed",
                "+" + pct(StatResolver.passive(ch, p, PassiveStat.MOVE_SPEED)), 0xff9fe0a0, mx, my);
        // The character's regeneration: the row names it, the tooltip gives the number.
        Regen.Spec regen = Regen.spec(ch.id);
        if (regen != null) {
            Component rn = Component.translatable("regen.eminence." + ch.id);
            // The marker shows which source is selected; the name is cut to half a column.
            String rv = (d.regenFood() ? "✦ " : "✚ ")
                    + font.plainSubstrByWidth(rn.getString(), colW / 2);
            // Uses the overload with a tooltip argument, so the tip carries the current regen
            // value.
            ry = statRowLabel(g, cx, ry, colW, rowH,
                    Component.translatable("stats.eminence.regen_kind"), rv,
                    d.regenFood() ? 0xffe0b060 : 0xffff8a9a,
                    "regen.eminence." + ch.id + ".desc",
                    Regen.describeValue(regen, p), mx, my);
        }
        // Only the character with id delta gets the night-vision row.
        if ("delta".equals(ch.id)) {
            ry = statRow(g, cx, ry, colW, rowH, "night_vision",
                    Component.translatable("stats.eminence.night_vision.on").getString(), 0xff9fe0a0, mx, my);
        }
        // The current resource, floored, against the rounded maximum from the passive.
        if (ch.hasResource()) {
            String rv = Mth.floor(d.resource()) + " / "
                    + Math.round(StatResolver.passive(ch, p, PassiveStat.RESOURCE_MAX));
            ry = statRowLabel(g, cx, ry, colW, rowH,
                    Component.translatable("resource.eminence." + ch.resource), rv, 0xff000000 | ch.resourceColor,
                    "resource.eminence." + ch.resource + ".tip", mx, my);
        }
        // The persona's trait, named but with its value hidden.
        if (Personas.code(ch.id) != 0) {
            // Shown only when Personas.code is non-zero for the character; the value column always
            // shows a question mark.
            ry = statRowLabel(g, cx, ry, colW, rowH,
                    Component.translatable("persona.eminence." + ch.id + ".trait"), "?",
                    0xff000000 | ch.color, "persona.eminence." + ch.id + ".trait.tip", mx, my);
        }

        // Fixed bonus labels for the powers the player owns.
        if (d.powers().contains("sid")) {
            ry = statRow(g, cx, ry, colW, rowH, "power_sid", "+35%", 0xffb48cff, mx, my);
        }
        if (d.powers().contains("diablos")) {
            ry = statRow(g, cx, ry, colW, rowH, "power_diablos", "+20", 0xffff5050, mx, my);
        }
        // The chance of madness on the next rebirth.
        if (p.rebirths() >= 2 && !"true_shadow".equals(ch.id)) {
            // Shown from the second rebirth on. The chance is for the next rebirth, rounded to a
            // whole percent, so 0.125 shows as 13%.
            ry = statRow(g, cx, ry, colW, rowH, "madness",
                    Math.round(Madness.chance(p.rebirths() + 1) * 100.0F) + "%", 0xffff5060, mx, my);
        }
        // Reborn characters see the multipliers that Rebirth.abilityFactor gives for damage and
        // cooldown; other characters see one placeholder row.
        if (p.reborn()) {
            ry = statRow(g, cx, ry, colW, rowH, "ability_power",
                    "×" + one(Rebirth.abilityFactor(Stat.DAMAGE)), 0xffffd27a, mx, my);
            statRow(g, cx, ry, colW, rowH, "cooldowns",
                    "×" + one(Rebirth.abilityFactor(Stat.COOLDOWN)), 0xffffd27a, mx, my);
        } else {
            statRow(g, cx, ry, colW, rowH, "no_rebirth", "—", 0xff707080, mx, my);
        }
    }

    /** The Regen line a character shows on its page and in the stats. Shared, because the
     *  page, the stat row and its tooltip must never disagree. */
    private static Component regenLine(ShadowCharacter ch, CharacterProgress p) {
        // Returns an empty component when the character has no regen spec, so callers can add it
        // without checking.
        Regen.Spec spec = Regen.spec(ch.id);
        return spec == null ? Component.empty()
                : Component.translatable("regen.eminence." + ch.id + ".desc", Regen.describeValue(spec, p));
    }

    /**
     * A centred heading and divider; returns the y of the first row, 19 px lower.
     */
    private int statHead(GuiGraphics g, int x, int y, int w, String key, int accent) {
        Component t = Component.translatable("stats.eminence.head." + key);
        g.drawString(font, t, x + (w - font.width(t)) / 2, y + 2, accent, true);
        Ui.divider(g, x, y + 13, w, accent);
        return y + 19;
    }

    /**
     * Builds both the label key stats.eminence.<key> and the tip key stats.eminence.<key>.tip from
     * one key.
     */
    private int statRow(GuiGraphics g, int x, int y, int w, int rowH, String key, String value, int color, int mx, int my) {
        return statRowLabel(g, x, y, w, rowH, Component.translatable("stats.eminence." + key),
                value, color, "stats.eminence." + key + ".tip", mx, my);
    }

    /**
     * Overload for rows whose tip takes no argument.
     */
    private int statRowLabel(GuiGraphics g, int x, int y, int w, int rowH, Component label,
                             String value, int color, String tip, int mx, int my) {
        return statRowLabel(g, x, y, w, rowH, label, value, color, tip, null, mx, my);
    }

    /**
     * Draws one label and value row, adds the label and wrapped tip to tooltip on hover, and
     * returns the next row's y.
     */
    private int statRowLabel(GuiGraphics g, int x, int y, int w, int rowH, Component label,
                             String value, int color, String tip, @Nullable String tipArg, int mx, int my) {
        // The hover box starts 1 px above the text line and is one row tall, so boxes of
        // neighbouring rows do not overlap.
        boolean hover = in(mx, my, x, y - 1, w, rowH);
        if (hover) {
            g.fill(x, y - 1, x + w, y + rowH - 2, 0x22ffffff);
            tooltip.add(label.copy().withStyle(ChatFormatting.WHITE));
            // The label is the headline; the tip below it explains.
            Component tipText = tipArg == null ? Component.translatable(tip)
                    : Component.translatable(tip, tipArg);
            // The tip is wrapped at 220 px into plain gray lines.
            for (net.minecraft.network.chat.FormattedText line :
                    font.getSplitter().splitLines(tipText, 220, net.minecraft.network.chat.Style.EMPTY)) {
                tooltip.add(Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
            }
        }
        // The value is right-aligned and always drawn in full; the label is cut to whatever width
        // the value leaves, minus 10 px.
        int vw = font.width(value);
        g.drawString(font, font.plainSubstrByWidth(label.getString(), w - vw - 10),
                x + 3, y + 1, 0xffa8a8b8, false);
        g.drawString(font, value, x + w - vw - 3, y + 1, color, false);
        // Returns the top of the next row so calls can be chained.
        return y + rowH;
    }

    /**
     * Returns 0 when the player lacks the attribute.
     */
    private static double attr(net.minecraft.world.entity.player.Player pl,
                               net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> a) {
        AttributeInstance inst = pl.getAttribute(a);
        return inst == null ? 0 : inst.getValue();
    }

    /**
     * The jump attribute is a launch velocity, not a height: sum the per-tick rise under
     * gravity and drag until the jump stops climbing.
     */
    private static double jumpHeight(double strength) {
        // Each tick adds the speed to the height, then subtracts gravity 0.08 and applies drag
        // 0.98, until the speed is gone; the loop also stops after 200 ticks. For 0.42: 0.42 +
        // 0.333 + 0.248 + 0.165 + 0.083 + 0.003 is about 1.25.
        double hgt = 0, v = strength;
        for (int i = 0; i < 200 && v > 0; i++) {
            hgt += v;
            v = (v - 0.08) * 0.98;
        }
        return hgt;
    }

    /**
     * Values within 0.05 of a whole number lose their decimal: 2.96 gives 3 and 3.4 gives 3.4.
     * Locale.ROOT keeps the dot as the decimal separator.
     */
    private static String one(double v) {
        return Math.abs(v - Math.round(v)) < 0.05 ? String.valueOf(Math.round(v))
                : String.format(java.util.Locale.ROOT, "%.1f", v);
    }

    /**
     * Multiplies by 100 and formats through one, so 0.125 gives 12.5%.
     */
    private static String pct(double v) {
        return one(v * 100.0) + "%";
    }

    /**
     * Groups thousands with spaces: 1234567 becomes 1 234 567.
     */
    private static String fmt(long v) {
        return String.format(Locale.ROOT, "%,d", v).replace(',', ' ');
    }

    // -- combat ----------------------------------------------------------

    private void renderCombatTab(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                                 int mx, int my) {
        // Three columns of combat moves, each with five moves from CombatMoves.set plus the roll
        // as the fifth row; the column for the weapon kind currently held is highlighted.
        ShadowCharacter ch = ClientState.character();
        if (ch == null) return;
        CharacterProgress p = d.current();
        // The kind of the player's current weapon, used for the highlight and, for v1, to pick the
        // third column.
        int kindNow = CombatMoves.kind(Minecraft.getInstance().player);
        int colW = (w - 12) / 3;
        // A v1 shows its own two move sets plus one weapon column.
        boolean machine = "v1".equals(d.active());
        // A v1 gets its two own move sets. The third column is heavy while a heavy weapon is
        // held, otherwise blade.
        int[] kinds = machine ? new int[]{CombatMoves.V1_KIND, CombatMoves.V1_GUN_KIND,
                        kindNow == CombatMoves.HEAVY_KIND ? CombatMoves.HEAVY_KIND : CombatMoves.BLADE_KIND}
                : new int[]{CombatMoves.FISTS_KIND, CombatMoves.BLADE_KIND, CombatMoves.HEAVY_KIND};

        // The columns are 6 px apart and each (w - 12) / 3 wide.
        for (int c = 0; c < kinds.length; c++) {
            int kind = kinds[c];
            int cx = x + c * (colW + 6);
            // The first five entries of each set are read, so every set used here needs at least
            // five moves.
            List<Ability> set = CombatMoves.set(kind);
            Component title = Component.translatable(
                    kind == CombatMoves.V1_GUN_KIND ? "screen.eminence.combat.v1_gun"
                    : kind == CombatMoves.V1_KIND ? "screen.eminence.combat.v1"
                    : kind == CombatMoves.HEAVY_KIND ? "screen.eminence.combat.heavy"
                    : kind == CombatMoves.BLADE_KIND ? "screen.eminence.combat.blade"
                    : "screen.eminence.combat.fists");
            boolean current = kind == kindNow;
            g.drawString(font, title, cx + (colW - font.width(title)) / 2, y + 2,
                    current ? 0xff000000 | ch.color : 0xff8a8a9a, true);
            Ui.divider(g, cx, y + 13, colW, current ? ch.color : 0xff505060);

            // The roll belongs to every column.
            String[] ids = {set.get(0).id, set.get(1).id, set.get(2).id, set.get(3).id,
                    "combat_roll", set.get(4).id};
            // Six rows under the 18-px header, at most 36 px each: h = 242 gives 222 / 6 = 37,
            // capped to 36.
            int rowH = Math.min(36, (h - 20) / ids.length);
            for (int i = 0; i < ids.length; i++) {
                int ry = y + 18 + i * rowH;
                boolean hover = in(mx, my, cx, ry, colW, rowH - 2);
                Ui.inset(g, cx, ry, colW, rowH - 2);
                if (hover) g.fill(cx + 1, ry + 1, cx + colW - 1, ry + rowH - 3, Ui.alpha(ch.color, 0x28));

                // Each row's icon comes from textures/gui/ability/<id>.png, the roll included.
                int isz = Math.min(24, rowH - 8);
                g.blit(EminenceMod.id("textures/gui/ability/" + ids[i] + ".png"),
                        cx + 4, ry + 3, isz, isz, 0, 0, 32, 32, 32, 32);
                Component name = Component.translatable("ability.eminence." + ids[i]);
                // Row i uses combat key i, so COMBAT_KEYS needs six entries in this row order.
                com.mojang.blaze3d.platform.InputConstants.Key key = ModKeys.COMBAT_KEYS[i].getKey();
                // Mouse bindings are shortened to M plus the one-based button number, so button 0
                // shows as M1.
                String k = key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE
                        ? "M" + (key.getValue() + 1) : ModKeys.COMBAT_KEYS[i].getTranslatedKeyMessage().getString();
                String keyLabel = "[" + k + "]";
                // Reserve the key's width before fitting the name, so they do not overlap.
                int keyW = font.width(keyLabel);
                // The name's width leaves room for the icon and the margins; in short rows the key
                // label shares the name's line.
                g.drawString(font, font.plainSubstrByWidth(name.getString(), colW - isz - 13),
                        cx + isz + 9, ry + 4, current ? 0xffffffff : 0xffb0b0bc, true);
                // The key label moves to the second line when rows are at least 26 px tall, and
                // stays on the first line otherwise.
                g.drawString(font, keyLabel, cx + colW - keyW - 4,
                        ry + (rowH >= 26 ? 15 : 4), 0xff808090, false);

                // When byId finds no ability, the row shows no stats and only a plain name and
                // description tooltip.
                Ability a = CombatMoves.byId(ids[i]);
                if (a != null && rowH >= 26) {
                    AbilityStats st = StatResolver.resolve(ch, a, p);
                    // Only moves that scale damage get the stat line; other moves show an empty
                    // line.
                    String line = a.scalings().containsKey(Stat.DAMAGE)
                            ? StatText.statName(Stat.DAMAGE).getString() + " "
                            + StatText.value(Stat.DAMAGE, st.get(Stat.DAMAGE)).getString()
                            + "   " + StatText.statName(Stat.COOLDOWN).getString() + " "
                            + StatText.value(Stat.COOLDOWN, st.get(Stat.COOLDOWN)).getString() : "";
                    // The stat line also leaves room for the key label's width on the right.
                    g.drawString(font, font.plainSubstrByWidth(line, colW - isz - 18 - keyW),
                            cx + isz + 9, ry + 15, 0xffc8c8d8, false);
                }
                if (hover) {
                    if (a != null) abilityTooltip(ch, a, p);
                    else {
                        tooltip.add(Component.translatable("ability.eminence." + ids[i])
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                        tooltip.add(Component.translatable("ability.eminence." + ids[i] + ".desc")
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            }
        }
    }

    // -- quests ----------------------------------------------------------

    private void renderQuests(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                              int mx, int my) {
        // One row per quest of the played character, sorted and scrollable, with a status marker,
        // goal text, XP reward, and either progress or the reason it is locked.
        ShadowCharacter ch = ClientState.character();
        if (ch == null) return;
        CharacterProgress p = d.current();
        java.util.ArrayList<Quest> quests = new java.util.ArrayList<>(Quests.of(ch.id));
        // Active quests come first, then locked ones, then done ones. List.sort is stable, so
        // quests in the same state keep the order of Quests.of.
        quests.sort(java.util.Comparator.comparingInt(q -> switch (QuestService.state(q, p)) {
            case ACTIVE -> 0;
            case LOCKED -> 1;
            case DONE -> 2;
        }));

        int rowH = 30;
        int content = quests.size() * rowH;
        // Clamped here because mouseScrolled changes questScroll without limits; the list only
        // scrolls when its 30-px rows take more than the visible height.
        questScroll = Mth.clamp(questScroll, 0, Math.max(0, content - h));
        int fullW = w;
        // When scrolling is possible, rows shrink by 6 px to make room for the bar on the right;
        // fullW keeps the original width for the clip and the bar.
        if (content > h) w -= 6; // room for the bar

        g.enableScissor(x, y, x + fullW, y + h);
        int ry = y - Math.round(questScroll);
        for (Quest q : quests) {
            int rt = ry; // this row's current top (scrolled); the layout below positions by it
            // Rows entirely outside the view are skipped but still advance ry, so later rows keep
            // their positions.
            if (ry + rowH < y || ry > y + h) { ry += rowH; continue; }
            QuestService.State st = QuestService.state(q, p);
            // The hover also needs the mouse inside the clip, so partly hidden rows do not react
            // outside it.
            boolean hover = my >= y && my < y + h && in(mx, my, x, rt, w, rowH - 3);
            Ui.inset(g, x, rt, w, rowH - 3);
            if (hover) g.fill(x + 1, rt + 1, x + w - 1, rt + rowH - 4, Ui.alpha(ch.color, 0x28));

            // Each switch over the state lists all three states, so a new state needs a case in
            // each of them.
            int mark = switch (st) {
                case DONE -> 0xff5cd68a;
                case ACTIVE -> ch.color;
                case LOCKED -> 0xff4a4458;
            };
            g.fill(x, rt, x + 3, rt + rowH - 3, mark);
            String sym = st == QuestService.State.DONE ? "✔"
                    : st == QuestService.State.ACTIVE ? "◆" : "?";
            g.drawString(font, sym, x + 8, rt + 4, mark, false);

            Component name = Component.translatable(q.translationKey());
            g.drawString(font, name, x + 20, rt + 4,
                    st == QuestService.State.LOCKED ? 0xff707080 : 0xffffffff, true);
            Component goal = questGoal(ch, q);
            g.drawString(font, font.plainSubstrByWidth(goal.getString(), w - 140),
                    x + 20, rt + 15, 0xffb0b0c0, false);

            String xp = "+" + q.xp() + " XP";
            g.drawString(font, xp, x + w - font.width(xp) - 6, rt + 4, 0xffe0c060, false);

            // Progress where it is being made; a state word everywhere else.
            switch (st) {
                case DONE -> {
                    Component done = Component.translatable("screen.eminence.quest.done");
                    g.drawString(font, done, x + w - font.width(done) - 6, rt + 15, 0xff5cd68a, false);
                }
                case ACTIVE -> {
                    // Progress count for the quest, 0 when nothing is stored yet.
                    int cur = p.quests().getOrDefault(q.id(), 0);
                    int bw = 80, bx = x + w - bw - 6, by = rt + 17;
                    // The bar is filled to cur / count in the character's colour over a
                    // half-darkened shade, with the count text to its left.
                    Ui.bar(g, bx, by, bw, 4, (float) cur / q.count(),
                            0xff000000 | ch.color, Ui.darken(0xff000000 | ch.color, 0.5f));
                    String cnt = cur + "/" + q.count();
                    g.drawString(font, cnt, bx - font.width(cnt) - 4, rt + 15, 0xffe0e0e8, false);
                }
                case LOCKED -> {
                    // A locked quest names its level requirement first; at or above that level it
                    // is shown as waiting on other quests.
                    Component why = p.level() < q.level()
                            ? Component.translatable("screen.eminence.req_level", q.level())
                            : Component.translatable("screen.eminence.quest.after");
                    g.drawString(font, why, x + w - font.width(why) - 6, rt + 15, 0xff806070, false);
                }
            }

            if (hover) {
                tooltip.add(name.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
                tooltip.add(Component.translatable(q.translationKey() + ".desc").withStyle(ChatFormatting.GRAY));
                if (!q.requires().isEmpty()) {
                    for (String r : q.requires()) {
                        // Required ids that match no known quest are left out of the tooltip.
                        Quest rq = Quests.get(r);
                        if (rq == null) continue;
                        // Green when the required quest is done, dark red when not.
                        boolean done = p.completedQuests().contains(r);
                        tooltip.add(Component.translatable("screen.eminence.quest.requires",
                                Component.translatable(rq.translationKey())).withStyle(
                                done ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_RED));
                    }
                }
            }
            ry += rowH;
        }
        g.disableScissor();

        if (content > h) {
            // The thumb is at least 16 px and proportional to the visible share; it moves through
            // h - th as questScroll goes from 0 to content - h.
            int th = Math.max(16, h * h / content);
            int ty = y + Math.round((h - th) * questScroll / (content - h));
            g.fill(x + fullW - 3, y, x + fullW, y + h, 0x40ffffff);
            g.fill(x + fullW - 3, ty, x + fullW, ty + th, 0xff000000 | ch.color);
        }
    }

    /**
     * Goal line for each quest type. A kill target of "*" reads as any monster; any other target
     * is parsed as an entity id and named from the entity registry.
     */
    private static Component questGoal(ShadowCharacter ch, Quest q) {
        return switch (q.type()) {
            case KILL -> {
                Component what = q.target().equals("*")
                        ? Component.translatable("quest.eminence.any_monster")
                        : net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                        .get(net.minecraft.resources.ResourceLocation.parse(q.target())).getDescription();
                yield Component.translatable("quest.eminence.goal.kill", what, q.count());
            }
            case KILL_WITH -> Component.translatable("quest.eminence.goal.kill_with",
                    q.count(), StatText.abilityName(ch, q.target()));
            case CAST -> Component.translatable("quest.eminence.goal.cast",
                    StatText.abilityName(ch, q.target()), q.count());
        };
    }

    // -- tree ------------------------------------------------------------

    /** The bounding box, so the tree sits in the middle of the space it got. */
    private int[] treeBounds(SkillTree tree) {
        // Extremes of the node grid coordinates as {minX, maxX, minY, maxY}; nodeX centres on the
        // x midpoint and nodeY starts at minY.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (SkillNode n : tree.all()) {
            minX = Math.min(minX, n.x);
            maxX = Math.max(maxX, n.x);
            minY = Math.min(minY, n.y);
            maxY = Math.max(maxY, n.y);
        }
        return new int[]{minX, maxX, minY, maxY};
    }

    /**
     * The horizontal midpoint of the tree lands at the centre of the area. Bounds -2 to 4 give a
     * midpoint of 1, so a node at x 4 sits 3 * 30 = 90 px right of centre, plus panX.
     */
    private int nodeX(SkillNode n, int[] b, int x, int w) {
        float mid = (b[0] + b[1]) / 2f;
        return Math.round(x + w / 2f + (n.x - mid) * CELL + panX);
    }

    /**
     * The top row of nodes sits 26 px below the area top, then 30 px lower per grid step, plus
     * panY.
     */
    private int nodeY(SkillNode n, int[] b, int y) {
        return Math.round(y + 26 + (n.y - b[2]) * CELL + panY);
    }

    /**
     * Header with the point counts, then the clipped tree: edges first, then node boxes coloured
     * by unlock state, and the hovered node's tooltip after the clip ends.
     */
    private void renderTree(GuiGraphics g, ShadowData d, int x, int y, int w, int h,
                            int mx, int my) {
        ShadowCharacter ch = ClientState.character();
        if (ch == null) return;
        CharacterProgress p = d.current();
        // Free points are computed once and passed to each check, so every node sees the same
        // budget.
        int free = ShadowService.freePoints(ch, p);

        Component header = Component.translatable("screen.eminence.points",
                free, Leveling.skillPointsAt(p.level()), ch.tree.totalCost());
        g.drawString(font, header, x + 4, y + 2, free > 0 ? 0xffffd27a : 0xffb0b0c0, true);
        Component hint = Component.translatable("screen.eminence.tree_hint");
        g.drawString(font, hint, x + w - font.width(hint) - 4, y + 2, 0xff606070, false);

        int ay = y + 12;
        int[] b = treeBounds(ch.tree);
        if (!treeFitted) {
            // Centered in the space it got, on first sight. After that, pan belongs to you.
            int treeH = (b[3] - b[2]) * CELL + 40;
            // treeH spans the node rows plus 40 px of margin. If it fits, panY centres the tree;
            // if not, panY is negative so the bottom of the tree lines up with the bottom of the
            // area. Rows 0 to 8 give 280 px, so in a 218-px area panY = -62.
            int areaH = y + h - ay;
            panY = treeH <= areaH ? (areaH - treeH) / 2f : (areaH - treeH);
            treeFitted = true;
        }
        Ui.inset(g, x, ay, w, y + h - ay);

        // Clip to the panel, or dragging carries the tree over the footer.
        g.enableScissor(x, ay, x + w, y + h);
        // Game time drives the pulsing border on nodes that can be unlocked.
        long time = Minecraft.getInstance().level.getGameTime();

        // Edges first, so nodes overdraw them.
        for (SkillNode n : ch.tree.all()) {
            for (String pid : n.parents) {
                SkillNode par = ch.tree.get(pid);
                // An edge is bright when both ends are owned, mid-gray when only the parent is
                // owned, and dark otherwise.
                boolean lit = p.skills().contains(n.id) && p.skills().contains(pid);
                boolean half = p.skills().contains(pid);
                int col = lit ? ch.color : (half ? 0xff706080 : 0xff3a3448);
                int x1 = nodeX(n, b, x, w), y1 = nodeY(n, b, ay);
                int x2 = nodeX(par, b, x, w), y2 = nodeY(par, b, ay);
                // Edges are drawn as elbows: vertically from the child to the middle row, across,
                // then vertically to the parent.
                int midY = (y1 + y2) / 2;
                vline(g, x1, y1, midY, col);
                hline(g, x1, x2, midY, col);
                vline(g, x2, midY, y2, col);
            }
        }

        SkillNode hovered = null;
        for (SkillNode n : ch.tree.all()) {
            int nx = nodeX(n, b, x, w), ny = nodeY(n, b, ay);
            int size = n.keystone ? KEYSTONE : NODE;
            int l = nx - size / 2, t = ny - size / 2;
            // One check per node decides whether it is owned, ready, or why not; renderTree,
            // treeTooltip and clickTree all pass it the same inputs.
            SkillTree.Unlockable st = ch.tree.check(n.id, p.skills(), p.level(), free, p.reborn());
            boolean owned = st == SkillTree.Unlockable.OWNED;
            boolean ready = st == SkillTree.Unlockable.OK;

            int bg = owned ? 0xff000000 | ch.color : 0xff14101c;
            g.fill(l, t, l + size, t + size, bg);
            // Ready nodes blink between two golds as sin(time * 0.3) changes sign, about every 10
            // ticks. Other states get fixed colours, and a node with none of those states that is
            // marked reborn gets purple.
            int border = owned ? 0xffffffff
                    : ready ? (Mth.sin(time * 0.3f) > 0 ? 0xffffd27a : 0xffb08a40)
                    : st == SkillTree.Unlockable.EXCLUSIVE ? 0xff802020
                    : st == SkillTree.Unlockable.POINTS ? 0xff8a7a50
                    : n.reborn ? 0xff5a3a8a // a rebirth node
                    : 0xff3a3448;
            g.renderOutline(l, t, size, size, border);
            if (n.keystone) g.renderOutline(l - 2, t - 2, size + 4, size + 4,
                    owned ? 0xffffd27a : 0x80ffd27a);

            nodeIcon(g, ch, n, nx, ny, owned || ready);

            // Nodes above the top of the clip cannot be hovered, even when their box reaches the
            // mouse.
            if (in(mx, my, l, t, size, size) && my >= ay) hovered = n;
        }

        g.disableScissor();

        // The tooltip is added after the clip ends and drawn later by render.
        if (hovered != null) treeTooltip(ch, p, hovered, free);
    }

    /**
     * Picks the icon: the node's icon ability, else the first modifier that names an ability. If
     * the character has that ability, its icon is drawn, dimmed unless bright. Otherwise a glyph
     * is drawn: a per-id one for reborn nodes without stats, one for the first passive's stat, a
     * hollow star for modifier-only nodes, or the default star.
     */
    private void nodeIcon(GuiGraphics g, ShadowCharacter ch, SkillNode n, int cx, int cy, boolean bright) {
        String ability = n.iconAbility;
        if (ability == null) {
            for (Modifier m : n.modifiers) {
                if (m.abilityId() != null) {
                    ability = m.abilityId();
                    break;
                }
            }
        }
        Ability a = ability == null ? null : ch.ability(ability);
        if (a != null) {
            g.blit(a.icon(), cx - 6, cy - 6, 12, 12, 0, 0, 32, 32, 32, 32);
            if (!bright) g.fill(cx - 6, cy - 6, cx + 6, cy + 6, 0x90000000);
            return;
        }
        String glyph = "✦";
        if (n.reborn && n.modifiers.isEmpty() && n.passives.isEmpty()) {
            // Rebirth nodes without stats get a glyph of their own.
            glyph = switch (n.id) {
                case "reborn_void_step" -> "⇑";
                case "reborn_afterimage" -> "◌";
                case "reborn_supersonic" -> "»";
                case "reborn_mana_flow" -> "◆";
                case "reborn_slime_mantle" -> "▣";
                case "reborn_gaze" -> "◉";
                default -> "★";
            };
        } else if (!n.passives.isEmpty()) {
            PassiveMod pm = n.passives.get(0);
            // There is no default branch, so the switch covers every PassiveStat constant and a
            // new constant needs a glyph here.
            glyph = switch (pm.stat()) {
                case MAX_HEALTH -> "❤";
                case MAX_MANA, MANA_REGEN -> "◆";
                case MOVE_SPEED -> "»";
                case ARMOR, DAMAGE_REDUCTION -> "▣";
                case LIFESTEAL -> "♦";
                case ATTACK_DAMAGE -> "⚔";
                case RESOURCE_MAX -> "▲";
            };
        } else if (!n.modifiers.isEmpty()) {
            glyph = "✧";
        }
        g.drawString(font, glyph, cx - font.width(glyph) / 2, cy - 4, bright ? 0xffffffff : 0xff606070, false);
    }

    /**
     * Tooltip order: name, keystone tag, effect lines from StatText, the description when it
     * applies, cost (red if unaffordable), level requirement (red if unmet), an exclusivity note,
     * then the check result.
     */
    private void treeTooltip(ShadowCharacter ch, CharacterProgress p, SkillNode n, int free) {
        tooltip.add(Component.translatable("skill.eminence." + n.id)
                .withStyle(n.keystone ? ChatFormatting.GOLD : ChatFormatting.LIGHT_PURPLE));
        if (n.keystone) {
            tooltip.add(Component.translatable("screen.eminence.keystone").withStyle(ChatFormatting.DARK_GRAY));
        }
        // The concrete code of this node's effects, always.
        tooltip.addAll(StatText.effects(ch, n));
        // The prose description only for keystones and nodes with no listed effects.
        if (n.keystone || (n.modifiers.isEmpty() && n.passives.isEmpty())) {
            tooltip.add(Component.translatable("skill.eminence." + n.id + ".desc").withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.empty());
        tooltip.add(Component.translatable("screen.eminence.cost", n.cost)
                .withStyle(free >= n.cost ? ChatFormatting.YELLOW : ChatFormatting.RED));
        tooltip.add(Component.translatable("screen.eminence.req_level", n.requiredLevel)
                .withStyle(p.level() >= n.requiredLevel ? ChatFormatting.GRAY : ChatFormatting.RED));
        if (n.exclusiveGroup != null) {
            tooltip.add(Component.translatable("screen.eminence.exclusive").withStyle(ChatFormatting.DARK_RED));
        }
        // The state key is screen.eminence.state.<lowercased state name>.
        SkillTree.Unlockable st = ch.tree.check(n.id, p.skills(), p.level(), free, p.reborn());
        tooltip.add(Component.translatable("screen.eminence.state." + st.name().toLowerCase(Locale.ROOT))
                .withStyle(st == SkillTree.Unlockable.OK ? ChatFormatting.GREEN
                        : st == SkillTree.Unlockable.OWNED ? ChatFormatting.AQUA : ChatFormatting.DARK_GRAY));
    }

    /**
     * Hit test with the same geometry as renderTree. A click on any node is consumed, but an
     * unlock request is only sent when the check returns OK; clicks above or below the area return
     * false.
     */
    private boolean clickTree(ShadowData d, double mx, double my) {
        ShadowCharacter ch = ClientState.character();
        if (ch == null) return false;
        CharacterProgress p = d.current();
        int x = px + 14;
        int y = py + 36;
        int w = pw - 28;
        int h = ph - 48;
        int ay = y + 12;
        if (my < ay || my > y + h) return false;
        int[] b = treeBounds(ch.tree);
        for (SkillNode n : ch.tree.all()) {
            int size = n.keystone ? KEYSTONE : NODE;
            int nx = nodeX(n, b, x, w), ny = nodeY(n, b, ay);
            if (in(mx, my, nx - size / 2, ny - size / 2, size, size)) {
                if (ch.tree.check(n.id, p.skills(), p.level(), ShadowService.freePoints(ch, p), p.reborn())
                        == SkillTree.Unlockable.OK) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                            new Payloads.UnlockSkill(n.id));
                    click();
                }
                return true; // eat the click either way
            }
        }
        return false;
    }

    // -- input -----------------------------------------------------------

    private static void hline(GuiGraphics g, int x1, int x2, int y, int col) {
        // Both line helpers order their endpoints and add 1, so the line covers both ends
        // whichever one comes first.
        g.fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, col);
    }

    private static void vline(GuiGraphics g, int x, int y1, int y2, int col) {
        g.fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, col);
    }

    /**
     * Left of the breaking button with a 4-px gap, and sized from the off label.
     */
    private int[] bustRect() {
        int[] r = breakRect();
        int w = font.width(Component.translatable("screen.eminence.bust.off")) + 12;
        return new int[]{r[0] - w - 4, r[1], w, r[3]};
    }

    /**
     * Sized to the widest of the forfeit-confirm, challenge and answer labels plus 14 px, so it
     * does not resize when its label changes; anchored at the panel's left edge.
     */
    private int[] duelRect() {
        int w = Math.max(font.width(Component.translatable("screen.eminence.duel.forfeit_sure")),
                font.width(Component.translatable("screen.eminence.duel"))) + 14;
        // Wide enough for the answer label too.
        w = Math.max(w, font.width(Component.translatable("screen.eminence.duel.answer")) + 14);
        int[] r = breakRect();
        return new int[]{px + 6, r[1], w, r[3]};
    }

    /**
     * Right of the duel button, 4 px apart; the levers button follows the raid button in the same
     * way.
     */
    private int[] raidRect() {
        int[] du = duelRect();
        int w = font.width(Component.translatable("screen.eminence.raid")) + 14;
        return new int[]{du[0] + du[2] + 4, du[1], w, du[3]};
    }

    private int[] leversRect() {
        int[] ra = raidRect();
        int w = font.width(Component.translatable("ts.eminence.levers")) + 14;
        return new int[]{ra[0] + ra[2] + 4, ra[1], w, ra[3]};
    }

    /**
     * Left of the bust button, and sized from the wider of its two labels.
     */
    private int[] regenRect() {
        int[] r = bustRect();
        int w = Math.max(font.width(Component.translatable("screen.eminence.regen.health")),
                font.width(Component.translatable("screen.eminence.regen.food"))) + 12;
        return new int[]{r[0] - w - 4, r[1], w, r[3]};
    }

    private int[] breakRect() {
        int w = font.width(Component.translatable("screen.eminence.breaking.short_off")) + 12;
        // Under the panel, clear of the tabs.
        int y = py + ph + 4;
        // Right-aligned 6 px inside the panel, 13 px tall and 4 px below it; the other footer
        // buttons take their row and height from here.
        return new int[]{px + pw - w - 6, y, w, 13};
    }

    /**
     * Left-click order: footer buttons, tabs, restore buttons on the Abilities tab, then the
     * current tab's own handler; the first hit consumes the click. Other mouse buttons, and clicks
     * nothing consumed, go to the base screen.
     */
    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        ShadowData d = ClientState.data();
        if (d == null) return super.mouseClicked(mx, my, button);

        if (button == 0) {
            int[] r = breakRect();
            if (in(mx, my, r[0], r[1], r[2], r[3])) {
                // Sends the negated current flag; the button only changes when ClientState's flag
                // changes, because render reads d.breaking().
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new Payloads.ToggleBreaking(!d.breaking()));
                click();
                return true;
            }
            int[] q = bustRect();
            if (in(mx, my, q[0], q[1], q[2], q[3])) {
                // A client-only setting, toggled locally without a request.
                ClientConfig.toggleBust();
                click();
                return true;
            }
            // Levers for every unbound character.
            if (ClientState.character() != null && TrueForms.unbound(ClientState.character().id)) {
                int[] lv = leversRect();
                if (in(mx, my, lv[0], lv[1], lv[2], lv[3])) {
                    click();
                    // Replacing the screen closes this menu.
                    Minecraft.getInstance().setScreen(new LeversScreen(ClientState.character()));
                    return true;
                }
            }
            int[] ra = raidRect();
            if (in(mx, my, ra[0], ra[1], ra[2], ra[3])) {
                click();
                Minecraft.getInstance().setScreen(new RaidScreen());
                return true;
            }
            int[] du = duelRect();
            if (in(mx, my, du[0], du[1], du[2], du[3])) {
                click();
                // In a duel, the first click arms forfeiting for 3 s and a second click within
                // that time sends it. With a pending invite it opens the answer screen; otherwise
                // it opens DuelScreen.challenging(null).
                if (ClientDuel.inDuel()) {
                    if (System.currentTimeMillis() < forfeitArmedUntil) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new Payloads.DuelForfeit(true));
                        forfeitArmedUntil = 0;
                    } else {
                        forfeitArmedUntil = System.currentTimeMillis() + 3000;
                    }
                } else if (ClientDuel.pendingInvite() != null) {
                    // The other player is waiting on an answer - this is the answer.
                    Minecraft.getInstance().setScreen(DuelScreen.answering(ClientDuel.pendingInvite()));
                } else {
                    Minecraft.getInstance().setScreen(DuelScreen.challenging(null));
                }
                return true;
            }
            int[] rg = regenRect();
            if (in(mx, my, rg[0], rg[1], rg[2], rg[3])) {
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new Payloads.ToggleRegen(!d.regenFood()));
                click();
                return true;
            }

            Tab[] tabs = Tab.values();
            for (int i = 0; i < tabs.length; i++) {
                int tx = px + 14 + i * TAB_STEP;
                int ty = py + 12;
                // Same geometry and enabled rule as the tab drawing in render.
                if (in(mx, my, tx, ty, TAB_W, TAB_H) && (tabs[i] == Tab.CHARACTERS || d.hasCharacter())) {
                    tab = tabs[i];
                    lastTab = tab;
                    click();
                    return true;
                }
            }

            // Restore buttons of lost abilities.
            if (tab == Tab.ABILITIES && ClientState.character() != null) {
                ShadowCharacter ch = ClientState.character();
                CharacterProgress p = d.current();
                int cx = px + 14;
                int cy = py + 36;
                int cw = pw - 28;
                int chh = ph - 48;
                int formRows = ch.hasForm() ? ch.formAbilities().size() : 0;
                // Recomputes the Abilities row height with the same formula as renderAbilities, so
                // both must change together.
                int rowH = Math.min(46, (chh - (formRows > 0 ? 14 + formRows * 18 : 0)) / ShadowCharacter.SLOTS);
                for (int i = 0; i < ShadowCharacter.SLOTS; i++) {
                    Ability a = ch.slot(i);
                    if (a == null || !p.lost().contains(a.id)) continue;
                    int[] rb = restoreRect(cx, cy + i * rowH, cw);
                    // A click on a restore button the player cannot afford falls through, matching
                    // its disabled look.
                    if (in(mx, my, rb[0], rb[1], rb[2], rb[3]) && p.rebirths() >= Madness.RESTORE_COST) {
                        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                                new Payloads.RestoreAbility(a.id));
                        click();
                        return true;
                    }
                }
            }

            // Only Characters and Tree have click handlers; other tabs pass the click on.
            boolean handled = switch (tab) {
                case CHARACTERS -> clickCharacters(d, mx, my);
                case TREE -> clickTree(d, mx, my);
                default -> false;
            };
            if (handled) return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        // Dragging pans the tree wherever the drag started; on other tabs the drag goes to the
        // base screen.
        if (tab == Tab.TREE && (button == 0 || button == 1)) {
            // Left or right drag pans the tree.
            panX += (float) dx;
            panY += (float) dy;
            return true;
        }
        return super.mouseDragged(mx, my, button, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (tab == Tab.TREE) {
            // The wheel scrolls the tree vertically by 18 px per notch.
            panY += (float) sy * 18f;
            return true;
        }
        // Scrolling over the grid column moves the grid, and scrolling over the lore rectangle
        // moves the lore; elsewhere on this tab it falls through.
        if (tab == Tab.CHARACTERS && in(mx, my, px + 14, py + 36, listW(pw - 28), ph - 48)) {
            // The character grid; renderCharacters clamps it on the next frame. It moves 20 px per
            // notch.
            cardScroll -= (float) sy * 20f;
            return true;
        }
        if (tab == Tab.CHARACTERS && in((int) mx, (int) my, infoRect[0], infoRect[1], infoRect[2], infoRect[3])) {
            infoScroll -= (float) sy * 20f;
            return true;
        }
        if (tab == Tab.QUESTS) {
            // The quest list scrolls by 24 px per notch anywhere on the tab, and renderQuests
            // clamps it.
            questScroll -= (float) sy * 24f;
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override
    public boolean keyPressed(int key, int scan, int mods) {
        // The menu key closes the menu as well as opening it.
        if (ModKeys.MENU.matches(key, scan)) {
            onClose();
            return true;
        }
        // 1-6 jump to a tab; Tab walks forward, Shift+Tab walks back.
        Tab[] tabs = Tab.values();
        int want = -1;
        // Keys 1 up to the tab count map to tabs 0 to 5.
        if (key >= GLFW.GLFW_KEY_1 && key < GLFW.GLFW_KEY_1 + tabs.length) {
            want = key - GLFW.GLFW_KEY_1;
        }
        if (key == GLFW.GLFW_KEY_TAB) {
            // Adding length - 1 modulo length steps back: Shift+Tab on Characters (0) gives 5,
            // Quests.
            int step = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? tabs.length - 1 : 1;
            want = (tab.ordinal() + step) % tabs.length;
        }
        if (want >= 0) {
            ShadowData d = ClientState.data();
            // A disabled tab is skipped without effect, but the key is still consumed.
            boolean enabled = tabs[want] == Tab.CHARACTERS || (d != null && d.hasCharacter());
            if (enabled && tabs[want] != tab) {
                tab = tabs[want];
                lastTab = tab;
                click();
            }
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    /**
     * Half-open test: the right and bottom edges are outside, so two adjacent boxes never both
     * match.
     */
    private static boolean in(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    /**
     * Plays the standard UI button click at normal pitch.
     */
    private static void click() {
        Minecraft.getInstance().getSoundManager().play(
                net.minecraft.client.resources.sounds.SimpleSoundInstance.forUI(
                        net.minecraft.sounds.SoundEvents.UI_BUTTON_CLICK, 1f));
    }
}
