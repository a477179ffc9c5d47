/*
 * Registers the mod's network payloads under protocol version "1", binding each payload type and
 * codec to a handler that runs on the game's main thread through enqueueWork. Client-to-server
 * handlers cast the sender to ServerPlayer and forward the payload's fields to game services for
 * casting, duels, climbing, raids, factions, combat and progression. A few handlers check state
 * first, such as the artifact distance check and the unbound-form check for levers.
 * Server-to-client handlers pass payloads to client classes that update HUDs, screens, cameras,
 * effects or shared static state.
 */
package com.qualador.eminence.network;

import com.qualador.eminence.block.ArtifactBlockEntity;
import com.qualador.eminence.character.shadow.reborn.RebornSkills;
import com.qualador.eminence.character.truth.TrueForms;
import com.qualador.eminence.client.ClientPayloads;
import com.qualador.eminence.client.ClientWire;
import com.qualador.eminence.combat.CombatService;
import com.qualador.eminence.item.SlimeGear;
import com.qualador.eminence.progression.Climbing;
import com.qualador.eminence.progression.Factions;
import com.qualador.eminence.progression.Madness;
import com.qualador.eminence.progression.Rebirth;
import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.raid.Raids;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The annotation lets the event bus find the static method below, so nothing has to register this
 * class by hand.
 */
@EventBusSubscriber(modid = "eminence")
public final class ModNetwork {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ModNetwork() {
    }

    /**
     * Each call names a direction, and a payload is accepted only in the direction it is
     * registered for here.
     */
    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides register this namespace with this version string, and peers that register a
        // different version are not compatible.
        PayloadRegistrar r = event.registrar("1");

        // Handlers are called off the main thread, so every one defers its work with enqueueWork
        // before touching game or client state; the ServerPlayer cast holds because playToServer
        // handlers only receive server-side players.
        r.playToServer(Payloads.Cast.TYPE, Payloads.Cast.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ShadowService.tryCast((ServerPlayer) ctx.player(), p.slot())));
        r.playToServer(Payloads.ArtifactAction.TYPE, Payloads.ArtifactAction.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = (ServerPlayer) ctx.player();
                    // Squared distance is compared with 64 squared, which is 4096, to avoid a
                    // square root; a player 70 blocks from the block centre gives 4900, so the
                    // request is dropped.
                    if (sp.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(p.pos())) > 64 * 64) return;
                    // If the block entity at that position is not an ArtifactBlockEntity, for
                    // example because the block was replaced, the request does nothing.
                    if (sp.level().getBlockEntity(p.pos()) instanceof ArtifactBlockEntity be)
                        be.act(sp, p.action(), p.arg());
                }));
        r.playToServer(Payloads.ToggleBreaking.TYPE, Payloads.ToggleBreaking.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = (ServerPlayer) ctx.player();
                    // The flag is changed first and then synced, so the client receives the new
                    // value; the true argument shows the message on the action bar instead of in
                    // chat.
                    ShadowData d = ShadowService.data(sp);
                    d.setBreaking(p.on());
                    ShadowService.sync(sp);
                    sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            p.on() ? "screen.eminence.breaking.on" : "screen.eminence.breaking.off"), true);
                }));
        r.playToServer(Payloads.ToggleRegen.TYPE, Payloads.ToggleRegen.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = (ServerPlayer) ctx.player();
                    // The food flag picks both the stored regen mode and the message key, so the
                    // text always matches what was stored.
                    ShadowService.data(sp).setRegenFood(p.food());
                    ShadowService.sync(sp);
                    sp.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                            p.food() ? "screen.eminence.regen.food_msg" : "screen.eminence.regen.health_msg"), true);
                }));
        // Target, rules and slots are passed to Duels unchanged.
        r.playToServer(Payloads.DuelChallenge.TYPE, Payloads.DuelChallenge.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.duel.Duels.challenge((ServerPlayer) ctx.player(),
                        p.target(), p.rules(), p.slots())));
        r.playToServer(Payloads.DuelAnswer.TYPE, Payloads.DuelAnswer.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.duel.Duels.answer((ServerPlayer) ctx.player(),
                        p.from(), p.accept(), p.slots())));
        r.playToServer(Payloads.DuelForfeit.TYPE, Payloads.DuelForfeit.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.duel.Duels.forfeit((ServerPlayer) ctx.player())));
        // The invite payload is passed whole to the client duel UI.
        r.playToClient(Payloads.DuelInvite.TYPE, Payloads.DuelInvite.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientDuel.invite(p)));
        r.playToClient(Payloads.OpenDuel.TYPE, Payloads.OpenDuel.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientDuel.openChallenge(p.target())));
        r.playToClient(Payloads.DuelHud.TYPE, Payloads.DuelHud.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientDuel.hud(p)));
        // Replaces the client's stored zones with the received list instead of merging them.
        r.playToClient(Payloads.TimeZones.TYPE, Payloads.TimeZones.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientState.timeZones = p.zones()));
        r.playToServer(Payloads.ClimbState.TYPE, Payloads.ClimbState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Climbing.set((ServerPlayer) ctx.player(), p.state())));
        r.playToServer(Payloads.RaidStart.TYPE, Payloads.RaidStart.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Raids.start((ServerPlayer) ctx.player(), p.boss(), p.party())));
        r.playToServer(Payloads.RestoreAbility.TYPE, Payloads.RestoreAbility.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Madness.restore((ServerPlayer) ctx.player(), p.ability())));
        // Lever writes are gated on progression.
        r.playToServer(Payloads.TrueShadowLever.TYPE, Payloads.TrueShadowLever.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> {
                    ServerPlayer sp = (ServerPlayer) ctx.player();
                    // levers can only be set once at least one unbound form is unlocked
                    if (ShadowService.data(sp).unlocked().stream().noneMatch(TrueForms::unbound)) return;
                    // This handler marks the data dirty, whereas the toggles above call sync
                    // directly.
                    ShadowService.data(sp).setLever(p.key(), p.value());
                    ShadowService.markDirty(sp);
                }));
        // Only the anchor coordinates and the length reach the client wire hook.
        r.playToClient(Payloads.WireAnchor.TYPE, Payloads.WireAnchor.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientWire.hook(p.x(), p.y(), p.z(), p.length())));
        r.playToServer(Payloads.ChooseFaction.TYPE, Payloads.ChooseFaction.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Factions.choose((ServerPlayer) ctx.player(), p.faction())));
        // The payload's contents are not used; receiving it only triggers the faction screen.
        r.playToClient(Payloads.OpenFaction.TYPE, Payloads.OpenFaction.CODEC,
                (p, ctx) -> ctx.enqueueWork(com.qualador.eminence.client.ClientHooks::openFaction));
        r.playToServer(Payloads.VoidStep.TYPE, Payloads.VoidStep.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> RebornSkills.voidStep((ServerPlayer) ctx.player())));
        r.playToServer(Payloads.RebirthRequest.TYPE, Payloads.RebirthRequest.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> Rebirth.request((ServerPlayer) ctx.player())));
        // The roll direction comes from the client payload as it is.
        r.playToServer(Payloads.Roll.TYPE, Payloads.Roll.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> CombatService.roll((ServerPlayer) ctx.player(), p.dir())));
        r.playToServer(Payloads.Release.TYPE, Payloads.Release.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ShadowService.release((ServerPlayer) ctx.player(), p.slot())));
        // The literal false is passed as the third argument to selectCharacter.
        r.playToServer(Payloads.SelectCharacter.TYPE, Payloads.SelectCharacter.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ShadowService.selectCharacter((ServerPlayer) ctx.player(), p.id(), false)));
        r.playToServer(Payloads.ToggleGear.TYPE, Payloads.ToggleGear.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> SlimeGear.toggle((ServerPlayer) ctx.player())));
        r.playToServer(Payloads.UnlockSkill.TYPE, Payloads.UnlockSkill.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ShadowService.unlockSkill((ServerPlayer) ctx.player(), p.node())));

        // server -> client
        r.playToClient(Payloads.SyncData.TYPE, Payloads.SyncData.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.sync(p)));
        r.playToClient(Payloads.Status.TYPE, Payloads.Status.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.status(p)));
        r.playToClient(Payloads.Cooldown.TYPE, Payloads.Cooldown.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.cooldown(p)));
        r.playToClient(Payloads.Notice.TYPE, Payloads.Notice.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.notice(p)));
        // The shared static map keys state by entity, so a later state for the same entity
        // overwrites the earlier one.
        r.playToClient(Payloads.BeastState.TYPE, Payloads.BeastState.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.render.BeastLayer.STATES
                        .put(p.entity(), p.state())));
        // The animation is looked up by entity and name on the client.
        r.playToClient(Payloads.PlayAnim.TYPE, Payloads.PlayAnim.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.PlayerAnims.play(p.entity(), p.anim())));
        r.playToClient(Payloads.Form.TYPE, Payloads.Form.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.form(p)));
        // The position is passed on so the artifact screen opens for that block.
        r.playToClient(Payloads.OpenArtifact.TYPE, Payloads.OpenArtifact.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientHooks.openArtifact(p.pos())));
        // Cinematic and trailer payloads each start their own client camera controller.
        r.playToClient(Payloads.Cinematic.TYPE, Payloads.Cinematic.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientCamera.start(p)));
        r.playToClient(Payloads.HitFx.TYPE, Payloads.HitFx.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.HitFx.add(p)));
        r.playToClient(Payloads.ScreenFx.TYPE, Payloads.ScreenFx.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> ClientPayloads.screenFx(p)));
        r.playToClient(Payloads.VoiceLine.TYPE, Payloads.VoiceLine.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.VoicePlayer.play(p)));
        r.playToClient(Payloads.TrailerCam.TYPE, Payloads.TrailerCam.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.TrailerCamera.start(p)));
        // Combo lock and combo HUD updates both go to ClientCombo, in the order the server sends
        // them.
        r.playToClient(Payloads.ComboLock.TYPE, Payloads.ComboLock.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientCombo.lock(p)));
        r.playToClient(Payloads.ComboHud.TYPE, Payloads.ComboHud.CODEC,
                (p, ctx) -> ctx.enqueueWork(() -> com.qualador.eminence.client.ClientCombo.update(p)));
    }
}
