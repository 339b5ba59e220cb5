package nz.telnevio.client.modules.combat;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.compat.Players;
import nz.telnevio.client.modules.movement.NoFall;
import nz.telnevio.client.util.Keys;
import nz.telnevio.event.TickEvent;
import nz.telnevio.module.Category;
import nz.telnevio.setting.BoolSetting;
import nz.telnevio.setting.ModeSetting;
import nz.telnevio.setting.NumberSetting;

public final class Criticals extends nz.telnevio.module.Module {
   private final ModeSetting mode;
   private final ModeSetting targets;
   private final NumberSetting minCharge;
   private final BoolSetting onlyAura;
   private final NumberSetting offset;
   private final BoolSetting resetSprint;
   private final NumberSetting interval;
   private final NumberSetting hopHeight;
   private final NumberSetting timeout;
   private final BoolSetting holdIfMoving;
   private final BoolSetting particles;
   private static boolean auraAttack;
   private static Vec3 attackOrigin;
   private static boolean attackCrit;
   private Entity pending;
   private LocalPlayer attacker;
   private int deadline;
   private boolean replaying;
   private boolean restoreSprint;
   private final BoolSetting legit = this.add(new BoolSetting("Legit", false)
      .describe(
         "Only uses real jumps from your jump key and times the hit for the fall. Sprint is released normally instead of with extra sprint packets."
      )
   );
   private boolean applied;
   private long lastPacketCrit;

   public Criticals() {
      super(
         "Criticals",
         Category.COMBAT,
         "Makes charged attacks critical hits. Packet is instant. Mini jump and Jump perform a real hop and time the hit on the way down."
      );
      this.mode = this.add(
         new ModeSetting("Mode", List.of("Packet", "Mini jump", "Jump"), "Packet")
            .describe(
               "Packet sends a small hop in two movement packets with no visible jump. Mini jump does a short real hop. Jump does a full jump."
            )
      );
      this.targets = this.add(
         new ModeSetting("Targets", List.of("Living", "Players", "Hostile"), "Living")
            .describe("Which hits get criticals. Players or Hostile avoids wasting crits on animals.")
      );
      this.minCharge = this.add(
         new NumberSetting("Min charge", 90.0, 0.0, 100.0, 5.0, "%")
            .describe("Minimum attack charge for a crit. Vanilla requires over 90%.")
      );
      this.onlyAura = this.add(
         new BoolSetting("Only Kill Aura", false)
            .describe("Only applies to Kill Aura and TP Aura attacks, not your own clicks.")
      );
      this.group();
      this.offset = this.add(
         new NumberSetting("Hop offset", 0.0625, 0.01, 0.2, 0.0025, " b")
            .describe(
               "Height of the reported hop. Any value above zero works; smaller values keep the server position closer to yours."
            )
            .visibleWhen(() -> this.mode.is("Packet"))
      );
      this.interval = this.add(
         new NumberSetting("Min interval", 0.0, 0.0, 1000.0, 25.0, " ms")
            .describe("Minimum time between packet crits. Raise this if the server corrects your position.")
            .visibleWhen(() -> this.mode.is("Packet"))
      );
      this.hopHeight = this.add(
         new NumberSetting("Hop height", 0.2, 0.08, 0.42, 0.01, " b/t")
            .describe(
               "Upward speed of the mini jump. 0.42 is a full jump; lower values land the crit sooner."
            )
            .visibleWhen(() -> this.mode.is("Mini jump"))
      );
      this.timeout = this.add(
         new NumberSetting("Hold time", 14.0, 4.0, 30.0, 1.0, " ticks")
            .describe("How long an attack can wait for the falling tick before it is cancelled.")
            .visibleWhen(() -> !this.mode.is("Packet"))
      );
      this.holdIfMoving = this.add(
         new BoolSetting("Hop while moving", true)
            .describe(
               "Allows hopping while walking. Off keeps your speed when chasing and only hops while standing still."
            )
            .visibleWhen(() -> !this.mode.is("Packet"))
      );
      this.group();
      this.resetSprint = this.add(
         new BoolSetting("Sprint reset", true)
            .describe(
               "Sprinting prevents crits, so this briefly stops sprinting for the hit and then resumes."
            )
      );
      this.particles = this.add(
         new BoolSetting("Crit particles", false)
            .describe("Shows crit particles locally right away instead of waiting for the server.")
      );
      this.timeout.visibleWhen(() -> this.legit.get() || !this.mode.is("Packet"));
      this.holdIfMoving.visibleWhen(() -> this.legit.get() || !this.mode.is("Packet"));
      this.hideWhenLegit(this.legit, this.mode, this.offset, this.interval, this.hopHeight, this.resetSprint);
      this.on(TickEvent.class, event -> this.tick());
   }

   public static Criticals instance() {
      return TempleNzClient.modules() == null ? null : TempleNzClient.modules().get(Criticals.class);
   }

   public static void auraAttacking(boolean attacking) {
      auraAttack = attacking;
   }

   public static void attackFrom(Vec3 origin, boolean crit) {
      attackOrigin = origin;
      attackCrit = crit;
   }

   public static boolean packetCrits() {
      Criticals module = instance();
      return module != null && module.isEnabled() && module.mode.is("Packet") && !module.legit.get();
   }

   public static boolean eligible(LocalPlayer player) {
      return !player.isInWater()
         && !player.isInLava()
         && !player.onClimbable()
         && !player.isPassenger()
         && !player.isFallFlying()
         && !player.getAbilities().flying
         && !player.hasEffect(MobEffects.BLINDNESS);
   }

   public static boolean ready(LocalPlayer player) {
      return eligible(player)
         && !player.onGround()
         && player.fallDistance > 0.0
         && player.getDeltaMovement().y < 0.0
         && player.getAttackStrengthScale(0.0F) > 0.9F;
   }

   public boolean beforeAttack(LocalPlayer player, Entity target) {
      this.applied = false;
      if (!this.isEnabled() || this.replaying || !this.applies(player, target)) {
         return false;
      } else if (attackOrigin != null) {
         if (attackCrit && packetCrits()) {
            this.packetCrit(player, attackOrigin);
         }

         return false;
      } else if (ready(player) && !player.isSprinting()) {
         this.pending = null;
         return false;
      } else if (this.mode.is("Packet") && !this.legit.get()) {
         this.packetCrit(player, player.position());
         return false;
      } else {
         return this.defer(player, target);
      }
   }

   public void afterAttack(LocalPlayer player, Entity target) {
      if (this.restoreSprint) {
         this.restoreSprint = false;
         if (player.isSprinting()) {
            player.connection
               .send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.START_SPRINTING));
         }
      }

      if (this.applied && this.particles.get()) {
         player.crit(target);
      }

      this.applied = false;
   }

   public static boolean suppressSprint() {
      Criticals module = instance();
      return module != null && module.isEnabled() && module.pending != null;
   }

   private boolean applies(LocalPlayer player, Entity target) {
      if (!(target instanceof LivingEntity living) || !living.isAlive() || !eligible(player)) {
         return false;
      } else if (this.onlyAura.get() && !auraAttack) {
         return false;
      } else if (this.targets.is("Players") && !(target instanceof Player)
         || this.targets.is("Hostile") && !(target instanceof Enemy)) {
         return false;
      } else {
         return player.getAttackStrengthScale(0.5F) * 100.0F >= this.minCharge.get();
      }
   }

   // Reports a small hop and the drop back so the server sees the hit while falling.
   private void packetCrit(LocalPlayer player, Vec3 origin) {
      long now = System.currentTimeMillis();
      if (now - this.lastPacketCrit < this.interval.get()) {
         return;
      }
      this.lastPacketCrit = now;
      this.stopSprint(player);
      double x = origin.x;
      double y = origin.y;
      double z = origin.z;
      boolean horizontal = player.horizontalCollision;
      NoFall.untouched(() -> {
         player.connection.send(new ServerboundMovePlayerPacket.Pos(x, y + this.offset.get(), z, false, horizontal));
         player.connection.send(new ServerboundMovePlayerPacket.Pos(x, y, z, false, horizontal));
      });
      this.applied = true;
   }

   private void stopSprint(LocalPlayer player) {
      if (this.legit.get()) {
         player.setSprinting(false);
      } else if (this.resetSprint.get() && player.isSprinting()) {
         player.connection
            .send(new ServerboundPlayerCommandPacket(player, ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
         this.restoreSprint = true;
      }
   }

   private boolean defer(LocalPlayer player, Entity target) {
      if (!this.holdIfMoving.get() && player.onGround() && player.getDeltaMovement().horizontalDistanceSqr() > 0.004) {
         return false;
      } else {
         if (this.pending != target || this.attacker != player) {
            this.pending = target;
            this.attacker = player;
            this.deadline = player.tickCount + this.timeout.getInt();
         }

         this.hop(player);
         return true;
      }
   }

   private void hop(LocalPlayer player) {
      player.setSprinting(false);
      if (player.onGround()) {
         if (this.legit.get()) {
            Keys.press(Minecraft.getInstance().options.keyJump, 1);
         } else if (this.mode.is("Jump")) {
            player.jumpFromGround();
         } else {
            Vec3 delta = player.getDeltaMovement();
            player.setDeltaMovement(delta.x, this.hopHeight.get(), delta.z);
         }
      }
   }

   private static boolean valid(LocalPlayer player, Entity target) {
      return target.isAlive()
         && target.level() == player.level()
         && player.hasLineOfSight(target)
         && target.getBoundingBox().distanceToSqr(player.getEyePosition()) <= 36.0;
   }

   private void tick() {
      if (this.pending != null) {
         Minecraft client = Minecraft.getInstance();
         if (client.player == this.attacker
            && client.gameMode != null
            && client.gui.screen() == null
            && this.attacker.isAlive()
            && this.attacker.tickCount <= this.deadline
            && eligible(this.attacker)
            && valid(this.attacker, this.pending)) {
            this.attacker.setSprinting(false);
            if (ready(this.attacker)) {
               Entity target = this.pending;
               this.pending = null;
               this.replaying = true;

               try {
                  client.gameMode.attack(this.attacker, target);
                  Players.swing(this.attacker, InteractionHand.MAIN_HAND);
                  if (this.particles.get()) {
                     this.attacker.crit(target);
                  }
               } finally {
                  this.replaying = false;
               }
            }
         } else {
            this.pending = null;
         }
      }
   }

   @Override
   protected void onDisable() {
      this.pending = null;
      this.attacker = null;
      this.replaying = false;
      this.restoreSprint = false;
      this.applied = false;
   }
}
