package nz.telnevio.client.hud;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.anim.Spring;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Draw2D;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;

/**
 * The active-module list: one chip per listed module, name plus optional info,
 * springing into place. Dark mode draws flat chips or sidebar rows; otherwise
 * frosted-glass chips. Owns its per-module springs and drops chips once their
 * exit has settled.
 */
final class ModuleListWidget implements HudWidget
{
	private static final float EDGE = 10f;

	private static final float CHIP_H = 17, CHIP_GAP = 4;
	private static final int PANEL = 0xD90B0D12;

	private static final class Chip
	{
		final Spring appear = new Spring(0, 260, 16);
		final Spring y = new Spring(0, 260, 26);
		/**
		 * placed is set after the first y snap. listed marks modules seen in the current update()
		 * pass.
		 */
		boolean placed, listed;
	}

	private final HudContext ctx;
	private final Ui ui;
	private final HudModule settings;
	private final ModuleManager modules;
	private final Map<Module, Chip> chips = new LinkedHashMap<>();
	private List<Module> listed = List.of();
	private float rowStep;

	/** Source list of the cached widest-first copy, and when it was sorted. */
	private List<Module> listedSource;
	private long listedAt;
	/**
	 * Negated width sorts descending, widest label first.
	 */
	private final Comparator<Module> widestFirst =
			Comparator.comparingDouble(m -> -labelWidth(m, 10.5f));

	ModuleListWidget(HudContext ctx)
	{
		this.ctx = ctx;
		this.ui = ctx.ui;
		this.settings = ctx.settings;
		this.modules = ctx.modules;
	}

	@Override
	public String id()
	{
		return "modules";
	}

	@Override
	public String title()
	{
		return "Module list";
	}

	@Override
	public void update(HudContext c)
	{
		k = c.k();
		listed = wantedModules(System.nanoTime());

		// Row spacing depends on the sidebar and dark styles.
		rowStep = c.sidebar() ? 12.5f * k
				: c.dark() ? 20 * k : (CHIP_H + CHIP_GAP) * k;
		float y = 0;
		for (Module m : listed)
		{
			Chip chip = chips.computeIfAbsent(m, k -> new Chip());
			chip.listed = true;
			chip.appear.target = 1;
			// A chip's first position is snapped so it does not slide in from y=0. Later reorders
			// only move the target and the spring animates.
			if (!chip.placed)
			{
				chip.y.snap(y);
				chip.placed = true;
			}
			else
				chip.y.target = y;
			y += rowStep;
		}

		// Mark and sweep: anything not flagged this pass starts its exit, and every flag is
		// cleared for the next pass.
		for (Chip chip : chips.values())
		{
			if (!chip.listed)
				chip.appear.target = 0; // vanished modules exit here too, then settled() GCs them
			chip.listed = false;
		}
	}

	/**
	 * The enabled modules, widest label first for a tidy right edge. Sorted copies are
	 * cached per list identity, and with info mode on they re-sort a few times a
	 * second — the info strings can change while a module stays enabled.
	 */
	private List<Module> wantedModules(long now)
	{
		if (!settings.moduleList.get())
		{
			// Clearing the source forces a re-sort as soon as the list is switched back on.
			listedSource = null;
			return List.of();
		}
		List<Module> src = modules.moduleList();
		// Compares by identity, so a new list instance triggers a re-sort. && binds tighter than
		// ||, so the 250 ms timer only applies with info mode on.
		if (src != listedSource || settings.moduleInfo.get() && now - listedAt > 250_000_000L)
		{
			listedSource = src;
			listedAt = now;
			ArrayList<Module> l = new ArrayList<>(src);
			l.sort(widestFirst);
			listed = l;
		}
		return listed;
	}

	@Override
	public void springs(List<Spring> sink)
	{
		for (Chip ch : chips.values())
		{
			sink.add(ch.appear);
			sink.add(ch.y);
		}
	}

	@Override
	public void settled()
	{
		// A chip is dropped only once it is exiting and its appear value has fallen below 0.02.
		// Chips still draw in insertion order; their y springs give the visual order.
		chips.entrySet().removeIf(e -> e.getValue().appear.target == 0 && e.getValue().appear.x < 0.02);
	}

	@Override
	public boolean wanted(HudContext c)
	{
		// A chip can outlive its toggle briefly, so let an exiting list keep painting.
		return settings.moduleList.get() || !chips.isEmpty();
	}

	@Override
	public boolean needsPlayer()
	{
		return false;
	}

	private float k = 1f;

	@Override
	public void draw(HudContext c)
	{
		k = c.k();
		if (c.dark())
			darkModuleList(c.g(), c.gw(), c.gh(), listed.size() * rowStep, c.sidebar());
		else
			glassModuleList(c.gw(), c.gh(), listed.size() * rowStep);
	}

	private void darkModuleList(GuiGraphicsExtractor g, int w, int h, float bodyH, boolean sidebar)
	{
		float nameSize = 10f * k, iw = 0;
		for (Module m : chips.keySet())
			iw = Math.max(iw, labelWidth(m, nameSize) + (sidebar ? 12 : 18) * k);
		float boxW = Math.max(40 * k, iw);
		float[] at = ctx.place("modules", w - EDGE * 0.5f * k - boxW, EDGE * 0.5f * k, boxW, Math.max(bodyH, 12 * k), w, h);
		float px = at[0], py = at[1];
		// The side the box sits on decides both right alignment and the direction of the slide.
		boolean onRight = px + boxW / 2 > w / 2f;

		int idx = 0;
		for (var e : chips.entrySet())
		{
			Chip ch = e.getValue();
			// Clamped because the spring value can leave 0..1.
			float p = Math.max(0, Math.min(1, ch.appear.xf()));
			Module m = e.getKey();
			float fullW = labelWidth(m, nameSize) + (sidebar ? 12 : 18) * k;
			float cy = py + ch.y.xf();
			// arrival slide, from the side the list is anchored at
			float slide = (1 - p) * (fullW + 12 * k);
			float cx = onRight ? px + boxW - fullW + slide : px - slide;
			int ai = Math.round(p * 255);
			// Each row shifts the accent by 0.07 along the theme gradient.
			int accent = Theme.color(idx * 0.07);

			if (sidebar)
			{
				// Sidebar rows: full-height cells, a 1.5px accent bar on the outer edge
				// and a faint accent band just inside it
				float row = 12.5f * k;
				Draw2D.rect(g, cx, cy, cx + fullW, cy + row, HudParts.fade(0xB80B0D12, p));
				float bar = Math.max(1.5f * k, 1.5f * k);
				float bx = onRight ? cx + fullW - bar : cx;
				Draw2D.rect(g, bx, cy, bx + bar, cy + row, (ai << 24) | Theme.rgb(accent));
				float band = 5.5f * k, bandX = onRight ? cx + fullW - band - 1.5f * k : cx + 1.5f * k;
				// The band's alpha peaks at 34 of 255.
				Draw2D.rect(g, bandX, cy, bandX + band, cy + row, (Math.round(p * 34) << 24) | Theme.rgb(accent));
				int white = 0xFFFFFFFF;
				// The name is tinted 40% of the way from white toward the accent.
				int nameC = Ui.lerpColor(white, 0xFF000000 | accent, 0.4f);
				label(m, cx + (onRight ? 5 : 7) * k, cy + row / 2, nameSize, HudParts.fade(nameC, p));
			}
			else
			{
				float chipH = 16 * k;
				// Alpha is restored straight after the panel, because the underline and label
				// carry their own fade.
				ui.alpha(p);
				ui.fill(cx, cy, fullW, chipH, 5 * k, PANEL);
				ui.alpha(1f);
				Draw2D.rect(g, cx + 5 * k, cy + chipH - 1.5f * k, cx + fullW - 5 * k, cy + chipH - 0.5f * k, (ai << 24) | Theme.rgb(accent));
				label(m, cx + 9 * k, cy + chipH / 2, nameSize, HudParts.fade(0xFFFFFFFF, p));
			}
			idx++;
		}
	}

	/** Live info string when info mode is on; null when it is off or the info is blank. */
	private String info(Module m)
	{
		if (!settings.moduleInfo.get())
			return null;
		String info = m.info();
		return info == null || info.isBlank() ? null : info;
	}

	private float labelWidth(Module m, float size)
	{
		float width = ui.textWidth(m.displayName(), Fonts.SEMIBOLD, size);
		String info = info(m);
		return info == null ? width : width + size * 0.4f + ui.textWidth(info, Fonts.MEDIUM, size);
	}

	/** Vertically-centered name + muted info, anchored left. */
	private void label(Module m, float x, float cy, float size, int color)
	{
		String name = m.displayName();
		ui.textMiddle(name, x, cy, size, color, Fonts.SEMIBOLD);
		String info = info(m);
		if (info != null)
			ui.textMiddle(info, x + ui.textWidth(name, Fonts.SEMIBOLD, size) + size * 0.4f, cy, size, (Math.round((color >>> 24) * 0.7f) << 24) | 0x00B4BAC4, Fonts.MEDIUM);
	}

	private void glassModuleList(int w, int h, float bodyH)
	{
		// The frosted-glass variant.
		float nameSize = 10.5f, ih = 17f;
		float iw = 44f;
		for (Module m : chips.keySet())
			iw = Math.max(iw, labelWidth(m, nameSize) + 18f);
		// Top-right corner by default.
		float[] at = ctx.place("modules", w - EDGE * k - iw * k, EDGE * k, iw * k, Math.max(bodyH, ih * k), w, h);
		float px = at[0], py = at[1];
		float pivotX = px + iw * k;

		int idx = 0;
		for (var e : chips.entrySet())
		{
			Module m = e.getKey();
			Chip ch = e.getValue();
			float p = ch.appear.xf();
			float chipW = labelWidth(m, nameSize) + 18f;
			// appear progress sets scale: x from 0.6→1, y from 0.4→1,
			// panning 18px right → 0
			float sx = (0.6f + 0.4f * p) * k, sy = (0.4f + 0.6f * p) * k;
			// Anchors each chip's right edge at pivotX, plus an 18k pan while appearing. The y
			// term keeps it vertically centred: at p=0, sy=0.4k and the offset is ih*k/2*0.6 =
			// 5.1k.
			ui.transform(pivotX - chipW * sx + (1f - p) * 18f * k, py + ch.y.xf() + ih * k / 2 * (1f - sy / k), sx, sy);
			ui.alpha(Math.max(0f, Math.min(1f, p)));
			ui.glass(0, 0, chipW, ih, 8.5f);
			ui.fill(0, 0, chipW, ih, 8.5f, ctx.smoke());
			// Centres the label, leaving 9 units of padding on each side.
			label(m, (chipW - labelWidth(m, nameSize)) / 2, ih / 2, nameSize, 0xFFFFFFFF);
			idx++;
		}
		ui.resetTransform();
		ui.alpha(1f);
	}
}
