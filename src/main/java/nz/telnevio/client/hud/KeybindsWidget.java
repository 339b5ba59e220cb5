/*
 * Draws a HUD panel of every module that has a keybind, each row showing a state dot, the name and
 * a tag with the key's name. draw takes the scale from the context, renders at the current
 * left-column Y, then moves that shared Y past the panel plus a 6k gap. The bound list is rebuilt
 * at most every 250 ms, sorted by display name and capped at 14 rows. ctx.place gives the final
 * position under the "keybinds" id.
 */
package nz.telnevio.client.hud;

import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import nz.telnevio.client.input.KeyNames;
import nz.telnevio.client.modules.client.HudModule;
import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Theme;
import nz.telnevio.client.render.Ui;
import nz.telnevio.module.Module;
import nz.telnevio.module.ModuleManager;

/** Compact list of every bound module — accent-coloured when enabled, a dim label when idle. */
final class KeybindsWidget implements HudWidget
{
	private static final float EDGE = 10;

	private final HudContext ctx;
	private final Ui ui;
	private final HudModule settings;
	private final ModuleManager modules;

	KeybindsWidget(HudContext ctx)
	{
		this.ctx = ctx;
		this.ui = ctx.ui;
		this.settings = ctx.settings;
		this.modules = ctx.modules;
	}

	public String id()
	{
		return "keybinds";
	}

	public String title()
	{
		return "Keybinds";
	}

	public boolean wanted(HudContext c)
	{
		return settings.keybinds.get();
	}

	private float k = 1f;

	public void draw(HudContext c)
	{
		k = c.k();
		c.leftY(keybinds(c.g(), c.dark(), c.leftY(), c.gw(), c.gh()) + 6f * k);
	}

	private List<Module> boundModules = List.of();
	private long boundAt;

	private float keybinds(GuiGraphicsExtractor g, boolean dark, float top, int w, int h)
	{
		// the bound list walks every module: refresh a few times a second, not every frame
		long now = System.nanoTime();
		// 250_000_000 ns is a quarter second; between rebuilds every frame reuses the cached list.
		if (now - boundAt > 250_000_000L)
		{
			boundAt = now;
			boundModules = modules.all().stream()
					.filter(m -> m.keybind().isBound())
					.sorted(Comparator.comparing(Module::displayName))
					.limit(14).toList();
		}
		List<Module> bound = boundModules;
		// Returning top - 6k cancels the gap draw adds, so an empty, hidden panel leaves the
		// column unchanged. While the HUD is being edited it still draws so it can be placed.
		if (bound.isEmpty() && !HudOverlay.editing())
			return top - 6 * k;

		float text = 9.5f * k, small = 8.5f * k, row = 15 * k, header = 20 * k;
		float width = 120 * k;
		// The width starts at 120k and grows to the widest name plus key label, with 44k for the
		// dot, gaps and tag padding.
		for (Module m : bound)
			width = Math.max(width, ui.textWidth(m.displayName(), Fonts.MEDIUM, text)
					+ ui.textWidth(KeyNames.name(m.keybind().get()), Fonts.SEMIBOLD, small) + 44 * k);
		// At least one row is reserved so the "No modules bound" line fits; with k = 1 and three
		// modules this is 20 + 45 + 6 = 71.
		float height = header + Math.max(1, bound.size()) * row + 6 * k;

		float[] xy = ctx.place("keybinds", 7 * k, top, width, height, w, h);
		float x = xy[0], y = xy[1];
		if (dark)
		{
			ctx.panel(x, y, width, height, 7 * k, k);
			ctx.gradientLine(k, g, x + 4 * k, y, width - 8 * k, 1.2f * k, 0.30);
		}
		else
			ctx.glassPanel(x, y, width, height, 11 * k);

		long on = bound.stream().filter(Module::isEnabled).count();
		// The theme colour is forced to full alpha.
		int accent = 0xFF000000 | Theme.rgb(Theme.color(0.0));
		Icons.draw(g, Icons.Icon.KEYBOARD, x + 13 * k, y + header / 2 + 0.5f * k, 9.5f * k, accent);
		ui.textMiddle("Keybinds", x + 22 * k, y + header / 2 + 0.5f * k, 9.5f * k, 0xFFFFFFFF, Fonts.SEMIBOLD);
		String count = on + " on";
		ui.textMiddle(count, x + width - 9 * k - ui.textWidth(count, Fonts.MEDIUM, small), y + header / 2 + 0.5f * k, small, 0xB3FFFFFF, Fonts.MEDIUM);
		ui.fill(x + 9 * k, y + header, width - 18 * k, Math.max(0.6f, 0.6f * k), 0, 0x24FFFFFF);

		float ry = y + header + 3 * k;
		if (bound.isEmpty())
			ui.textMiddle("No modules bound", x + 9 * k, ry + row / 2, text, 0xB3FFFFFF, Fonts.MEDIUM);
		for (Module m : bound)
		{
			boolean active = m.isEnabled();
			float cy = ry + row / 2;
			// module state dot
			float ds = 5 * k;
			ui.fill(x + 10 * k, cy - ds / 2, ds, ds, ds / 2, active ? accent : 0x40FFFFFF);
			// module name
			ui.textMiddle(m.displayName(), x + 20 * k, cy, text, active ? 0xFFFFFFFF : 0xB3FFFFFF, Fonts.MEDIUM);
			// key tag
			String key = KeyNames.name(m.keybind().get());
			// A tag is at least 14k wide, otherwise the key text plus 9k, and the text is centred
			// inside it.
			float tw = Math.max(14 * k, ui.textWidth(key, Fonts.SEMIBOLD, small) + 9 * k), th = 11 * k;
			float tx = x + width - 9 * k - tw;
			ui.fill(tx, cy - th / 2, tw, th, 3.5f * k, active ? 0x40000000 | Theme.rgb(accent) : 0x1FFFFFFF);
			ui.textMiddle(key, tx + (tw - ui.textWidth(key, Fonts.SEMIBOLD, small)) / 2, cy, small, 0xFFFFFFFF, Fonts.SEMIBOLD);
			ry += row;
		}
		// This bottom edge of the placed panel becomes the new left-column Y in draw.
		return y + height;
	}
}
