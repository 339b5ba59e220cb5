/*
 * Lists the saved multiplayer servers, pings each one in the background and draws one row per
 * server with favicon, name, MOTD, player count and latency bars. load() rereads the list from
 * disk, cancels the pinger and frees icon textures, then queues one ping per server on a shared
 * four-thread pool. Each ping writes the ServerData state and motd that serverRow reads while
 * drawing. Edit, add, direct connect and delete open standard dialogs that write back into the
 * list, save it and return to the owner screen. tick() keeps the pinger advancing, and removed()
 * or close() releases the textures held in serverIcons.
 */
package nz.telnevio.client.gui.title;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.SharedConstants;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.DirectJoinServerScreen;
import net.minecraft.client.gui.screens.FaviconTexture;
import net.minecraft.client.gui.screens.ManageServerScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.ServerList;
import net.minecraft.client.multiplayer.ServerStatusPinger;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.EventLoopGroupHolder;
import net.minecraft.util.FormattedCharSequence;

import nz.telnevio.client.render.Fonts;
import nz.telnevio.client.render.Icons;
import nz.telnevio.client.render.Ui;

import org.joml.Matrix3x2fStack;

/**
 * The in-place multiplayer server browser: live-pinged MOTD rows with favicon
 * and latency bars, double-click to join. Implements {@link PanelContent}.
 */
public final class ServerListPanel implements PanelContent {
	/** Background pingers, capped at four daemon threads. */
	private static final ExecutorService PINGS = Executors.newFixedThreadPool(4, task -> {
		final Thread thread = new Thread(task, "Temple.nz server ping");
		// Daemon threads do not keep the JVM alive when the client exits with pings still pending.
		thread.setDaemon(true);
		return thread;
	});

	/** The canvas this panel draws with. */
	private final TitleCanvas c;
	/** The screen to return to from dialogs. */
	private final Screen owner;
	private final Minecraft minecraft = Minecraft.getInstance();

	/**
	 * Null until load() runs; rows() and indexOf treat null as an empty list.
	 */
	private ServerList servers;
	private final ServerStatusPinger pinger = new ServerStatusPinger();
	/**
	 * One favicon texture per server, created on first draw in serverRow and closed in close().
	 */
	private final Map<ServerData, FaviconTexture> serverIcons = new HashMap<>();
	/**
	 * The icon bytes last uploaded for each server, compared every frame to decide whether the
	 * texture needs a new upload.
	 */
	private final Map<ServerData, byte[]> serverIconBytes = new HashMap<>();

	/**
	 * The copy handed to the edit, add or direct-join dialog, which fill it in before their
	 * callback runs.
	 */
	private ServerData editing;

	public ServerListPanel(TitleCanvas c, Screen owner) {
		this.c = c;
		this.owner = owner;
	}

	/** Ticks the pinger. */
	public void tick() {
		this.pinger.tick();
	}

	/** Stops pinging and releases icon textures — call before discarding the panel. */
	public void removed() {
		this.pinger.removeAll();
		close();
	}

	/**
	 * The index of the last server with the given address, or -1.
	 */
	public int indexOf(String address) {
		int match = -1;
		// The loop keeps overwriting match, so the last duplicate wins: the same address at
		// indexes 1 and 3 gives 3.
		for (int i = 0; this.servers != null && i < this.servers.size(); i++) if (this.servers.get(i).ip.equals(address))
			match = i;
		return match;
	}

	// ---- PanelContent ----

	@Override
	public String title() {
		return "Multiplayer";
	}

	@Override
	public String subtitle() {
		final int n = rows();
		// Gives "0 servers", "1 server", "2 servers".
		return n + (n == 1 ? " server" : " servers");
	}

	@Override
	public int rows() {
		return this.servers == null ? 0 : this.servers.size();
	}

	@Override
	public String emptyText() {
		return "No servers yet. Add one to get started.";
	}

	@Override
	public String rowKey(int index) {
		// Keys follow list position, so deleting a row shifts the keys of every row after it.
		return "server:" + index;
	}

	@Override
	public String primaryLabel() {
		return "Join server";
	}

	@Override
	public String hint() {
		return "Double-click a server to join";
	}

	@Override
	public List<HeaderAction> headerActions() {
		return List.of(new HeaderAction("Refresh", Icons.Icon.REFRESH, this::load, false), new HeaderAction("Direct", Icons.Icon.LINK, this::directConnect, false), new HeaderAction("Add server", Icons.Icon.PLUS, this::addServer, true));
	}

	@Override
	public boolean refreshable() {
		return true;
	}

	@Override
	public void drawRow(Ui ui, GuiGraphicsExtractor graphics, int index, float x, float y, float w, float h, float alpha) {
		serverRow(ui, graphics, this.servers.get(index), x, y, w, h, alpha);
	}

	@Override
	public void activate(int index) {
		// An index outside the list, or a list that was never loaded, is ignored rather than
		// thrown on.
		if (this.servers == null || index < 0 || index >= this.servers.size()) return;
		final ServerData server = this.servers.get(index);
		ConnectScreen.startConnecting(this.owner, this.minecraft, ServerAddress.parseString(server.ip), server, false, null);
	}

	@Override
	public void edit(int index) {
		if (this.servers == null || index < 0 || index >= this.servers.size()) return;
		final ServerData server = this.servers.get(index);
		// The dialog edits a copy, so cancelling leaves the listed server unchanged.
		this.editing = new ServerData(server.name, server.ip, ServerData.Type.OTHER);
		this.editing.copyFrom(server);
		this.minecraft.gui.setScreen(new ManageServerScreen(this.owner, Component.translatable("manageServer.edit.title"), saved -> {
			if (saved) {
				// On save, the edited values go back into the listed object, the list is written
				// to disk and the server is pinged again, since its address may have changed.
				server.name = this.editing.name;
				server.ip = this.editing.ip;
				server.copyFrom(this.editing);
				this.servers.save();
				ping(server);
			}
			// Runs on both save and cancel, so the dialog always hands control back to the owner
			// screen.
			this.minecraft.gui.setScreen(this.owner);
		}, this.editing));
	}

	@Override
	public void delete(int index, Runnable then) {
		if (this.servers == null || index < 0 || index >= this.servers.size()) return;
		final ServerData server = this.servers.get(index);
		this.minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
			if (confirmed) {
				this.servers.remove(server);
				this.servers.save();
				// The caller's follow-up runs only after a confirmed removal has been saved.
				then.run();
			}
			this.minecraft.gui.setScreen(this.owner);
		}, Component.translatable("selectServer.deleteQuestion"), Component.translatable("selectServer.deleteWarning", server.name), Component.translatable("selectServer.deleteButton"), CommonComponents.GUI_CANCEL));
	}

	private void addServer() {
		this.editing = new ServerData("", "", ServerData.Type.OTHER);
		this.minecraft.gui.setScreen(new ManageServerScreen(this.owner, Component.translatable("manageServer.add.title"), saved -> {
			if (saved) {
				// If a hidden entry already has this address, it is revealed and takes the new
				// name and icon, so no duplicate is added.
				final ServerData hidden = this.servers.unhide(this.editing.ip);
				if (hidden != null) hidden.copyNameIconFrom(this.editing);
				else this.servers.add(this.editing, false);
				this.servers.save();
				// Pings whichever object actually sits in the list now.
				ping(hidden != null ? hidden : this.editing);
			}
			this.minecraft.gui.setScreen(this.owner);
		}, this.editing));
	}

	private void directConnect() {
		this.editing = new ServerData(I18n.get("selectServer.defaultName"), "", ServerData.Type.OTHER);
		this.minecraft.gui.setScreen(new DirectJoinServerScreen(this.owner, confirmed -> {
			if (confirmed) {
				// A saved server with the typed address is reused; otherwise the new entry is
				// added and saved before connecting.
				ServerData server = this.servers.get(this.editing.ip);
				if (server == null) {
					this.servers.add(this.editing, true);
					this.servers.save();
					server = this.editing;
				}
				// The connect screen replaces the current screen, so only the cancel path returns
				// to the owner.
				ConnectScreen.startConnecting(this.owner, this.minecraft, ServerAddress.parseString(server.ip), server, false, null);
			}
			else this.minecraft.gui.setScreen(this.owner);
		}, this.editing));
	}

	@Override
	public void load() {
		// Pending pings and icon textures belong to the old ServerData objects, so they are
		// dropped before the list is replaced.
		this.pinger.removeAll();
		close();
		this.servers = new ServerList(this.minecraft);
		this.servers.load();
		for (int i = 0; i < this.servers.size(); i++) ping(this.servers.get(i));
	}

	private void ping(ServerData server) {
		// With the state reset and motd empty, serverRow's pinging check shows the "Pinging…"
		// placeholder until an answer arrives.
		server.setState(ServerData.State.PINGING);
		server.motd = CommonComponents.EMPTY;
		server.status = CommonComponents.EMPTY;
		// The ping runs on the shared pool, so the calling thread does not wait for it.
		PINGS.submit(() -> {
			try {
				// The answer counts as SUCCESSFUL only when the reported protocol equals this
				// client's; any other protocol marks the server INCOMPATIBLE.
				this.pinger.pingServer(server, () -> {}, () -> server.setState(server.protocol == SharedConstants.getCurrentVersion().protocolVersion() ? ServerData.State.SUCCESSFUL : ServerData.State.INCOMPATIBLE), EventLoopGroupHolder.remote(this.minecraft.options.useNativeTransport()));
			} catch (UnknownHostException ignored) {
				// A name that cannot be resolved and any other failure both mark the server
				// unreachable, but with different red status text.
				server.setState(ServerData.State.UNREACHABLE);
				server.motd = Component.translatable("multiplayer.status.cannot_resolve").withColor(0xFFFF6B6B);
			} catch (Exception ignored) {
				server.setState(ServerData.State.UNREACHABLE);
				server.motd = Component.translatable("multiplayer.status.cannot_connect").withColor(0xFFFF6B6B);
			}
		});
	}

	@Override
	public void close() {
		// Textures are closed before the maps are cleared; clearing the byte map makes the next
		// draw upload the icons again.
		this.serverIcons.values().forEach(FaviconTexture::close);
		this.serverIcons.clear();
		this.serverIconBytes.clear();
	}

	/**
	 * Draws one server row: favicon, name, the MOTD wrapped over two lines, the
	 * player count and latency bars.
	 */
	private void serverRow(Ui ui, GuiGraphicsExtractor graphics, ServerData server, float x, float y, float w, float h, float alpha) {
		final float s = this.c.s();
		final Minecraft minecraft = Minecraft.getInstance();
		final Font font = minecraft.font;
		final float face = 34;
		final float faceX = x + 8, faceY = y + (h - face) / 2f;
		// The texture is keyed by the server's address.
		final FaviconTexture favicon = this.serverIcons.computeIfAbsent(server, current -> FaviconTexture.forServer(minecraft.getTextureManager(), current.ip));
		final byte[] bytes = server.getIconBytes();
		// Arrays.equals treats two nulls as equal, so a server without an icon is not cleared
		// again on every frame.
		if (!Arrays.equals(bytes, this.serverIconBytes.get(server))) {
			this.serverIconBytes.put(server, bytes);
			try {
				if (bytes == null) favicon.clear();
				else favicon.upload(NativeImage.read(bytes));
			} catch (Throwable ignored) {
				// A decode failure drops the icon bytes; the next frame sees null against the
				// stored bytes, clears the texture once and records null.
				server.setIconBytes(null);
				favicon.clear();
			}
		}
		// A null texture makes blitIcon draw the placeholder tile with the server icon.
		this.c.blitIcon(graphics, bytes != null ? favicon.textureLocation() : null, faceX, faceY, face, alpha, Icons.Icon.SERVER);
		final float textX = faceX + face + 10, right = x + w - 12;
		// 110 units are left free on the right for the player count.
		this.c.label(TitleCanvas.ellipsize(ui, server.name, Fonts.SEMIBOLD, 11, right - textX - 110), textX, y + 14, 11, 0xFFFFFFFF, Fonts.SEMIBOLD);
		final float rightEdge = right;
		Component line = server.motd == null ? CommonComponents.EMPTY : server.motd;
		// Still waiting on the first answer: nothing to show yet.
		final boolean pinging = (server.state() == ServerData.State.PINGING || server.state() == ServerData.State.INITIAL) && line.getString().isEmpty();
		if (pinging) line = Component.literal("Pinging…").withColor(0x99FFFFFF);
		// The MOTD is drawn at 0.85 scale, so the wrap width is divided by 0.85: a span of 300
		// units minus 70 gives 230 / 0.85 ≈ 270.
		final List<FormattedCharSequence> lines = font.split(line, (int) ((rightEdge - textX - 70) / 0.85f));
		final Matrix3x2fStack pose = graphics.pose();
		// At most two wrapped lines are drawn; the rest are cut off.
		for (int i = 0; i < Math.min(2, lines.size()); i++) {
			pose.pushMatrix();
			// The pose works in pixels, so design units are multiplied by s; the lines sit 9.5
			// units apart.
			pose.translate(textX * s, (y + 26 + i * 9.5f) * s);
			pose.scale(0.85f * s, 0.85f * s);
			graphics.text(font, lines.get(i), 0, 0, TitleCanvas.fade(0xD9FFFFFF, alpha), false);
			pose.popMatrix();
		}
		// Without player data the string is empty, which hides both the count and the users icon.
		final String players = server.players == null ? "" : server.players.online() + " / " + server.players.max();
		final float playersW = ui.textWidth(players, Fonts.MEDIUM, 9);
		if (!players.isEmpty()) {
			this.c.label(players, rightEdge - playersW, y + 15, 9, 0xB3FFFFFF, Fonts.MEDIUM);
			Icons.draw(graphics, Icons.Icon.USERS, (rightEdge - playersW - 9) * s, (y + 15) * s, 10 * s, TitleCanvas.fade(0x99FFFFFF, alpha));
		}
		int bars = 0;
		int color = 0xFF8E8E93;
		String label = "";
		switch (server.state()) {
			case SUCCESSFUL -> {
				// For example, 150 ms is not under 120 but is under 220, so it gets 3 bars, drawn
				// yellow.
				bars = server.ping < 60 ? 5 : server.ping < 120 ? 4 : server.ping < 220 ? 3 : server.ping < 400 ? 2 : 1;
				color = bars >= 4 ? 0xFF34C759 : bars == 3 ? 0xFFFFD60A : 0xFFFF9F0A;
				label = server.ping + " ms";
			}
			case INCOMPATIBLE -> {
				label = server.version.getString();
				color = 0xFFFF453A;
			}
			case UNREACHABLE -> {
				label = "Offline";
				color = 0xFFFF453A;
			}
			default -> {
				// While pinging, the lit bar count cycles 0 to 5, one step every sixth of a
				// second, and no label is shown.
				if (pinging) bars = (int) (this.c.time() * 6) % 6;
				else {
					label = "Offline";
					color = 0xFFFF453A;
				}
			}
		}
		final float barX = rightEdge - 22;
		for (int i = 0; i < 5; i++) {
			// Bar heights are 3, 5, 7, 9 and 11, with all bottoms on y + 40, spaced 4.5 apart.
			final float barHeight = 3 + i * 2;
			ui.fill(barX + i * 4.5f, y + 40 - barHeight, 3, barHeight, 1, i < bars ? color : 0x26FFFFFF);
		}
		if (!label.isEmpty()) {
			final float labelWidth = ui.textWidth(label, Fonts.MEDIUM, 8.5f);
			// The label is right-aligned, ending 6 units left of the first bar.
			this.c.label(label, barX - 6 - labelWidth, y + 36, 8.5f, 0x99FFFFFF, Fonts.MEDIUM);
		}
	}
}
