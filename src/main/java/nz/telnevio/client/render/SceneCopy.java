package nz.telnevio.client.render;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.GpuTexture;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

import nz.telnevio.client.compat.Gpu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The rendered scene as a sampleable texture.
 *
 * <p>Full-screen passes cannot sample the attachment they are writing, so they
 * ping-pong between the frame buffer and this texture, and the frame is copied
 * back only when the last pass left it in the copy.
 */
public final class SceneCopy {
    private static final Logger LOGGER = LoggerFactory.getLogger("Temple.nz/scene");
    private static GpuTexture texture;
    private static GpuTextureView view;
    /** Which way the ping-pong currently points. */
    private static boolean latestInCopy;

    private SceneCopy() {
    }

    /** Puts the frame back after the main world pass; called once at startup. */
    public static void register() {
        LevelRenderEvents.END_MAIN.register((LevelRenderContext context) ->
            Gpu.outsidePass(() -> resolve(Minecraft.getInstance().gameRenderer.mainRenderTarget())));
    }

    /**
     * A sampleable view of the current frame, copied now. Valid until the next
     * snapshot or the size changes.
     */
    public static GpuTextureView snapshot(RenderTarget frame) {
        resolve(frame);
        ensure(frame);
        RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(frame.getColorTexture(),
            texture, 0, 0, 0, 0, 0, frame.width, frame.height);
        return view;
    }

    /** The same view without copying anything. */
    public static GpuTextureView view(RenderTarget frame) {
        ensure(frame);
        return view;
    }

    /** Runs a full-screen pass, flipping which texture is the source and which the target. */
    public static void fullscreen(RenderTarget frame, Pass pass) {
        ensure(frame);
        if (latestInCopy) {
            pass.draw(view, frame.getColorTextureView());
            latestInCopy = false;
        } else {
            pass.draw(frame.getColorTextureView(), view);
            latestInCopy = true;
        }
    }

    /**
     * Puts the frame back on the frame buffer if the last full-screen pass left it
     * in the copy.
     */
    public static void resolve(RenderTarget frame) {
        if (!latestInCopy) {
            return;
        }
        latestInCopy = false;
        if (texture == null || texture.getWidth(0) != frame.width || texture.getHeight(0) != frame.height) {
            return;
        }
        try {
            RenderSystem.getDevice().createCommandEncoder().copyTextureToTexture(texture,
                frame.getColorTexture(), 0, 0, 0, 0, 0, frame.width, frame.height);
        } catch (RuntimeException e) {
            LOGGER.error("Could not put the frame back after a full-screen pass", e);
        }
    }

    private static void ensure(RenderTarget frame) {
        if (texture != null && texture.getWidth(0) == frame.width
            && texture.getHeight(0) == frame.height) {
            return;
        }
        if (view != null) {
            view.close();
        }
        if (texture != null) {
            texture.close();
        }
        latestInCopy = false;
        texture = Gpu.createTexture(() -> "Temple.nz scene copy", 15,
            Gpu.format(frame.getColorTexture()), frame.width, frame.height, 1, 1);
        view = RenderSystem.getDevice().createTextureView(texture);
    }

    /** Takes a snapshot of the main render target; returns null on success, else the error. */
    public static String selfTest() {
        try {
            snapshot(Minecraft.getInstance().gameRenderer.mainRenderTarget());
            return null;
        } catch (RuntimeException e) {
            return "scene copy: " + e;
        }
    }

    /** A full-screen pass reading {@code source} and drawing onto {@code target}. */
    @FunctionalInterface
    public interface Pass {
        void draw(GpuTextureView source, GpuTextureView target);
    }
}
