// Stand-in for the host (Minecraft): not the real class; only the members this project calls, written from its callers.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.world.phys.Vec3;

/**
 * You. Each tick it falls (unless flying), moves by its delta movement and tells the server
 * where it stands and faces through its connection.
 */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    public float xBob;
    public float yBob;
    public float xBobO;
    public float yBobO;
    private Vec3 sentPosition;
    private float sentYRot = Float.NaN;
    private float sentXRot = Float.NaN;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, profile);
        this.connection = connection;
    }

    @Override
    public void tick() {
        if (!getAbilities().flying && !onGround() && !noPhysics) {
            Vec3 v = getDeltaMovement();
            setDeltaMovement(v.x, (v.y - 0.08) * 0.98, v.z);
        }
        super.tick();
        sendPosition();
    }

    /** Whether the sneak key holds the player crouched; the stand-in keeps that on the entity. */
    @Override
    public boolean isShiftKeyDown() {
        return super.isShiftKeyDown();
    }

    /** Sends the position when it changed, then the rotation when it changed. */
    public void sendPosition() {
        if (!position().equals(sentPosition)) {
            connection.send(new ServerboundMovePlayerPacket.Pos(getX(), getY(), getZ(), onGround(), horizontalCollision));
            sentPosition = position();
        }
        if (getYRot() != sentYRot || getXRot() != sentXRot) {
            connection.send(new ServerboundMovePlayerPacket.Rot(getYRot(), getXRot(), onGround(), horizontalCollision));
            sentYRot = getYRot();
            sentXRot = getXRot();
        }
    }
}
