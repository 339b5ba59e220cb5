package nz.telnevio.client.util;

import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.compat.Players;

/**
 * Aim primitives for legit automation: turn the visible view toward a target and act through the
 * real game handlers instead of warping to targets. Each helper returns a {@link Step} so a task can
 * advance a little per tick toward its goal.
 *
 * <p>Rotation goes through {@link AimSmoother}, and look points are picked by ray-cast visibility.
 */
public final class LegitAim {
	private LegitAim() {
	}

	/** Where a step stands: {@code DONE} = goal reached, {@code WORKING} = keep stepping, {@code CANNOT} = give up. */
	public enum Step {
		DONE, WORKING, CANNOT
	}

	/** Interpolation speed for goal-directed aiming. */
	public static final float SPEED = 32f;

	private static final double[][] FACE_POINTS = {
		{0, 0}, {0.3, 0.3}, {-0.3, 0.3}, {0.3, -0.3}, {-0.3, -0.3}
	};

	/**
	 * The visible point on one face of {@code pos} the player can see and hit in reach, or {@code null}.
	 * Tries the middle first, then four off-centre spots, each behind a real ray cast.
	 */
	public static Vec3 visiblePoint(LocalPlayer player, BlockPos pos, Direction face, double reach) {
		Minecraft mc = Minecraft.getInstance();
		Vec3 eye = player.getEyePosition();
		Vec3 origin = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
		Direction.Axis[] axes = switch (face.getAxis()) {
			case X -> new Direction.Axis[]{Direction.Axis.Y, Direction.Axis.Z};
			case Y -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Z};
			case Z -> new Direction.Axis[]{Direction.Axis.X, Direction.Axis.Y};
		};
		for (double[] spot : FACE_POINTS) {
			Vec3 point = origin.add(along(axes[0], spot[0])).add(along(axes[1], spot[1]));
			if (eye.distanceTo(point) > reach - 0.05) continue;
			Vec3 dir = point.subtract(eye).normalize();
			BlockHitResult hit = mc.level.clip(new ClipContext(eye, point.add(dir.scale(0.05)),
				ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
			if (hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos) && hit.getDirection() == face) {
				return point;
			}
		}
		return null;
	}

	/** The nearest visible point on any face of {@code pos}, or {@code null} if the block is fully hidden. */
	public static Vec3 visiblePoint(LocalPlayer player, BlockPos pos, double reach) {
		Vec3 best = null;
		double bestDist = Double.MAX_VALUE;
		for (Direction face : Direction.values()) {
			Vec3 point = visiblePoint(player, pos, face, reach);
			if (point != null && point.distanceToSqr(player.getEyePosition()) < bestDist) {
				best = point;
				bestDist = point.distanceToSqr(player.getEyePosition());
			}
		}
		return best;
	}

	// --- targets under the crosshair (never invent a hit) ---

	/** The block the crosshair is on (matching {@code pos} and, if given, {@code face}), else {@code null}. */
	public static BlockHitResult blockUnderCrosshair(BlockPos pos, Direction face) {
		HitResult hit = Minecraft.getInstance().hitResult;
		if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) return null;
		if (!block.getBlockPos().equals(pos)) return null;
		if (face != null && block.getDirection() != face) return null;
		return block;
	}

	/** Whether the crosshair is on {@code entity} (the exact ray cast, not a bounds guess). */
	public static boolean onEntity(Entity entity) {
		return Minecraft.getInstance().hitResult instanceof EntityHitResult hit && hit.getEntity() == entity;
	}

	// --- hotbar ---

	/**
	 * Put {@code slot} in hand. Returns true when the selection changed, so a using task holds off
	 * for this tick.
	 */
	public static boolean select(LocalPlayer player, int slot) {
		if (slot >= 0 && player.getInventory().getSelectedSlot() != slot) {
			player.getInventory().setSelectedSlot(slot);
			return true;
		}
		return false;
	}

	// --- goal-directed steps ---

	/**
	 * Drift the view toward {@code point}; true once it is within {@code tolerance} of it. Does
	 * nothing else, so the action waits on a visible target.
	 */
	public static boolean look(LocalPlayer player, Vec3 point, float speed, float tolerance) {
		AimSmoother.look(player, point, speed, 0.4f);
		return AimSmoother.offBy(player, point) <= tolerance;
	}

	/**
	 * One mining step on {@code pos}: equip the best tool, aim the visible face, and hold the break
	 * on the block the crosshair is actually on. {@code DONE} once the block is gone.
	 */
	public static Step mine(LocalPlayer player, BlockPos pos, float speed) {
		Minecraft mc = Minecraft.getInstance();
		BlockState state = mc.level.getBlockState(pos);
		if (state.isAir() || (!state.getFluidState().isEmpty() && state.getCollisionShape(mc.level, pos).isEmpty())) {
			return Step.DONE;
		}
		if (state.getDestroySpeed(mc.level, pos) < 0) return Step.CANNOT;
		Vec3 point = visiblePoint(player, pos, player.blockInteractionRange());
		if (point == null) return Step.CANNOT;
		int tool = bestTool(player, state);
		if (tool >= 0 && select(player, tool)) return Step.WORKING;
		AimSmoother.look(player, point, speed, 0.4f);
		BlockHitResult onBlock = blockUnderCrosshair(pos, null);
		if (onBlock != null) {
			Mining.dig(mc, pos, onBlock.getDirection());
			Players.swing(player, InteractionHand.MAIN_HAND);
		}
		return Step.WORKING;
	}

	/** The hotbar slot for breaking {@code state} fastest, or -1. */
	public static int bestTool(LocalPlayer player, BlockState state) {
		return Hotbar.findBest(player, stack -> stack.getDestroySpeed(state), 1.0, 0.01);
	}

	/** One place step: select a {@code buildable}, aim a real neighbour face, press use on what we look at. */
	public static Step place(LocalPlayer player, BlockPos pos, Predicate<ItemStack> buildable, float speed) {
		Minecraft mc = Minecraft.getInstance();
		if (!Place.replaceable(mc.level, pos)) return Step.DONE;
		double reach = player.blockInteractionRange();
		for (Direction side : Direction.values()) {
			BlockPos against = pos.relative(side);
			Direction face = side.getOpposite();
			if (!Place.solid(mc.level, against)) continue;
			Vec3 point = visiblePoint(player, against, face, reach);
			if (point == null) continue;
			int slot = Hotbar.find(player, buildable);
			if (slot < 0) return Step.CANNOT;
			if (select(player, slot)) return Step.WORKING;
			AimSmoother.look(player, point, speed, 0.4f);
			BlockHitResult onBlock = blockUnderCrosshair(against, face);
			if (onBlock != null && mc.gameMode.useItemOn(player, InteractionHand.MAIN_HAND, onBlock).consumesAction()) {
				Players.swing(player, InteractionHand.MAIN_HAND);
				return Step.DONE;
			}
			return Step.WORKING;
		}
		return Step.CANNOT;
	}

	/**
	 * One use-it step: select, aim, press use once the view is on {@code point} (pass null to use
	 * facing already), holding the slot switch one tick first.
	 */
	public static Step useToward(LocalPlayer player, int slot, Vec3 point, float speed, float tolerance) {
		Minecraft mc = Minecraft.getInstance();
		if (slot < 0) return Step.CANNOT;
		if (select(player, slot)) return Step.WORKING;
		if (point != null && !look(player, point, speed, tolerance)) return Step.WORKING;
		if (mc.gameMode.useItem(player, InteractionHand.MAIN_HAND).consumesAction()) {
			Players.swing(player, InteractionHand.MAIN_HAND);
			return Step.DONE;
		}
		return Step.CANNOT;
	}

	/**
	 * One attack step: aim the entity's nearest point, and swing only once the crosshair is on it
	 * with the attack charged to at least {@code charge}. {@code DONE} after the hit lands.
	 */
	public static Step hit(LocalPlayer player, Entity entity, float speed, float charge) {
		Minecraft mc = Minecraft.getInstance();
		if (entity == null || !entity.isAlive()) return Step.CANNOT;
		double reach = player.entityInteractionRange() + 1.5;
		if (entity.getBoundingBox().distanceToSqr(player.getEyePosition()) > reach * reach
			|| !player.hasLineOfSight(entity)) {
			return Step.CANNOT;
		}
		if (entity instanceof LivingEntity living) {
			AimSmoother.aim(player, living, target -> nearestPoint(player, target), speed, 0.45f);
		} else {
			AimSmoother.look(player, entity.getBoundingBox().getCenter(), speed, 0.45f);
		}
		if (!onEntity(entity) || player.getAttackStrengthScale(0.5f) < charge) return Step.WORKING;
		mc.gameMode.attack(player, entity);
		Players.swing(player, InteractionHand.MAIN_HAND);
		return Step.DONE;
	}

	/** The closest point inside {@code entity}'s hitbox to the player's eyes. */
	public static Vec3 nearestPoint(LocalPlayer player, Entity entity) {
		Vec3 eye = player.getEyePosition();
		AABB box = entity.getBoundingBox().deflate(0.1);
		return new Vec3(
			Mth.clamp(eye.x, box.minX, box.maxX),
			Mth.clamp(eye.y, box.minY, box.maxY),
			Mth.clamp(eye.z, box.minZ, box.maxZ)
		);
	}

	/**
	 * One pillaring step: look down at the block under the player, jump once the pitch is steep
	 * enough, and place into the gap below while airborne. {@code CANNOT} with no buildable blocks,
	 * {@code DONE} once a block was placed.
	 */
	public static Step pillar(LocalPlayer player, float speed) {
		Minecraft mc = Minecraft.getInstance();
		Predicate<ItemStack> buildable = Place::buildable;
		if (Hotbar.find(player, buildable) < 0) return Step.CANNOT;
		BlockPos foot = BlockPos.containing(player.getX(), player.getY() + 0.1, player.getZ()).below();
		AimSmoother.look(player, Vec3.atCenterOf(foot).add(0, 0.5, 0), speed, 0.4f);
		if (player.onGround()) {
			// on the ground: jump once the view points far enough down
			if (player.getXRot() > 70) Keys.press(mc.options.keyJump, 1);
			return Step.WORKING;
		}
		// airborne: place into the gap once the player has risen a full block above it
		BlockPos gap = BlockPos.containing(player.getX(), player.getY() - 0.5, player.getZ());
		if (player.getY() - gap.getY() >= 1.0 && Place.replaceable(mc.level, gap)) {
			return place(player, gap, buildable, speed * 2f) == Step.DONE ? Step.DONE : Step.WORKING;
		}
		return Step.WORKING;
	}

	/**
	 * One horizontal walking step toward {@code to}: steer the player's movement toward it,
	 * sprinting when {@code sprint}, and jump when blocked on the ground.
	 */
	public static void walk(LocalPlayer player, Vec3 to, boolean sprint) {
		Vec3 flat = to.subtract(player.position()).multiply(1, 0, 1);
		if (flat.lengthSqr() < 0.04) {
			Steering.stop();
			return;
		}
		Steering.steer(player, flat.normalize(), sprint);
		if (player.onGround() && player.horizontalCollision) Steering.requestJump();
	}

	private static Vec3 along(Direction.Axis axis, double amount) {
		return switch (axis) {
			case X -> new Vec3(amount, 0, 0);
			case Y -> new Vec3(0, amount, 0);
			case Z -> new Vec3(0, 0, amount);
		};
	}
}
