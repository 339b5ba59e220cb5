// Stand-in for the host (Fabric API): not the real class; only the members this project calls, written from its callers.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.CameraRenderState;

/** What a level render stage hands its listeners; the host builds one a frame. */
public final class LevelRenderContext {
    private final PoseStack poseStack;
    private final LevelState levelState;

    public LevelRenderContext(PoseStack poseStack, LevelState levelState) {
        this.poseStack = poseStack;
        this.levelState = levelState;
    }

    public PoseStack poseStack() { return poseStack; }

    public LevelState levelState() { return levelState; }

    /** The frame's extracted level state. */
    public static final class LevelState {
        public CameraRenderState cameraRenderState = new CameraRenderState();
    }
}
