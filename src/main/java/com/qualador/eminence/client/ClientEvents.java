/*
 * Client-side wiring for the mod, split into a registration half and an in-game half. The
 * registration subscriber gives NeoForge the key mappings, HUD layers, render buffers, player
 * layers, entity and block entity renderers and particle providers during startup. On each client
 * tick the in-game subscriber advances other client systems, then turns ability and combat keys
 * into paired Cast and Release packets, with modifier keys choosing alternate slots. The remaining
 * handlers shape FOV, camera angles, movement input and visibility from state held in ClientState,
 * ClientCamera and ClientCombo, and clear that state on logout.
 */
package com.qualador.eminence.client;

import com.qualador.eminence.EminenceMod;
import com.qualador.eminence.client.particle.GlowParticle;
import com.qualador.eminence.client.render.ArtifactRenderer;
import com.qualador.eminence.client.render.AtomicBlastRenderer;
import com.qualador.eminence.client.render.BeastLayer;
import com.qualador.eminence.client.render.FxDraw;
import com.qualador.eminence.client.render.ModRenderTypes;
import com.qualador.eminence.client.render.RebirthTruckRenderer;
import com.qualador.eminence.client.render.ShadowBladeRenderer;
import com.qualador.eminence.client.render.ShadowFxRenderer;
import com.qualador.eminence.client.render.SignatureStageRenderer;
import com.qualador.eminence.client.render.V1Layer;
import com.qualador.eminence.client.render.mob.BossRenderer;
import com.qualador.eminence.client.render.mob.CorruptedWolfRenderer;
import com.qualador.eminence.client.render.mob.CultKnightRenderer;
import com.qualador.eminence.client.render.mob.DiablosEyeRenderer;
import com.qualador.eminence.client.render.mob.DiablosRenderer;
import com.qualador.eminence.client.render.mob.EchoKnightRenderer;
import com.qualador.eminence.client.render.mob.GardenAgentRenderer;
import com.qualador.eminence.client.render.mob.GardenMemberRenderer;
import com.qualador.eminence.client.render.mob.LutheranRenderer;
import com.qualador.eminence.client.render.mob.PosedHumanoidRenderer;
import com.qualador.eminence.client.render.mob.PossessedRenderer;
import com.qualador.eminence.client.render.mob.ShadowSoldierRenderer;
import com.qualador.eminence.client.render.mob.SidRenderer;
import com.qualador.eminence.client.render.mob.ZenonRenderer;
import com.qualador.eminence.combat.CombatMoves;
import com.qualador.eminence.combat.CombatService;
import com.qualador.eminence.combat.Combo;
import com.qualador.eminence.registry.ModBlockEntities;
import com.qualador.eminence.registry.ModEntities;
import com.qualador.eminence.registry.ModParticles;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;

/** Client-only event handlers: Mod for registration, Game for per-tick input and
 *  rendering hooks. */
public final class ClientEvents
{
    /**
     * Only the nested subscriber classes carry behaviour, so the outer class is never
     * instantiated.
     */
    private ClientEvents() {}

    /** Registration: keys, GUI layers, render buffers, renderers and particles. */
    @EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
    public static final class Mod
    {
        @SubscribeEvent
        public static void setup(net.neoforged.fml.event.lifecycle.FMLClientSetupEvent e)
        {
            // enqueueWork defers the animation registration to the main thread after the parallel
            // setup phase.
            e.enqueueWork(PlayerAnims::register);
        }

        @SubscribeEvent
        public static void keys(net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent e)
        {
            // Ability and combat keys are registered as arrays, so the index order used by the
            // tick handler below is the array order here.
            for (var k : ModKeys.ABILITIES) e.register(k);
            for (var k : ModKeys.COMBAT_KEYS) e.register(k);
            e.register(ModKeys.REBORN);
            e.register(ModKeys.CANON);
            e.register(ModKeys.MENU);
            e.register(ModKeys.GEAR);
        }

        @SubscribeEvent
        public static void layers(net.neoforged.neoforge.client.event.RegisterGuiLayersEvent e)
        {
            // The vignette sits just above the vanilla camera overlays, so it is drawn under the
            // hotbar and the other HUD layers.
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.CAMERA_OVERLAYS,
                EminenceMod.id("vignette"), ShadowHud::renderVignette);
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.HOTBAR,
                EminenceMod.id("hud"), ShadowHud::render);
            e.registerAbove(net.neoforged.neoforge.client.gui.VanillaGuiLayers.BOSS_OVERLAY,
                EminenceMod.id("duel"), DuelOverlay::render);
            // The impact layer is placed below every layer. The flash and cinematic layers go
            // above all, and the order of these two calls sets their order in that top group.
            // hideHud matches these same three ids, so a renamed id must change there too.
            e.registerBelowAll(EminenceMod.id("impact"), ImpactFrames::render);
            e.registerAboveAll(EminenceMod.id("flash"), ShadowHud::renderFlash);
            e.registerAboveAll(EminenceMod.id("cinematic"), ClientCamera::render);
        }

        /** One glow and one shade buffer per effect texture. */
        @SubscribeEvent
        public static void renderBuffers(net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent e)
        {
            // Each glow and shade render type gets its own buffer, so two buffers are registered
            // per texture, and adding a texture to FxDraw.TEXTURES is enough to cover it.
            for (var tex : FxDraw.TEXTURES) {
                e.registerRenderBuffer(ModRenderTypes.glow(tex));
                e.registerRenderBuffer(ModRenderTypes.shade(tex));
            }
        }

        @SubscribeEvent
        public static void layerDefs(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterLayerDefinitions e)
        {
            // These definitions back the models that the two player layers build from
            // e.getEntityModels() in playerLayers.
            e.registerLayerDefinition(BeastLayer.LAYER, BeastLayer::createLayer);
            e.registerLayerDefinition(V1Layer.LAYER, V1Layer::createLayer);
        }

        /** Adds the beast and V1 layers to every player skin renderer. */
        @SubscribeEvent
        public static void playerLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers e)
        {
            // getSkins lists each player skin model type, so both layers are added once per skin
            // renderer; the instanceof check skips any skin renderer that is not a PlayerRenderer.
            for (var m : e.getSkins()) {
                if (e.getSkin(m) instanceof PlayerRenderer pr) {
                    pr.addLayer(new BeastLayer(pr, e.getEntityModels()));
                    pr.addLayer(new V1Layer(pr, e.getEntityModels()));
                }
            }
        }

        @SubscribeEvent
        public static void renderers(net.neoforged.neoforge.client.event.EntityRenderersEvent.RegisterRenderers e)
        {
            e.registerEntityRenderer(ModEntities.SHADOW_BLADE.get(), ShadowBladeRenderer::new);
            // The two artifact block entities share one renderer class, chosen by name, and
            // neither uses the context argument.
            e.registerBlockEntityRenderer(ModBlockEntities.EYE_OF_GREED.get(), c -> new ArtifactRenderer("eye_of_greed"));
            e.registerBlockEntityRenderer(ModBlockEntities.FRAGMENT_OF_GREED.get(), c -> new ArtifactRenderer("fragment_of_greed"));
            e.registerEntityRenderer(ModEntities.SHADOW_FX.get(), ShadowFxRenderer::new);
            e.registerEntityRenderer(ModEntities.ATOMIC_BLAST.get(), AtomicBlastRenderer::new);
            e.registerEntityRenderer(ModEntities.SIGNATURE_STAGE.get(), SignatureStageRenderer::new);
            e.registerEntityRenderer(ModEntities.CORRUPTED_WOLF.get(), CorruptedWolfRenderer::new);
            e.registerEntityRenderer(ModEntities.GARDEN_MEMBER.get(), GardenMemberRenderer::new);
            e.registerEntityRenderer(ModEntities.CULT_KNIGHT.get(), CultKnightRenderer::new);
            e.registerEntityRenderer(ModEntities.POSSESSED.get(), PossessedRenderer::new);
            e.registerEntityRenderer(ModEntities.ZENON.get(), ZenonRenderer::new);
            // Lambdas are used wherever a renderer needs a name or numeric tuning beyond the
            // context; the rest use plain constructor references.
            e.registerEntityRenderer(ModEntities.CHILD_OF_THE_FIRST.get(),
                ctx -> new PosedHumanoidRenderer<>(ctx, "child_of_the_first", false, 1.0f));
            e.registerEntityRenderer(ModEntities.JUGGERNAUT.get(), ctx -> new BossRenderer<>(ctx, "juggernaut", 1.25f, 2.4f));
            e.registerEntityRenderer(ModEntities.AURORA.get(), ctx -> new BossRenderer<>(ctx, "aurora", 1.1f, 0.0f));
            e.registerEntityRenderer(ModEntities.OLIVIER.get(), ctx -> new BossRenderer<>(ctx, "olivier", 1.0f, 0.5f));
            e.registerEntityRenderer(ModEntities.ECHO_KNIGHT.get(), EchoKnightRenderer::new);
            e.registerEntityRenderer(ModEntities.IMPOSTOR.get(), ctx -> new BossRenderer<>(ctx, "impostor", 1.0f, 0.4f));
            e.registerEntityRenderer(ModEntities.LUTHERAN.get(), LutheranRenderer::new);
            e.registerEntityRenderer(ModEntities.GARDEN_AGENT.get(), GardenAgentRenderer::new);
            e.registerEntityRenderer(ModEntities.SID_KAGENOU.get(), SidRenderer::new);
            e.registerEntityRenderer(ModEntities.SID_DOUBLE.get(), SidRenderer.Double::new);
            e.registerEntityRenderer(ModEntities.DIABLOS.get(), DiablosRenderer::new);
            e.registerEntityRenderer(ModEntities.DIABLOS_EYE.get(), DiablosEyeRenderer::new);
            e.registerEntityRenderer(ModEntities.IRIS.get(), ctx -> new BossRenderer<>(ctx, "iris", 1.0f, 0.5f));
            e.registerEntityRenderer(ModEntities.ALEXIA.get(), ctx -> new BossRenderer<>(ctx, "alexia", 1.0f, 0.5f));
            e.registerEntityRenderer(ModEntities.CLAIRE.get(), ctx -> new BossRenderer<>(ctx, "claire", 1.0f, 0.5f));
            e.registerEntityRenderer(ModEntities.REBIRTH_TRUCK.get(), RebirthTruckRenderer::new);
            e.registerEntityRenderer(ModEntities.SHADOW_SOLDIER.get(), ShadowSoldierRenderer::new);
        }

        @SubscribeEvent
        public static void particles(net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent e)
        {
            // The first three particle types share one provider class and differ only in the style
            // passed to it; the charge mote uses its own color provider.
            e.registerSpriteSet(ModParticles.SHADOW_MOTE.get(),
                sprites -> new GlowParticle.Provider(sprites, GlowParticle.Style.MOTE));
            e.registerSpriteSet(ModParticles.SHADOW_SPARK.get(),
                sprites -> new GlowParticle.Provider(sprites, GlowParticle.Style.SPARK));
            e.registerSpriteSet(ModParticles.ATOMIC_MOTE.get(),
                sprites -> new GlowParticle.Provider(sprites, GlowParticle.Style.ATOMIC));
            e.registerSpriteSet(ModParticles.CHARGE_MOTE.get(), GlowParticle.ColorProvider::new);
        }
    }

    /** In-game half - cast inputs, camera effects and the cinematic's input-eating. */
    @EventBusSubscriber(modid = "eminence", value = Dist.CLIENT)
    public static final class Game
    {
        /** Whether each key's cast has been sent and its release not yet. */
        private static final boolean[] KEY_DOWN = new boolean[ModKeys.ABILITIES.length + ModKeys.COMBAT_KEYS.length];

        /** The slot each key's cast went out as, so the release matches the cast. */
        private static final int[] KEY_SLOT = new int[ModKeys.ABILITIES.length + ModKeys.COMBAT_KEYS.length];
        /**
         * Whether the time-stop post effect is currently loaded by this class, so that it is
         * loaded or shut down only when the wanted state changes.
         */
        private static boolean stopShader;

        @SubscribeEvent
        public static void tick(net.neoforged.neoforge.client.event.ClientTickEvent.Post e)
        {
            // Nothing runs without a local player, so keys pressed on the title screen are neither
            // cast nor drained here.
            var mc = Minecraft.getInstance();
            if (mc.player == null) return;
            ClientState.tick();
            ClientCamera.tick();
            PlayerAnims.tickBeasts();
            WallClimb.tick(mc);
            ClientWire.tick(mc);
            ClientCombo.tick(mc);
            // With debug on, every key mapping and its bound key are logged once, on the first
            // tick that has a player.
            if (EminenceMod.DEBUG && !keysDumped) {
                keysDumped = true;
                for (var k : mc.options.keyMappings) {
                    EminenceMod.LOGGER.info("[eminence] key {} = {} (default {})",
                        k.getName(), k.getKey().getName(), k.getDefaultKey().getName());
                }
            }
            timeStopShader(mc);
            voidStep(mc);

            // Ability index i maps to base slot i. With true_shadow or a true form, a held canon
            // key gives slot 40 + i; for true_shadow alone, shift gives 45 + i and reborn gives 50
            // + i. Otherwise a reborn shadow holding reborn takes slot 20 + REBORN_MAP[i] when the
            // map entry is not negative. The first matching modifier wins, so for index 2 with
            // canon and shift both held the slot is 42.
            for (int i = 0; i < ModKeys.ABILITIES.length; i++) {
                // Modifiers held when the key goes down pick an alternate slot;
                // a key already down keeps the slot it was cast with.
                var chNow = ClientState.character();
                // The character is read on each pass, so a character change takes effect on the
                // next key.
                boolean ts = chNow != null && chNow.id.equals("true_shadow");
                boolean form = chNow != null && com.qualador.eminence.character.truth.TrueForms.isTrue(chNow.id);
                int slot = i;
                if (!KEY_DOWN[i] && (ts || form) && ModKeys.CANON.isDown()) slot = 40 + i;
                else if (!KEY_DOWN[i] && ts && mc.options.keyShift.isDown()) slot = 45 + i;
                else if (!KEY_DOWN[i] && ts && ModKeys.REBORN.isDown()) slot = 50 + i;
                else if (!KEY_DOWN[i] && rebornHeld(mc) && ModKeys.REBORN_MAP[i] >= 0) slot = 20 + ModKeys.REBORN_MAP[i];
                else if (KEY_DOWN[i]) slot = KEY_SLOT[i];
                key(mc, ModKeys.ABILITIES[i], slot, i);
            }
            // Combat key i goes out as slot FIRST_SLOT + i and uses KEY_DOWN and KEY_SLOT at index
            // ABILITIES.length + i, after the ability entries.
            for (int i = 0; i < ModKeys.COMBAT_KEYS.length; i++) {
                int slot = CombatMoves.FIRST_SLOT + i;
                // The roll key never goes through key(), so it sends no Cast or Release; the
                // continue below skips that call and its array entries stay unused.
                if (slot == CombatMoves.ROLL) {
                    boolean pressed = false;
                    while (ModKeys.COMBAT_KEYS[i].consumeClick()) pressed = true;
                    var chRoll = ClientState.character();
                    boolean layered = chRoll != null && (chRoll.id.equals("true_shadow")
                        || com.qualador.eminence.character.truth.TrueForms.isTrue(chRoll.id));
                    // same() compares the bound keys, so this branch applies only when roll and
                    // canon share a key.
                    if (layered && ModKeys.COMBAT_KEYS[i].same(ModKeys.CANON)) {
                        // The roll key doubles as the canon modifier: roll on release,
                        // unless an ability key was used while it was held.
                        if (pressed) altRoll = true;
                        // Any held ability key cancels the pending roll, so canon plus an ability
                        // casts the alternate slot without also rolling when the shared key is let
                        // go.
                        for (var k : ModKeys.ABILITIES) if (k.isDown()) altRoll = false;
                        // The roll fires on the tick the shared key is first seen up; with a
                        // screen open the pending roll is dropped rather than kept.
                        if (altRoll && !ModKeys.COMBAT_KEYS[i].isDown()) {
                            altRoll = false;
                            if (mc.screen == null) roll(mc);
                        }
                    } else if (pressed && mc.screen == null) roll(mc);
                    continue;
                }
                key(mc, ModKeys.COMBAT_KEYS[i], slot, ModKeys.ABILITIES.length + i);
            }
            while (ModKeys.MENU.consumeClick()) com.qualador.eminence.client.ClientHooks.openMenu();
            // Toggle combat gear on the server.
            while (ModKeys.GEAR.consumeClick()) {
                // Presses made while a screen is open are still drained, so they are discarded
                // instead of toggling gear after the screen closes.
                if (mc.screen == null)
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.qualador.eminence.network.Payloads.ToggleGear(true));
            }
        }

        /** A second jump in mid-air for reborn shadows with the void step skill,
         *  once per fall. */
        private static void voidStep(Minecraft mc)
        {
            // Runs on each tick after the key presses are read; compares this tick's jump state
            // with the last one, so only a fresh press counts.
            var p = mc.player;
            var k = mc.options.keyJump;
            boolean down = k.isDown();
            // Landing or entering water rearms the step, so a player can use it again after each
            // fall.
            if (p.onGround() || p.isInWater()) airJumped = false;
            if (down && !jumpWasDown && !p.onGround() && !p.isInWater()
                && !p.getAbilities().flying && !airJumped && mc.screen == null) {
                var d = ClientState.data();
                // The step needs the active path to be shadow, reborn, and to own the
                // reborn_void_step skill.
                if (d != null && d.active().equals("shadow") && d.progress("shadow").reborn()
                    && d.progress("shadow").skills().contains("reborn_void_step")) {
                    // The flag is set as soon as the packet goes out, without waiting for the
                    // server, so holding or repeating jump in the same fall sends nothing more.
                    airJumped = true;  // one mid-air step per fall
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.qualador.eminence.network.Payloads.VoidStep(true));
                }
            }
            // Stored on every tick, including ticks with a screen open, so closing a screen with
            // jump held does not count as a new press.
            jumpWasDown = down;
        }
        /**
         * jumpWasDown is last tick's jump key state; airJumped marks the step as spent until the
         * player is on the ground or in water again.
         */
        private static boolean jumpWasDown, airJumped;

        /** The time-stop post shader is on while the tick rate is frozen or the player
         *  is inside a time zone, off otherwise. */
        private static void timeStopShader(Minecraft mc)
        {
            // Inside the parentheses, && binds tighter than ||, so the time-zone test needs a
            // player, while a frozen tick rate is enough without one.
            boolean want = mc.level != null && (mc.level.tickRateManager().isFrozen()
                || mc.player != null && ClientState.inTimeZone(mc.player));
            if (want && !stopShader) {
                // Loading happens only on the off-to-on transition, so the shader is not rebuilt
                // every tick it stays wanted.
                mc.gameRenderer.loadEffect(EminenceMod.id("shaders/post/time_stop.json"));
                stopShader = true;
            } else if (!want && stopShader) {
                mc.gameRenderer.shutdownEffect();
                stopShader = false;
            }
        }

        /**
         * Set once the debug key dump has run; nothing here clears it.
         */
        private static boolean keysDumped;

        /** Whether the reborn modifier is held while playing a reborn shadow. */
        private static boolean rebornHeld(Minecraft mc)
        {
            // Used only for the REBORN_MAP slot choice; true_shadow's own reborn slot is checked
            // first in the tick loop.
            if (!ModKeys.REBORN.isDown()) return false;
            var d = ClientState.data();
            return d != null && d.active().equals("shadow") && d.progress("shadow").reborn();
        }

        /**
         * Sends one Cast when the key goes down and one Release when it goes up, tracking the
         * state in KEY_DOWN[idx]. The release always carries the slot stored at cast time, because
         * the tick loop passes KEY_SLOT back while the key is down. Opening a screen makes down
         * false, so a held key is released at that moment.
         */
        private static void key(Minecraft mc, net.minecraft.client.KeyMapping k, int slot, int idx)
        {
            // Drain the press counter either way so we don't build up backlog while a
            // screen is open and get a burst the moment it closes.
            boolean clicked = false;
            while (k.consumeClick()) clicked = true;
            // A click counted with no key down means press and release both happened between
            // ticks.
            boolean down = k.isDown() && mc.screen == null;

            // Edge: key went down this tick (or is new) -> send start once.
            if ((clicked || down) && !KEY_DOWN[idx] && mc.screen == null) {
                if (EminenceMod.DEBUG) EminenceMod.LOGGER.info("[eminence] key {} pressed, screen={}", slot, mc.screen);
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.qualador.eminence.network.Payloads.Cast(slot));
                KEY_DOWN[idx] = true;
                // The slot is recorded even for a tap, but KEY_SLOT is only read back while
                // KEY_DOWN is set.
                KEY_SLOT[idx] = slot;
                // Tap already released - send release now.
                if (!down) {
                    // A tap thus produces Cast then Release on the same tick, so the server always
                    // sees a matched pair.
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.qualador.eminence.network.Payloads.Release(slot));
                    KEY_DOWN[idx] = false;
                }
            } else if (!down && KEY_DOWN[idx]) {
                // Edge: key went up -> send release once.
                net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.qualador.eminence.network.Payloads.Release(slot));
                // For ability keys this slot comes from KEY_SLOT, so letting go of a modifier
                // before the key still releases the alternate slot.
                KEY_DOWN[idx] = false;
            } else if (down && slot == CombatMoves.STRIKE) {
                // Slot 10 repeats its cast every third tick while held.
                if (mc.player.tickCount % 3 == 0)
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(new com.qualador.eminence.network.Payloads.Cast(slot));
            }
        }

        /**
         * Set on a press of the shared roll and canon key, cleared when an ability key is held or
         * when the roll fires.
         */
        private static boolean altRoll; // a roll waits for the canon key's release

        /** The combat roll: pushes the player locally in the held direction (backward
         *  when none is held), starts the local cooldown and tells the server. V1
         *  dashes instead; while caught, only the burst can be sent. */
        private static void roll(Minecraft mc)
        {
            // Called only when no screen is open.
            var p = mc.player;
            var d = ClientState.data();
            if (p == null || d == null || !d.hasCharacter()) return;
            // While caught, the roll key is only a burst request, and no cooldown or movement is
            // applied locally.
            boolean catching = com.qualador.eminence.client.ClientCombo.caught();
            if (catching) {
                if (com.qualador.eminence.client.ClientCombo.burstReady())
                    net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                        new com.qualador.eminence.network.Payloads.Roll(CombatService.BURST));
                return;
            }
            // The cooldown is read and later set in the local copy of the data, so repeated
            // presses before the server replies are blocked.
            if (d.cooldown("combat_roll") > 0) return;
            if (p.isPassenger() || p.getAbilities().flying) return;

            boolean machine = com.qualador.eminence.client.V1Client.isMe();
            // 0 forward, 1 back, 2 left, 3 right; with no direction held V1 dashes
            // forward and everyone else rolls back.
            float fwd = p.input.forwardImpulse, str = p.input.leftImpulse;
            int dir;
            // The larger impulse axis wins and ties go to forward, with 0.1 as a dead zone.
            // Example: forward 0.98 and left 0.98 gives dir 0; forward 0 and left -0.98 gives dir
            // 3 (right).
            if (Math.abs(fwd) >= Math.abs(str) && Math.abs(fwd) > 0.1f) dir = fwd > 0 ? 0 : 1;
            else if (Math.abs(str) > 0.1f) dir = str > 0 ? 2 : 3;
            else if (machine) dir = 0;
            else { dir = 1; fwd = -1; }

            if (machine) {
                com.qualador.eminence.client.V1Client.dash(mc, dir);
                return;
            }

            // Local +Z is forward and +X is left; rotating by minus the yaw turns this into world
            // space, so dir 2 pushes toward the player's left whichever way they face.
            Vec3 local = dir == 0 ? new Vec3(0, 0, 1) : dir == 1 ? new Vec3(0, 0, -1)
                : dir == 2 ? new Vec3(1, 0, 0) : new Vec3(-1, 0, 0);
            // Horizontal speed is 1.05 blocks per tick on the ground and 0.7 in the air.
            Vec3 m = local.yRot((float) Math.toRadians(-p.getYRot()))
                .scale(p.onGround() ? 1.05 : 0.7);
            // On the ground the roll adds a 0.18 hop; in the air it keeps any upward speed but
            // lifts a fall to at least 0.05, which briefly stops the descent.
            p.setDeltaMovement(m.x, p.onGround() ? 0.18 : Math.max(p.getDeltaMovement().y, 0.05), m.z);
            d.setCooldown("combat_roll", CombatService.ROLL_COOLDOWN);
            // The server gets only the direction, 0 to 3, matching the code used for the local
            // push.
            net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new com.qualador.eminence.network.Payloads.Roll(dir));
        }

        /** Narrows the FOV while an ability channels - more for signatures -
         *  quadratic in channel progress, so the zoom accelerates. */
        @SubscribeEvent
        public static void fov(net.neoforged.neoforge.client.event.ViewportEvent.ComputeFov e)
        {
            // Impact-frame FOV changes run first and apply even when no channel is active.
            ImpactFrames.fov(e);
            if (ClientState.channelAbility.isEmpty() || ClientState.channelTotal <= 0) return;
            var ch = ClientState.character();
            var a = ch == null ? null : ch.ability(ClientState.channelAbility);
            // t runs from 0 to 1 over the channel; partial ticks keep the zoom smooth between
            // ticks. Example: a signature at t = 0.5 scales FOV by 1 - 0.22 × 0.25 = 0.945 and
            // ends at 0.78 when complete; a normal ability ends at 0.93.
            float t = Math.min(1f, (ClientState.channelTick + (float) e.getPartialTick()) / ClientState.channelTotal);
            // When the channelled id is not found on the character, the smaller pull is used.
            float pull = a != null && a.signature ? 0.22f : 0.07f;
            e.setFOV(e.getFOV() * (1f - pull * t * t));
        }

        @SubscribeEvent
        public static void hitFx(net.neoforged.neoforge.client.event.RenderLevelStageEvent e)
        {
            // Both run on every level render stage; the stage filtering is left to the callees.
            HitFx.render(e);
            ImpactFrames.gradeLevel(e);
        }

        /** Camera shake, decaying quadratically over its remaining ticks. */
        @SubscribeEvent
        public static void camera(net.neoforged.neoforge.client.event.ViewportEvent.ComputeCameraAngles e)
        {
            // Impact-frame camera changes apply first and also run when no shake is active.
            ImpactFrames.camera(e);
            if (ClientState.shakeTicks <= 0) return;
            // t falls from about 1 toward 0 as shakeTicks counts down; max(1, total) keeps a zero
            // total from dividing by zero. Example: strength 2 with half the ticks left gives s =
            // 2 × 0.25 × 2.5 = 1.25 degrees.
            float t = (ClientState.shakeTicks - (float) e.getPartialTick())
                / Math.max(1, ClientState.shakeTotal);
            float s = ClientState.shakeStrength * t * t * 2.5f; // heavy at first, quick decay
            double time = (Minecraft.getInstance().level.getGameTime() + e.getPartialTick()) * 1.7;
            // Each axis uses its own frequency, so yaw, pitch and roll do not swing in step; roll
            // is scaled to 0.6 of the others.
            e.setYaw(e.getYaw() + (float) (Math.sin(time * 3.1) * s));
            e.setPitch(e.getPitch() + (float) (Math.cos(time * 2.7) * s));
            e.setRoll(e.getRoll() + (float) (Math.sin(time * 1.9) * s * 0.6));
        }

        // While a cinematic plays, every GUI layer is hidden except the cinematic,
        // flash and impact layers; name tags and the hand are hidden too.
        @SubscribeEvent
        public static void hideHud(net.neoforged.neoforge.client.event.RenderGuiLayerEvent.Pre e)
        {
            // Layers are compared by registered id, so any layer not named here, vanilla or
            // modded, is cancelled while a cinematic runs.
            if (ClientCamera.active()
                && !e.getName().equals(EminenceMod.id("cinematic"))
                && !e.getName().equals(EminenceMod.id("flash"))
                && !e.getName().equals(EminenceMod.id("impact")))
                e.setCanceled(true);
        }

        @SubscribeEvent
        public static void hideNames(net.neoforged.neoforge.client.event.RenderNameTagEvent e)
        {
            // FALSE forces the tag off; outside a cinematic the event is left alone so the default
            // decides.
            if (ClientCamera.active()) e.setCanRender(net.neoforged.neoforge.common.util.TriState.FALSE);
        }

        @SubscribeEvent
        public static void hideSelf(net.neoforged.neoforge.client.event.RenderPlayerEvent.Pre e)
        {
            // Only the local player is hidden; other players still render during the cinematic.
            if (ClientCamera.hidesSelf() && e.getEntity() == Minecraft.getInstance().player)
                e.setCanceled(true);
        }

        @SubscribeEvent
        public static void hideHand(net.neoforged.neoforge.client.event.RenderHandEvent e)
        {
            // The first-person hand is hidden for the whole cinematic, not only when hidesSelf is
            // set.
            if (ClientCamera.active()) e.setCanceled(true);
        }

        /** While caught, interaction keys neither swing nor act. */
        @SubscribeEvent
        public static void noSwing(net.neoforged.neoforge.client.event.InputEvent.InteractionKeyMappingTriggered e)
        {
            // Cancelling stops the attack, use or pick action, and clearing the swing flag stops
            // the arm animation as well.
            if (com.qualador.eminence.client.ClientCombo.caught()) {
                e.setSwingHand(false);
                e.setCanceled(true);
            }
        }

        /** A combo lock slows walking (kind 1) or stops movement entirely; a running
         *  cinematic clears all movement input. */
        @SubscribeEvent
        public static void freeze(net.neoforged.neoforge.client.event.MovementInputUpdateEvent e)
        {
            // Stun scales walking to a quarter and blocks jumping while keeping sneak and
            // direction flags; any other lock kind zeroes the impulses and also clears sneak and
            // the four direction flags.
            int lock = com.qualador.eminence.client.ClientCombo.lockKind();
            if (lock != Combo.LOCK_NONE) {
                var in = e.getInput();
                float k = lock == Combo.LOCK_STUN ? 0.25f : 0.0f;
                in.forwardImpulse *= k;
                in.leftImpulse *= k;
                in.jumping = false;
                if (lock != Combo.LOCK_STUN) {
                    in.shiftKeyDown = false;
                    in.right = false; in.left = false; in.down = false; in.up = false;
                }
            }
            // The cinematic check runs after the lock, so a cinematic clears all input whatever
            // the lock did.
            if (!ClientCamera.active()) return;
            var in = e.getInput();
            in.forwardImpulse = 0; in.leftImpulse = 0;
            in.shiftKeyDown = false; in.jumping = false;
            in.right = false; in.left = false; in.down = false; in.up = false;
        }

        /** Clears client-side state on disconnect. */
        @SubscribeEvent
        public static void logout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut e)
        {
            // Stopping the camera first ensures no cinematic keeps hiding the HUD or eating input
            // once the player data is reset.
            ClientCamera.stop();
            ClientState.reset();
            // Per-player beast layer state is cleared so nothing carries over into the next world
            // or server.
            BeastLayer.STATES.clear();
        }
    }
}
