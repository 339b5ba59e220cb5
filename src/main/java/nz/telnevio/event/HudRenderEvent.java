package nz.telnevio.event;

/** Posted once per frame while the HUD is drawn; {@code frame} holds the host's drawing context. */
public record HudRenderEvent<G>(G frame, float partialTick) {}
