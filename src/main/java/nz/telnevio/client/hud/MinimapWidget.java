package nz.telnevio.client.hud;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.render.WorldMap;
import nz.telnevio.client.render.Ui;

/**
 * The navigation minimap — drawn by the {@link WorldMap} module and placed through
 * the HUD layout like any other widget.
 */
final class MinimapWidget implements HudWidget
{
	private static final float EDGE = 10f;

	private final HudContext ctx;
	private final Ui ui;

	MinimapWidget(HudContext ctx)
	{
		this.ctx = ctx;
		this.ui = ctx.ui;
	}

	@Override
	public String id()
	{
		return "minimap";
	}

	@Override
	public String title()
	{
		return "Minimap";
	}

	@Override
	public boolean wanted(HudContext c)
	{
		WorldMap w = TempleNzClient.module(WorldMap.class);
		return w != null && w.minimapOn();
	}

	private float k = 1f;

	@Override
	public void draw(HudContext c)
	{
		k = c.k();
		WorldMap w = TempleNzClient.module(WorldMap.class);
		int gw = c.gw();
		float size = w.minimapSize() * k;
		// Right column by default — dock it under the module list when that sits on the right half.
		float[] ml = ctx.layout.rect("modules");
		// The default x is flush right with an EDGE*k margin.
		float dx = gw - size - EDGE * k;
		// The rect is read as x, y, width, height. If its right edge passes mid-screen, dock 8k
		// below its bottom; otherwise sit EDGE*k from the top.
		float dy = (ml != null && ml[0] + ml[2] > gw / 2f) ? ml[1] + ml[3] + 8 * k : EDGE * k;
		// The reserved height is 18k taller than the square map.
		float[] at = ctx.place("minimap", dx, dy, size, size + 18 * k, gw, c.gh());
		w.drawMinimap(c.g(), ui, at[0], at[1], size, k, c.delta().getGameTimeDeltaPartialTick(true));
	}
}
