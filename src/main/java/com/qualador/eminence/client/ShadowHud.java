package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.ability.Ability;
import com.qualador.eminence.ability.StatResolver;
import com.qualador.eminence.character.ShadowCharacter;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.progression.CharacterProgress;
import com.qualador.eminence.progression.Leveling;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.skill.PassiveStat;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;

/**
 * Shadow HUD — anchored to the right of the vanilla hotbar, it shows the five
 * numbered ability slots (with live cooldown sweeps), the signature on its
 * dedicated slot, the mana bar with its numbers, the character's resource pips
 * and the level/experience line.
 */
public final class ShadowHud {
	/** Slot metrics (purely visual). */
	public static final int SLOT = 20;
	public static final int GAP = 2;

	private ShadowHud() {}

	public static void render(GuiGraphics g, DeltaTracker dt) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui || mc.player == null || mc.player.isSpectator()) return;
		ShadowData d = ClientState.data();
		if (d == null) return;

		Font font = mc.font;
		int w = g.guiWidth();
		int h = g.guiHeight();
		float pt = dt.getGameTimeDeltaPartialTick(false);

		ShadowCharacter ch = ClientState.character();
		if (ch == null) {
			// No character yet — a single hint line instead of the whole bar.
			Component hint = d.hasFaction()
				? Component.translatable("hud.eminence.join", ModKeys.MENU.getTranslatedKeyMessage())
				: Component.translatable("hud.eminence.no_faction");
			g.drawString(font, hint, w - font.width(hint) - 6, h - 14, 0xFFB48CFF, true);
			renderBanner(g, font, w, h);
			renderHint(g, font, w, h, pt);
			return;
		}
		CharacterProgress p = d.current();

		int barW = 108;
		// The vanilla hotbar is 182 px wide, so its right edge sits 91 px right of center. The
		// extra 10 px is a gap. For w = 480, x0 = 341 and the bar ends at 449.
		int x0 = w / 2 + 91 + 10; // safely right of the vanilla 182px hotbar
		// Pulls the bar back inside a 4 px right margin on narrow screens. For w = 400, x0 = 301
		// would end at 409 past 396, so x0 becomes 288.
		if (x0 + barW > w - 4) x0 = w - 4 - barW;
		int y0 = h - SLOT - GAP;

		// Five numbered slots — with a modifier held, show that group's abilities
		for (int i = 0; i < ShadowCharacter.SLOTS; i++) {
			Ability a = ch.slot(i, ClientState.inForm());
			// Only for this character, a held modifier replaces the slot's ability. CANON wins
			// over sneak, and sneak wins over REBORN.
			if (ch.id.equals("true_shadow")) {
				if (ModKeys.CANON.isDown()) a = com.qualador.eminence.character.shadow.CanonSkills.ALL.get(i);
				else if (net.minecraft.client.Minecraft.getInstance().options.keyShift.isDown())
					a = com.qualador.eminence.character.shadow.CanonSkills.SHIFT.get(i);
				else if (ModKeys.REBORN.isDown()) a = com.qualador.eminence.character.shadow.CanonSkills.CTRL.get(i);
			}
			int x = x0 + i * (SLOT + GAP);
			renderSlot(g, font, ch, p, d, a, i, x, y0);
			if (a != null && p.lost().contains(a.id)) {
				// the lost mark — a torn-out skill, drawn over the slot
				g.fill(x, y0, x + SLOT, y0 + SLOT, 0xB0300008);
				// Two diagonals are drawn one pixel at a time from k = 2 to SLOT - 3, forming an X
				// inside the slot.
				for (int k = 2; k < SLOT - 2; k++) {
					g.fill(x + k, y0 + k, x + k + 1, y0 + k + 1, 0xFFFF3040);
					g.fill(x + SLOT - 1 - k, y0 + k, x + SLOT - k, y0 + k + 1, 0xFFFF3040);
				}
			}
		}

		// Mana bar
		float max = Math.max(1f, ShadowService.maxMana(ch, p));
		// With resource pips the mana bar rises 4 px, so the pips (my + 6 to my + 9) still end
		// above the slot row.
		int my = y0 - 7 - (ch.hasResource() ? 4 : 0);
		g.fill(x0 - 1, my - 1, x0 + barW + 1, my + 5, 0xC0080810);
		// max is at least 1, so this never divides by zero. The clamp keeps an overshooting
		// animated value from drawing past the bar.
		int fillW = (int) (barW * Mth.clamp(ClientState.manaShown / max, 0f, 1f));
		g.fillGradient(x0, my, x0 + fillW, my + 4, 0xFF6FB6FF, 0xFF3A55D8);
		g.fill(x0, my, x0 + fillW, my + 1, 0x60FFFFFF);
		// the digits, drawn at half-scale above the bar's right end
		String manaText = Mth.floor(ClientState.manaShown) + "/" + Mth.floor(max);
		g.pose().pushPose();
		// The text is drawn at half scale, so its on-screen width is half of font.width. This
		// right-aligns the digits with the bar's end.
		g.pose().translate(x0 + barW - font.width(manaText) * 0.5f, my - 5.5f, 0);
		g.pose().scale(0.5f, 0.5f, 1f);
		g.drawString(font, manaText, 0, 0, 0xFFBFD8FF, true);
		g.pose().popPose();

		// Resource pips
		if (ch.hasResource()) {
			float rmax = Math.max(1f, StatResolver.passive(ch, p, PassiveStat.RESOURCE_MAX));
			int ry = my + 6;
			g.fill(x0 - 1, ry, x0 + barW + 1, ry + 3, 0xC0080810);
			// Segment edges come from i * barW / segs, so rounding never piles up and the last
			// edge lands on barW. For rmax = 5 the edges are 0, 21, 43, 64, 86, 108. The -1 leaves
			// a 1 px gap between segments.
			int segs = Math.round(rmax);
			float cur = d.resource();
			for (int i = 0; i < segs; i++) {
				int sx0 = x0 + i * barW / segs;
				int sx1 = x0 + (i + 1) * barW / segs - 1;
				// The float compare lights a partly filled pip. With cur = 2.3, pips 0, 1 and 2
				// are lit.
				if (i < cur) g.fill(sx0, ry + 1, sx1, ry + 2, 0xFF000000 | ch.resourceColor);
				else g.fill(sx0, ry + 1, sx1, ry + 2, 0x40FFFFFF);
			}
		}

		// Level + experience line
		int ly = my - 12;
		Component name = Component.translatable(ch.translationKey()).append(" ")
			.append(Component.translatable("hud.eminence.lvl", p.level()));
		g.drawString(font, name, x0, ly - 2, ch.color, true);
		int need = com.qualador.eminence.progression.Leveling.xpToNext(p.level());
		// From level 50 up the line is always full, whatever xp holds.
		float xpFrac = p.level() >= Leveling.MAX_LEVEL ? 1f : p.xp() / (float) need;
		g.fill(x0, ly + 8, x0 + barW, ly + 9, 0x80000000);
		g.fill(x0, ly + 8, x0 + (int) (barW * xpFrac), ly + 9, 0xFFE0C060);

		// Unspent points, shown at the right end of the name line
		int free = ShadowService.freePoints(ch, p);
		if (free > 0) {
			String pts = "+" + free;
			g.drawString(font, pts, x0 + barW - font.width(pts), ly - 2, 0xFFFFD27A, true);
		}

		// The layers below draw in this order, so later ones sit on top. The banner and hint card
		// come last.
		renderCombat(g, font, ch, p, d, w, h);
		ClientCombo.render(g, font, w, h, pt);
		V1Client.renderStamina(g);
		if (p.reborn() && ch.id.equals("shadow")) {
			renderReborn(g, font, ch, p, d, x0, ly - 18);
		}
		renderChannel(g, font, ch, w, h, pt);
		renderForm(g, font, ch, w, h, pt);
		renderDenied(g, font, w, h);
		renderBanner(g, font, w, h);
		renderHint(g, font, w, h, pt);
	}

	/** Bottom edge of the hint card, or -1 when none is shown. */
	static int hintBottom = -1;

	// ─── Hint cards ───────────────────────────────────────────────────────────

	private static void renderHint(GuiGraphics g, Font font, int w, int h, float pt) {
		// This resets every frame before any early return, so a card that has gone away never
		// leaves a stale bottom edge.
		hintBottom = -1;
		String key = ClientState.hint;
		if (key == null) return;
		float age = ClientState.hintAge + pt;
		// The card fades in over 8 ticks and fades out between ticks 205 and 220. At age 4 the
		// card is at half alpha.
		float in = Mth.clamp(age / 8f, 0, 1);
		float out = Mth.clamp((ClientState.HINT_TICKS - age) / 15f, 0, 1);
		float a = Math.min(in, out);
		if (a < 0.02f) return;

		StringBuilder abil = new StringBuilder();
		for (KeyMapping k : ModKeys.ABILITIES)
			abil.append(abil.isEmpty() ? "" : " ").append(k.getTranslatedKeyMessage().getString());
		Object[] args = {ModKeys.MENU.getTranslatedKeyMessage().getString(),
			abil.toString(), ModKeys.GEAR.getTranslatedKeyMessage().getString()};
		Component title = Component.translatable("hint.eminence." + key + ".title");
		// Card width tracks the screen but stays between 140 and 230. At w = 600 it is 200.
		int cw = Mth.clamp(w / 2 - 100, 140, 230);
		java.util.List<net.minecraft.util.FormattedCharSequence> lines =
			font.split(Component.translatable("hint.eminence." + key, args), cw - 14);
		// The height is an 18 px title area, 10 px per wrapped line, and 4 px padding. Three lines
		// give 52.
		int ch = 18 + lines.size() * 10 + 4;
		// For h = 270 and ch = 52 this gives min(90, 154) = 90. The floor of 30 wins only on very
		// short screens.
		int y = Math.max(30, Math.min(h / 3, h - 64 - ch)); // kept clear of the bottom of the screen
		hintBottom = y + ch;
		// At in = 0 the card is shifted cw + 10 right, fully off screen, and it slides to w - cw -
		// 6 as in reaches 1.
		int x = (int) (w - cw - 6 + (1f - in) * (cw + 10)); // slides in from the edge
		int al = (int) (a * 255f) << 24;
		// The backdrop peaks at alpha 216, so it stays slightly see-through even at full fade.
		g.fill(x, y, x + cw, y + ch, (int) (a * 216f) << 24 | 0x0C0814);
		g.fill(x, y, x + cw, y + 1, al | 0xB48CFF);
		g.fill(x, y + ch - 1, x + cw, y + ch, al | 0x5A3A8A);
		g.fill(x, y, x + 2, y + ch, al | 0xB48CFF);
		g.drawString(font, Component.literal("✦ ").append(title), x + 8, y + 5, al | 0xFFD27A, true);
		int ty = y + 18;
		for (net.minecraft.util.FormattedCharSequence l : lines) {
			g.drawString(font, l, x + 8, ty, al | 0xE0DCEA, false);
			ty += 10;
		}
		// the drain bar — how much longer the card stays
		int bw = (int) ((cw - 4) * Mth.clamp(1f - age / ClientState.HINT_TICKS, 0, 1));
		g.fill(x + 2, y + ch - 3, x + 2 + bw, y + ch - 2, (int) (a * 0x80) << 24 | 0x6A4C9A);
	}

	// ─── Rebirth skills — a small tray above the level line ──────────────────

	private static void renderReborn(GuiGraphics g, Font font, ShadowCharacter ch,
			CharacterProgress p, ShadowData d, int x0, int y0) {
		java.util.List<Ability> all = com.qualador.eminence.character.shadow.reborn.RebornKit.ALL;
		// Only four key labels exist, taken from ability keys 0, 1, 2 and 4. The tray indexes them
		// by position in RebornKit.ALL, so that list must have at most four entries.
		String[] keys = {
			ModKeys.ABILITIES[0].getTranslatedKeyMessage().getString(),
			ModKeys.ABILITIES[1].getTranslatedKeyMessage().getString(),
			ModKeys.ABILITIES[2].getTranslatedKeyMessage().getString(),
			ModKeys.ABILITIES[4].getTranslatedKeyMessage().getString()
		};
		int sz = 14, gap = 3;
		for (int i = 0; i < all.size(); i++) {
			Ability a = all.get(i);
			int x = x0 + i * (sz + gap);
			boolean locked = p.level() < a.unlockLevel;
			g.fill(x, y0, x + sz, y0 + sz, 0xD0140A20);
			g.blit(a.icon(), x + 1, y0 + 1, 0, 0, 12, 12, 12, 12);
			int cd = d.cooldown(a.id);
			if (locked) {
				g.fill(x + 1, y0 + 1, x + sz - 1, y0 + sz - 1, 0xC0000000);
			} else if (cd > 0) {
				// The sweep is proportional to the cooldown left. With sz 14, cd 30 and total 60
				// it is 6 px. The max(1, ...) guards a zero total.
				int hgt = Math.round((float) ((sz - 2) * cd) / Math.max(1, d.cooldownTotal(a.id)));
				g.fill(x + 1, y0 + sz - 1 - hgt, x + sz - 1, y0 + sz - 1, 0xB0000000);
			}
			g.renderOutline(x, y0, sz, sz, locked ? 0x60806090
				: (ClientState.channelAbility.equals(a.id) ? 0xFFFFFFFF : 0xFFB48CFF));
			String k = keys[i].length() > 1 ? keys[i].substring(0, 1) : keys[i];
			// z = 200 lifts the key letter above the icon drawn at z 0.
			g.pose().pushPose(); g.pose().translate(x + sz - font.width(k) * 0.5f - 0.5f, y0 + sz - 4.5f, 200);
			g.pose().scale(0.5f, 0.5f, 1f);
			g.drawString(font, k, 0, 0, 0xFFE8D8FF, true);
			g.pose().popPose();
		}
		// the badge — the modifier key that opens this tray
		g.pose().pushPose(); g.pose().translate(x0 + all.size() * (sz + gap) + 2, y0 + 4, 0);
		g.pose().scale(0.5f, 0.5f, 1f);
		g.drawString(font, "★ " + ModKeys.REBORN.getTranslatedKeyMessage().getString() + "+", 0, 0, 0xFFB48CFF, true);
		g.pose().popPose();
	}

	// ─── Combat layer — the secondary tray beside the hotbar ────────────────

	/** The six combat slots drawn left of the hotbar, labelled with the
	 *  current fighting-style mode. */
	private static void renderCombat(GuiGraphics g, Font font, ShadowCharacter ch,
			CharacterProgress p, ShadowData d, int w, int h) {
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		int kind = com.qualador.eminence.combat.CombatMoves.kind(mc.player);
		java.util.List<Ability> set = com.qualador.eminence.combat.CombatMoves.set(kind);
		// The fifth slot is always combat_roll, and the set's fifth move moves to the sixth slot.
		// The set needs at least five entries.
		String[] ids = {set.get(0).id, set.get(1).id, set.get(2).id, set.get(3).id,
			"combat_roll", set.get(4).id};
		int n = ids.length;
		int slot = 14, gap = 2;
		int stripW = n * slot + (n - 1) * gap;
		// Left of the 182px hotbar.
		int x0 = w / 2 - 91 - 8 - stripW;
		if (x0 < 4) return; // GUI scale too high to fit — skip, don't collide
		int y0 = h - slot - 3;
		// Kinds 1 to 4 have their own label. Any other value shows the fists label.
		Component mode = Component.translatable(
			kind == CombatMoves.V1_GUN_KIND ? "screen.eminence.combat.v1_gun" :
				kind == CombatMoves.V1_KIND ? "screen.eminence.combat.v1" :
				kind == CombatMoves.HEAVY_KIND ? "screen.eminence.combat.heavy" :
				kind == CombatMoves.BLADE_KIND ? "screen.eminence.combat.blade" : "screen.eminence.combat.fists");
		// The mode label, at half scale above the strip.
		g.pose().pushPose();
		g.pose().translate(x0, y0 - 6, 0);
		g.pose().scale(0.5f, 0.5f, 1f);
		g.drawString(font, mode, 0, 0, 0xFFB0B8C8, true);
		g.pose().popPose();
		for (int i = 0; i < n; i++) {
			int x = x0 + i * (slot + gap);
			g.fill(x, y0, x + slot, y0 + slot, 0xC0101018);
			g.blit(EminenceMod.id("textures/gui/ability/" + ids[i] + ".png"),
				x + 1, y0 + 1, 0, 0, 12, 12, 12, 12);
			int cd = d.cooldown(ids[i]);
			if (cd > 0) {
				float frac = cd / (float) Math.max(1, d.cooldownTotal(ids[i]));
				int hgt = Math.round((slot - 2) * frac);
				g.fill(x + 1, y0 + slot - 1 - hgt, x + slot - 1, y0 + slot - 1, 0xB0000000);
				g.renderOutline(x, y0, slot, slot, 0x80606070);
			} else {
				boolean active = ClientState.channelAbility.equals(ids[i]);
				g.renderOutline(x, y0, slot, slot, active ? 0xFFFFFFFF
					: FastColor.ARGB32.multiply(ch.color, 0xFFB0B0B0));
			}
			// The current binding under each slot — live, so a rebind shows up here
			com.mojang.blaze3d.platform.InputConstants.Key key =
				com.qualador.eminence.client.ModKeys.COMBAT_KEYS[i].getKey();
			String k;
			// Mouse button values start at 0, so the first button is labelled M1.
			if (key.getType() == com.mojang.blaze3d.platform.InputConstants.Type.MOUSE)
				k = "M" + (key.getValue() + 1);
			else k = com.qualador.eminence.client.ModKeys.COMBAT_KEYS[i].getTranslatedKeyMessage().getString();
			if (k.length() > 3) k = k.substring(0, 3);
			g.pose().pushPose(); g.pose().translate(x + slot - font.width(k) * 0.5f - 0.5f, y0 + slot - 4.5f, 200);
			g.pose().scale(0.5f, 0.5f, 1f);
			g.drawString(font, k, 0, 0, 0xFFD8D8E0, true);
			g.pose().popPose();
		}
	}

	// ─── One ability slot ──────────────────────────────────────────────────────

	private static void renderSlot(GuiGraphics g, Font font, ShadowCharacter ch,
			CharacterProgress p, ShadowData d, Ability a, int i, int x, int y) {
		// Slot index 4 holds the signature ability and gets the gold border in place of the
		// character color.
		boolean sig = i == ShadowCharacter.SIGNATURE_SLOT;
		int border = sig ? 0xFFFFD27A : ch.color;
		g.fill(x, y, x + SLOT, y + SLOT, 0xD0101018);
		if (a == null) {
			g.renderOutline(x, y, SLOT, SLOT, 0x40FFFFFF);
			return;
		}
		boolean locked = p.level() < a.unlockLevel;
		g.blit(a.icon(), x + 2, y + 2, 0, 0, 16, 16, 16, 16);
		if (locked) {
			g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0xC0000000);
			String lv = String.valueOf(a.unlockLevel);
			g.drawString(font, lv, x + (SLOT - font.width(lv)) / 2, y + 6, 0xFF8A8A9A, false);
			g.renderOutline(x, y, SLOT, SLOT, 0x60808080);
		} else {
			int cd = d.cooldown(a.id);
			if (cd > 0) {
				float frac = cd / (float) Math.max(1, d.cooldownTotal(a.id));
				int hgt = Math.round((SLOT - 2) * frac);
				g.fill(x + 1, y + SLOT - 1 - hgt, x + SLOT - 1, y + SLOT - 1, 0xB0000000);
				// seconds left, over the icon
				String s = cd >= 200 ? String.valueOf((cd + 19) / 20) : String.format("%.1f", cd / 20f);
				g.drawString(font, s, x + (SLOT - font.width(s)) / 2, y + 6, 0xFFFFFFFF, true);
				g.renderOutline(x, y, SLOT, SLOT, FastColor.ARGB32.multiply(border, 0xFF707070));
			} else {
				float cost = com.qualador.eminence.ability.StatResolver
					.resolve(ch, a, p).get(com.qualador.eminence.ability.Stat.MANA_COST);
				// This compares against manaTarget, not the animated manaShown, so the tint
				// follows the real value at once. Creative players are never tinted.
				boolean poor = ClientState.manaTarget < cost
					&& !net.minecraft.client.Minecraft.getInstance().player.isCreative();
				if (poor) g.fill(x + 1, y + 1, x + SLOT - 1, y + SLOT - 1, 0x803050FF);
				g.renderOutline(x, y, SLOT, SLOT, border);
				if (ClientState.channelAbility.equals(a.id))
					g.renderOutline(x - 1, y - 1, SLOT + 2, SLOT + 2, 0xFFFFFFFF);
			}
		}
		// The key number
		Component key = ModKeys.ABILITIES[i].getTranslatedKeyMessage();
		String k = key.getString();
		if (k.length() > 2) k = k.substring(0, 2);
		g.pose().pushPose();
		g.pose().translate(x + SLOT - font.width(k) * 0.5f - 1, y + SLOT - 5, 200);
		g.pose().scale(0.5f, 0.5f, 1);
		g.drawString(font, k, 0, 0, 0xFFE0E0E0, true);
		g.pose().popPose();
	}

	// ─── Channel progress, centered below the crosshair ───────────────────────

	private static void renderChannel(GuiGraphics g, Font font, ShadowCharacter ch,
			int w, int h, float pt) {
		// A non-positive total would make the fraction divide by zero.
		if (ClientState.channelAbility.isEmpty() || ClientState.channelTotal <= 0) return;
		Ability a = ch.ability(ClientState.channelAbility);
		if (a == null) return;
		float frac = Mth.clamp((ClientState.channelTick + pt) / ClientState.channelTotal, 0f, 1f);
		int bw = 100;
		int x = (w - bw) / 2;
		int y = h / 2 + 22;
		g.fill(x - 1, y - 1, x + bw + 1, y + 4, 0xC0000000);
		// The fill grows with the channel, white into the ability's color.
		boolean primed = frac >= 1f;
		g.fillGradient(x, y, x + (int) (bw * frac), y + 3, 0xFFFFFFFF,
			a.signature ? 0xFF9FD8FF : ch.color);
		Component n = Component.translatable(a.translationKey());
		if (primed && a.chargeMax(null) > 0) {
			// Fully charged: blink the bar and switch to the "charge full" label.
			boolean blink = net.minecraft.client.Minecraft.getInstance().level.getGameTime() / 3 % 2 == 0;
			g.fill(x, y, x + bw, y + 3, blink ? 0xFFFFFFFF : 0xFF000000 | ch.color);
			n = Component.translatable("hud.eminence.charge_full", n);
		}
		// The ability name, under the bar
		g.drawString(font, n, (w - font.width(n)) / 2, y + 6, 0xFFE8E8FF, true);
	}

	// ─── Form window timer + form vignette ────────────────────────────────────

	private static void renderForm(GuiGraphics g, Font font, ShadowCharacter ch,
			int w, int h, float pt) {
		if (!ClientState.inForm()) return;

		// A thin bar below the channel bar — colored by the resource color if there is one.
		float frac = Mth.clamp((ClientState.formTicks - pt) / ClientState.formTotal, 0f, 1f);
		int bw = 140;
		int x = (w - bw) / 2;
		int y = h / 2 + 44;
		int col = ch.hasResource() ? ch.resourceColor : ch.color;
		// Name over the bar on the left, seconds right-aligned.
		Component name = Component.translatable("form.eminence." + ch.id);
		String secs = String.format(java.util.Locale.ROOT, "%.1f",
			Math.max(0f, ClientState.formTicks - pt) / 20f);
		g.drawString(font, name, x, y - 10, 0xFF000000 | col, true);
		g.drawString(font, secs, x + bw - font.width(secs), y - 10, 0xFFFFFFFF, true);
		g.fill(x - 1, y - 1, x + bw + 1, y + 4, 0xD0000000);
		int fw = (int) (bw * frac);
		g.fillGradient(x, y, x + fw, y + 3, 0xFFFFD0C0, 0xFF000000 | col);
		// The cliff: under 3 s the bar flashes
		if (ClientState.formTicks < 60 && ClientState.formTicks / 4 % 2 == 0)
			g.fill(x, y, x + fw, y + 3, 0x80FFFFFF);
	}

	/** Screen-edge tint: the form's color wash while in form, otherwise the
	 *  frenzy edge. */
	public static void renderVignette(GuiGraphics g, DeltaTracker dt) {
		if (net.minecraft.client.Minecraft.getInstance().options.hideGui) return;
		if (!ClientState.inForm()) {
			frenzyEdge(g, dt);
			return;
		}
		ShadowCharacter ch = ClientState.character();
		int col = ch != null && ch.hasResource() ? ch.resourceColor : 0xFF2A2A;
		// The wash pulses, fading in at the start of the form and out near its end.
		float time = ClientState.formStartAge + dt.getGameTimeDeltaPartialTick(false);
		// The pulse swings between 0.6 and 1.0.
		float pulse = 0.80f + 0.20f * Mth.sin(time * 0.18f);
		// The wash fades in over the first 10 ticks of the form and out over its last 20. Peak
		// alpha is 0.5.
		float fade = Math.min(Math.min(1f, time / 10f),
			Math.min(1f, ClientState.formTicks / 20f));
		float a = 0.50f * pulse * fade;
		if (a < 0.01f) return;
		com.mojang.blaze3d.systems.RenderSystem.enableBlend();
		g.setColor((col >> 16 & 0xFF) / 255f, (col >> 8 & 0xFF) / 255f, (col & 0xFF) / 255f, a);
		g.blit(com.qualador.eminence.client.render.FxDraw.VIGNETTE,
			0, 0, 0, 0, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
		// setColor tints every later blit, so it must be reset to white or the rest of the GUI
		// inherits the tint.
		g.setColor(1f, 1f, 1f, 1f);
	}

	// ─── Frenzy edge — shown while the resource is full ──────────────────────

	private static int heartbeatAt;

	private static void frenzyEdge(GuiGraphics g, DeltaTracker dt) {
		ShadowCharacter ch = ClientState.character();
		com.qualador.eminence.progression.ShadowData d = ClientState.data();
		net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
		if (ch == null || d == null || !ch.hasResource() || mc.player == null) return;
		float rmax = Math.max(1f, com.qualador.eminence.ability.StatResolver
			.passive(ch, d.current(), com.qualador.eminence.skill.PassiveStat.RESOURCE_MAX));

		// The 0.01 margin lets a float that falls just short of the cap still count as full.
		boolean full = d.resource() >= rmax - 0.01f;
		if (!full) return; // below the cap there's nothing to show

		float time = mc.player.tickCount + dt.getGameTimeDeltaPartialTick(false);
		// A two-hit heartbeat — lub-dub, then rest. Sampled from a decaying curve
		// instead of sin() so the gap between beats is real, not just dimmer.
		float ph = (time % 20f) / 20f; // one second per beat at 20 tps
		// Two Gaussian bumps, 0.05 wide, peak at phase 0.05 and at 0.25 (the second at 0.7). At
		// phase 0.15 both are about exp(-4) ≈ 0.02, so the gap is nearly dark.
		float beat = Math.max((float) Math.exp(-Math.pow((ph - 0.05f) / 0.05f, 2)),
			0.7f * (float) Math.exp(-Math.pow((ph - 0.25f) / 0.05f, 2)));
		int col = ch.resourceColor;
		// Only Delta's edge follows the heartbeat (with a sound); others pulse softly
		boolean beast = "delta".equals(ch.id);
		float a = beast ? 0.16f + 0.40f * beat : (0.12f + 0.06f * Mth.sin(time * 0.1f));
		// Rendering runs many frames per tick, and heartbeatAt limits the sound to once per beat
		// tick.
		if (beast && mc.player.tickCount != heartbeatAt && mc.player.tickCount % 20 == 1) {
			heartbeatAt = mc.player.tickCount;
			mc.player.playSound(net.minecraft.sounds.SoundEvents.WARDEN_HEARTBEAT, 0.5f, 1.4f);
		}
		com.mojang.blaze3d.systems.RenderSystem.enableBlend();
		g.setColor((col >> 16 & 0xFF) / 255f, (col >> 8 & 0xFF) / 255f, (col & 0xFF) / 255f, a);
		g.blit(com.qualador.eminence.client.render.FxDraw.VIGNETTE,
			0, 0, 0, 0, g.guiWidth(), g.guiHeight(), g.guiWidth(), g.guiHeight());
		g.setColor(1f, 1f, 1f, 1f);
	}

	// ─── Denied skill (specific reason) ───────────────────────────────────────

	private static void renderDenied(GuiGraphics g, Font font, int w, int h) {
		if (ClientState.denied == null || ClientState.deniedAge > 40) return;
		// The text is fully opaque until age 25 and fades out over ages 25 to 40.
		int alpha = (int) (255f * Mth.clamp((40 - ClientState.deniedAge) / 15f, 0f, 1f));
		if (alpha < 8) return;
		g.drawString(font, ClientState.denied, (w - font.width(ClientState.denied)) / 2,
			h / 2 + 12, (alpha << 24) | 0xFF6060, true);
	}

	// ─── Banner (top quarter, eased in/out) ───────────────────────────────────

	private static void renderBanner(GuiGraphics g, Font font, int w, int h) {
		ClientState.Banner b = ClientState.banner;
		if (b == null) return;
		int age = ClientState.bannerAge;
		float in = Mth.clamp(age / 8f, 0f, 1f);
		// The banner fades in over 8 ticks and out over its last 12.
		float out = Mth.clamp((b.duration() - age) / 12f, 0f, 1f);
		float a = Math.min(in, out);
		if (a < 0.03f) return;
		int alpha = (int) (a * 255f) << 24;
		int y = h / 4;
		// A dark backdrop band behind the text, growing out from the center.
		int lineW = (int) (160f * in);
		g.fillGradient(w / 2 - lineW, y - 6, w / 2 + lineW, y + 30,
			(int) (a * 0x90) << 24, (int) (a * 0x40) << 24);
		// Title enlarged 2x, centered.
		g.pose().pushPose();
		g.pose().translate(w / 2f, y, 0);
		g.pose().scale(2f, 2f, 1f);
		// The x offset is in scaled space, so -width / 2 centers the title on w / 2 after the 2x
		// scale.
		g.drawString(font, b.title(), -font.width(b.title()) / 2, 0, alpha | (b.color() & 0xFFFFFF), true);
		g.pose().popPose();
		// The title is 9 px tall, so at 2x it takes about 18 px. The subtitle at y + 19 sits just
		// below it.
		g.drawString(font, b.subtitle(), (w - font.width(b.subtitle())) / 2, y + 19, alpha | 0xE0E0E0, true);
	}

	// ─── Screen flash, fading out ─────────────────────────────────────────────

	public static void renderFlash(GuiGraphics g, DeltaTracker dt) {
		if (ClientState.flashTicks <= 0) return;
		float t = (float) ClientState.flashTicks / Math.max(1, ClientState.flashTotal);
		// t falls from 1 to 0, and the 1.6 power fades it faster than linear. Halfway through at
		// full strength, alpha is 0.33 * 255 ≈ 84.
		float a = ClientState.flashStrength * (float) Math.pow(t, 1.6);
		int alpha = (int) (Mth.clamp(a, 0f, 1f) * 255f);
		if (alpha < 2) return;
		// A flat flash across the whole screen, in the last impact's colour (pale by default).
		g.fill(0, 0, g.guiWidth(), g.guiHeight(), (alpha << 24) | ClientState.flashColor);
	}
}
