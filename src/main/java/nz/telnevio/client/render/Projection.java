package nz.telnevio.client.render;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Projects world points to screen pixels for 2D overlays. The camera matrices are captured after translucent terrain.
 */
public final class Projection {
    private final Matrix4f viewProjection = new Matrix4f();
    private final Vector4f scratch = new Vector4f();
    private Vec3 cameraPos = Vec3.ZERO;
    private boolean ready;

    public void register() {
        // Captured after translucent terrain, once the frame's camera state is filled in.
        LevelRenderEvents.AFTER_TRANSLUCENT_TERRAIN.register(context -> capture(context.levelState().cameraRenderState));
    }

    private void capture(CameraRenderState camera) {
        if (camera.projectionMatrix == null || camera.viewRotationMatrix == null || camera.pos == null) {
            ready = false;
            return;
        }
        // The level's matrices for the overlays and the tracers' start points. The frame's camera
        // state holds one projection, so it is the plain one too.
        LevelProjection.capture(camera.projectionMatrix, camera.projectionMatrix, camera.viewRotationMatrix);
        viewProjection.set(LevelProjection.projection(camera)).mul(camera.viewRotationMatrix);
        cameraPos = camera.pos;
        ready = true;
    }

    /** Refreshes the projection from the live camera when it is initialized; false without a level. */
    public boolean ready() {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            ready = false;
            return false;
        }
        Camera camera = client.gameRenderer.mainCamera();
        // An uninitialized camera leaves ready and the matrices from the last capture as they
        // were.
        if (camera.isInitialized()) {
            if (!LevelProjection.viewProjection(viewProjection))
                camera.getViewRotationProjectionMatrix(viewProjection);
            cameraPos = camera.position();
            ready = true;
        }
        return ready;
    }

    /** Screen position of a world point, or null behind the camera. */
    public float[] toScreen(double worldX, double worldY, double worldZ, int screenWidth, int screenHeight) {
        if (!ready) return null;
        // Subtracting the camera position in double before the float cast keeps precision at large
        // world coordinates.
        scratch.set((float) (worldX - cameraPos.x), (float) (worldY - cameraPos.y), (float) (worldZ - cameraPos.z), 1f);
        viewProjection.transform(scratch);
        // A w near zero or negative means the point is at or behind the camera plane.
        if (scratch.w <= 1.0e-4f) return null;
        float ndcX = scratch.x / scratch.w;
        float ndcY = scratch.y / scratch.w;
        // NDC y points up and screen y points down, hence the flip. For example, NDC (0, 0) maps
        // to the screen center.
        return new float[]{(ndcX * 0.5f + 0.5f) * screenWidth, (1f - (ndcY * 0.5f + 0.5f)) * screenHeight};
    }

    public Vec3 cameraPos() {
        return cameraPos;
    }

    /** Screen-space radius of a world-space ring of the given radius at the given point, or -1 behind the camera. */
    public float screenRadius(double worldX, double worldY, double worldZ, double radius, int screenWidth, int screenHeight) {
        float[] centre = toScreen(worldX, worldY, worldZ, screenWidth, screenHeight);
        if (centre == null) return -1f;
        // Horizontal direction perpendicular to the line of sight.
        double px = -(worldZ - cameraPos.z);
        double pz = worldX - cameraPos.x;
        double length = Math.sqrt(px * px + pz * pz);
        // When the point is straight above or below the camera, +x is used instead.
        if (length < 1.0e-6) {
            px = 1;
            pz = 0;
            length = 1;
        }
        float[] rim = toScreen(worldX + px / length * radius, worldY, worldZ + pz / length * radius, screenWidth, screenHeight);
        if (rim == null) return -1f;
        return (float) Math.hypot(rim[0] - centre[0], rim[1] - centre[1]);
    }
}
