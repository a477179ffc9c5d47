// Host stand-in: Minecraft's client singleton (the local player, client level, options, screen, HUD, sounds; and the launcher's hooks).
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ClasspathResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.LocalNetwork;
import org.jetbrains.annotations.Nullable;

/**
 * Launcher contract (client and server run in one process, on one thread):
 *  - Minecraft.start(serverPlayer) connects the client as that player: a ClientLevel mirroring the player's level, the
 *    LocalPlayer copy, and LocalNetwork.clientDelivery (client-bound payloads for that player reach the client).
 *  - registerClient(modBus) posts the client registration events (keys, renderers, layers, particles, GUI layers, buffers).
 *  - clientTick() runs one client tick after each server tick; renderFrame() draws one frame (events and recorded text).
 *  - keyDown/keyUp (a key mapping's key), click, scroll, closeScreen drive input; hudText()/screenText() give what was drawn.
 */
public class Minecraft {
    private static Minecraft instance;

    @Nullable public LocalPlayer player;
    @Nullable public ClientLevel level;
    @Nullable public Screen screen;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    private final Window window = new Window(854, 480, 2.0);
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final TextureManager textureManager = new TextureManager();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final ResourceManager resourceManager = new ClasspathResourceManager("assets");
    private final SoundManager soundManager = new SoundManager(resourceManager);
    private final MusicManager musicManager = new MusicManager(soundManager);
    private final ToastComponent toasts = new ToastComponent();
    private final LanguageManager languageManager = new LanguageManager("en_us");
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer(0F);
    private final Camera camera = new Camera();
    @Nullable private Entity cameraEntity;
    @Nullable private ClientPacketListener connection;
    @Nullable private MinecraftServer server;
    @Nullable private UUID playerId;
    private double mouseX = -1, mouseY = -1;
    private double fov;
    private Vec3 pulledMotion = Vec3.ZERO;
    private float pulledFall, pulledYRot, pulledXRot;
    private List<GuiGraphics.TextDraw> hudText = List.of(), screenText = List.of();

    protected Minecraft() {
        instance = this;
        gui = new Gui(this);
        fov = options.fov;
    }

    public static Minecraft getInstance() {
        if (instance == null) new Minecraft();
        return instance;
    }

    // ---- what the mod reads ----

    public Window getWindow() { return window; }
    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public TextureManager getTextureManager() { return textureManager; }
    public BlockRenderDispatcher getBlockRenderer() { return blockRenderer; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public SoundManager getSoundManager() { return soundManager; }
    public MusicManager getMusicManager() { return musicManager; }
    public ToastComponent getToasts() { return toasts; }
    public LanguageManager getLanguageManager() { return languageManager; }
    public DeltaTracker getTimer() { return timer; }
    @Nullable public ClientPacketListener getConnection() { return connection; }
    @Nullable public Entity getCameraEntity() { return cameraEntity; }
    public void setCameraEntity(@Nullable Entity entity) { this.cameraEntity = entity; }

    /** Single player pauses while a pause screen is open (the launcher may then skip server ticks, as the game does). */
    public boolean isPaused() { return screen != null && screen.isPauseScreen(); }

    public void setScreen(@Nullable Screen next) {
        Screen old = screen;
        if (old != null && old != next) old.removed();
        screen = next;
        if (next != null) {
            KeyMapping.releaseAll();
            next.added();
            next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    // ---- launcher: start-up ----

    /** Connects the client as this server player (who must already be placed in the server's player list). */
    public static Minecraft start(ServerPlayer serverPlayer) {
        Minecraft mc = getInstance();
        mc.server = serverPlayer.getServer();
        mc.playerId = serverPlayer.getUUID();
        mc.connection = new ClientPacketListener(mc.server);
        mc.level = new ClientLevel(serverPlayer.serverLevel());
        mc.particleEngine.setLevel(mc.level);
        mc.player = new LocalPlayer(mc, mc.level, serverPlayer.getGameProfile());
        mc.cameraEntity = mc.player;
        LocalNetwork.clientDelivery = (target, copy) -> {
            if (mc.player != null && target.getUUID().equals(mc.playerId)) LocalNetwork.handleOnClient(copy, mc.player);
        };
        mc.syncFromServer();
        return mc;
    }

    /**
     * Posts the client registration events on the mod bus, in the game's order, and keeps what they register: key
     * mappings (options), model layers and entity/block-entity renderers (built by the render dispatchers, then
     * AddLayers), particle providers, GUI layers, render buffers.
     */
    public void registerClient(IEventBus modBus) {
        modBus.post(new RegisterKeyMappingsEvent(options));
        var layerDefs = modBus.post(new EntityRenderersEvent.RegisterLayerDefinitions());
        EntityModelSet models = new EntityModelSet(layerDefs.layers());
        var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        entityRenderDispatcher.createRenderers(renderers.entityRenderers(), models);
        blockEntityRenderDispatcher.createRenderers(renderers.blockEntityRenderers(), models);
        modBus.post(new EntityRenderersEvent.AddLayers(entityRenderDispatcher.getSkinMap(), models));
        modBus.post(new RegisterParticleProvidersEvent(particleEngine));
        gui.setLayers(modBus.post(new RegisterGuiLayersEvent(gui.vanillaLayers())).layers());
        for (var type : modBus.post(new RegisterRenderBuffersEvent()).renderTypes())
            renderBuffers.fixedBuffers().put(type, new ByteBufferBuilder(256));
    }

    /** The client leaves the world: LoggingOut is posted, then the level, player and screen are dropped. */
    public void disconnect() {
        if (player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(player));
        if (screen != null) screen.removed();
        screen = null;
        LocalNetwork.clientDelivery = null;
        musicManager.stopPlaying();
        particleEngine.setLevel(null);
        level = null;
        player = null;
        cameraEntity = null;
        connection = null;
        server = null;
        playerId = null;
    }

    /** Stand-in: the server player this client plays as (null when not connected). */
    @Nullable
    public ServerPlayer serverPlayer() {
        return server == null || playerId == null ? null : server.getPlayerList().getPlayer(playerId);
    }

    /** Runs client code with payloads sent to the server going out as this client's player. */
    public void runAsClient(Runnable task) {
        Supplier<ServerPlayer> previous = LocalNetwork.serverSender;
        LocalNetwork.serverSender = this::serverPlayer;
        try {
            task.run();
        } finally {
            LocalNetwork.serverSender = previous;
        }
    }

    // ---- launcher: ticking ----

    /**
     * One client tick (call it after each server tick): queued payload work, the world refreshed from the server,
     * ClientTickEvent.Pre, GUI/screen/input/animation/particle/music ticks, ClientTickEvent.Post, then the player's
     * input and any motion the client gave it go to the server player (as the movement packets would).
     */
    public void clientTick() {
        runAsClient(() -> {
            LocalNetwork.runClientWork();
            syncFromServer();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
            gui.tick();
            toasts.tick();
            if (screen != null) screen.tick();
            if (player != null && level != null && !isPaused()) {
                updateMovementInput();
                for (AbstractClientPlayer p : level.players()) PlayerAnimationAccess.getPlayerAnimLayer(p).tick();
                particleEngine.tick();
            }
            musicManager.tick(null);
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            pushToServer();
        });
    }

    private void syncFromServer() {
        ServerPlayer sp = serverPlayer();
        if (sp == null || player == null) return;
        if (level == null || level.mirrored() != sp.level()) {
            level = new ClientLevel(sp.serverLevel());
            particleEngine.setLevel(level);
            player.setLevel(level);
        }
        level.syncFromServer(player);
        pulledMotion = player.getDeltaMovement();
        pulledFall = player.fallDistance;
        pulledYRot = player.getYRot();
        pulledXRot = player.getXRot();
    }

    private void updateMovementInput() {
        Input in = player.input;
        in.tick(options.keyUp.isDown(), options.keyDown.isDown(), options.keyLeft.isDown(), options.keyRight.isDown(),
                options.keyJump.isDown(), options.keyShift.isDown());
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(player, in));
    }

    /** Input drives the server player's movement; motion, fall distance and facing the client changed this tick replace the server's. */
    private void pushToServer() {
        ServerPlayer sp = serverPlayer();
        if (sp == null || player == null) return;
        Input in = player.input;
        sp.xxa = in.leftImpulse;
        sp.zza = in.forwardImpulse;
        sp.setJumping(in.jumping);
        sp.setShiftKeyDown(in.shiftKeyDown);
        if (sp.getPose() == Pose.STANDING || sp.getPose() == Pose.CROUCHING) sp.setPose(in.shiftKeyDown ? Pose.CROUCHING : Pose.STANDING);
        sp.setSprinting(options.keySprint.isDown() && in.forwardImpulse > 0.8F && !in.shiftKeyDown);
        sp.setSpeed((float) sp.getAttributeValue(Attributes.MOVEMENT_SPEED) * (sp.isSprinting() ? 1.3F : 1.0F));
        if (!player.getDeltaMovement().equals(pulledMotion)) {
            sp.setDeltaMovement(player.getDeltaMovement());
            sp.hasImpulse = true;
        }
        if (player.fallDistance != pulledFall) sp.fallDistance = player.fallDistance;
        if (player.getYRot() != pulledYRot || player.getXRot() != pulledXRot) {
            sp.setYRot(player.getYRot());
            sp.setXRot(player.getXRot());
        }
    }

    // ---- launcher: input ----

    /** A key mapping's key goes down: an open screen gets it (keyPressed, or mouseClicked for a mouse button); else every active mapping on that key is pressed. */
    public void keyDown(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        runAsClient(() -> {
            if (screen != null) {
                if (key.getType() == InputConstants.Type.MOUSE) screen.mouseClicked(mouseX, mouseY, key.getValue());
                else screen.keyPressed(key.getValue(), 0, 0);
                return;
            }
            for (KeyMapping k : KeyMapping.boundTo(key)) {
                k.setDown(true);
                k.click();
            }
        });
    }

    /** A key mapping's key goes up: every mapping on that key is released (an open screen gets the release too). */
    public void keyUp(KeyMapping mapping) {
        InputConstants.Key key = mapping.getKey();
        runAsClient(() -> {
            if (screen != null) {
                if (key.getType() == InputConstants.Type.MOUSE) screen.mouseReleased(mouseX, mouseY, key.getValue());
                else screen.keyReleased(key.getValue(), 0, 0);
            }
            for (KeyMapping k : KeyMapping.all()) if (k.getKey().equals(key)) k.setDown(false);
        });
    }

    /** A left click at GUI coordinates (the mouse then rests there); false when no screen took it. */
    public boolean click(double x, double y) {
        mouseX = x;
        mouseY = y;
        boolean[] taken = {false};
        runAsClient(() -> {
            if (screen == null) return;
            Screen s = screen;
            taken[0] = s.mouseClicked(x, y, 0);
            s.mouseReleased(x, y, 0);
        });
        return taken[0];
    }

    /** The mouse wheel at GUI coordinates (positive = up). */
    public boolean scroll(double x, double y, double amount) {
        mouseX = x;
        mouseY = y;
        boolean[] taken = {false};
        runAsClient(() -> { if (screen != null) taken[0] = screen.mouseScrolled(x, y, 0, amount); });
        return taken[0];
    }

    /** Escape, as the player would press it: the screen decides (by default it closes). */
    public void closeScreen() {
        runAsClient(() -> { if (screen != null) screen.keyPressed(256, 0, 0); });
    }

    /**
     * The attack (or use) key's action is about to happen: posts InputEvent.InteractionKeyMappingTriggered and swings
     * the hand unless told not to; false when a listener cancelled the action (the launcher then skips it).
     */
    public boolean interactionKey(boolean attack, InteractionHand hand) {
        boolean[] go = {true};
        runAsClient(() -> {
            var e = NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(attack ? 0 : 1, attack ? options.keyAttack : options.keyUse, hand));
            ServerPlayer sp = serverPlayer();
            if (e.shouldSwingHand() && sp != null) sp.swing(hand);
            go[0] = !e.isCanceled();
        });
        return go[0];
    }

    // ---- launcher: drawing ----

    /**
     * One frame: the camera (ComputeCameraAngles, detached distance), the FOV (ComputeFov), the level stages
     * (RenderLevelStageEvent), the first-person hands (RenderHandEvent), then the HUD layers and toasts, and the open
     * screen. Only text is recorded: see hudText() and screenText().
     */
    public void renderFrame() {
        runAsClient(() -> {
            float pt = timer.getGameTimeDeltaPartialTick(true);
            int w = window.getGuiScaledWidth(), h = window.getGuiScaledHeight();
            GuiGraphics hud = new GuiGraphics(w, h);
            if (level != null && player != null && cameraEntity != null) {
                renderLevel(pt);
                gui.render(hud, timer);
            }
            toasts.render(hud);
            hudText = List.copyOf(hud.texts());
            GuiGraphics sg = new GuiGraphics(w, h);
            if (screen != null) screen.render(sg, (int) mouseX, (int) mouseY, pt);
            screenText = List.copyOf(sg.texts());
        });
    }

    private void renderLevel(float pt) {
        boolean detached = !options.getCameraType().isFirstPerson();
        camera.setup(level, cameraEntity, detached, options.getCameraType().isMirrored(), pt);
        fov = NeoForge.EVENT_BUS.post(new ViewportEvent.ComputeFov(camera, pt, options.fov, true)).getFOV();
        entityRenderDispatcher.prepare(level, camera, null);
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.ORDER) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) renderEntities(pt, detached);
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, timer, camera));
        }
        if (!detached && cameraEntity == player) {
            for (InteractionHand hand : InteractionHand.values()) {
                NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, new PoseStack(), renderBuffers.bufferSource(), 0xF000F0, player.getItemInHand(hand)));
            }
        }
    }

    /**
     * Hands every entity within 64 blocks of the camera to its renderer (which draws nothing but runs the renderer's
     * code and events); the camera entity is skipped in first person. A renderer that throws is reported once per type.
     */
    private void renderEntities(float pt, boolean detached) {
        Vec3 cam = camera.getPosition();
        for (Entity e : level.getEntities((Entity) null, new AABB(cam, cam).inflate(64))) {
            if (e == cameraEntity && !detached) continue;
            var renderer = entityRenderDispatcher.getRenderer(e);
            if (renderer == null) continue;
            PoseStack pose = new PoseStack();
            pose.translate(e.getX() - cam.x, e.getY() - cam.y, e.getZ() - cam.z);
            try {
                renderer.render(e, e.getViewYRot(pt), pt, pose, renderBuffers.bufferSource(), 0xF000F0);
            } catch (RuntimeException ex) {
                if (renderFailures.add(e.getType())) {
                    System.err.println("[render] drawing " + e + " failed: " + ex);
                    ex.printStackTrace();
                }
            }
        }
    }

    private final java.util.Set<net.minecraft.world.entity.EntityType<?>> renderFailures = new java.util.HashSet<>();

    /** Stand-in: the camera of the last frame. */
    public Camera mainCamera() { return camera; }

    /** Stand-in: the field of view of the last frame, after ComputeFov. */
    public double lastFov() { return fov; }

    /** Stand-in: the text the HUD layers and toasts drew in the last frame. */
    public List<GuiGraphics.TextDraw> hudText() { return hudText; }

    /** Stand-in: the text the open screen drew in the last frame. */
    public List<GuiGraphics.TextDraw> screenText() { return screenText; }
}
