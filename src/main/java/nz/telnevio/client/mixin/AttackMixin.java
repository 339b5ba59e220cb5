package nz.telnevio.client.mixin;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import nz.telnevio.client.TempleNzClient;
import nz.telnevio.client.modules.combat.Criticals;
import nz.telnevio.client.modules.combat.Reach;
import nz.telnevio.client.modules.combat.ShieldBreaker;
import nz.telnevio.client.modules.player.FakePlayer;
import nz.telnevio.client.util.CombatTracker;
import nz.telnevio.client.util.Hotbar;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class AttackMixin {
    @Unique
    private Hotbar.Swap temple$shieldSwap;

    // A hit on the fake player is booked here and never sent, since the server does not know it.
    // Criticals may hold any other hit for the fall; a hit that goes ahead may be paperclipped by Reach,
    // is made with Shield Breaker's axe when the target blocks, and is recorded.
    @Inject(method = "attack", at = @At("HEAD"), cancellable = true)
    private void temple$beforeAttack(Player player, Entity target, CallbackInfo ci) {
        if (!(player instanceof LocalPlayer local)) return;
        if (FakePlayer.is(target)) {
            FakePlayer fake = FakePlayer.active();
            if (fake != null) fake.hit(local);
            local.resetAttackStrengthTicker();
            CombatTracker.attacked(target);
            ci.cancel();
            return;
        }
        Criticals criticals = Criticals.instance();
        if (criticals != null && criticals.beforeAttack(local, target)) {
            ci.cancel();
            return;
        }
        Reach reach = Reach.instance();
        if (reach != null) reach.beforeAttack(local, target);
        ShieldBreaker breaker = TempleNzClient.module(ShieldBreaker.class);
        temple$shieldSwap = breaker == null ? null : breaker.select(local, target, false);
        CombatTracker.attacked(target);
    }

    // Reach sends the way back, Criticals resumes the sprint, Shield Breaker's swap is reverted.
    @Inject(method = "attack", at = @At("RETURN"))
    private void temple$afterAttack(Player player, Entity target, CallbackInfo ci) {
        if (!(player instanceof LocalPlayer local)) return;
        Reach reach = Reach.instance();
        if (reach != null) reach.afterAttack(local);
        Criticals criticals = Criticals.instance();
        if (criticals != null) criticals.afterAttack(local, target);
        Hotbar.restore(temple$shieldSwap);
        temple$shieldSwap = null;
    }
}
