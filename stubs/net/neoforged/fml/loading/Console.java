// Host stand-in's launcher: the console, reading verbs from standard input and acting as a player (HOST.md, "The console").
package net.neoforged.fml.loading;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ConsoleText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.LocalNetwork;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Reads one verb per line and acts as the console's player (or as another with {@code as <name> <line>}). Output is
 * one line per thing told; players' messages are printed by the players themselves. When the input is not a
 * terminal, each line is echoed after "> " so that a piped run reads as a transcript.
 */
public final class Console {
    private static final double NEAR = 64.0;
    private static final String HELP = """
            verbs:
              /<command>               run a chat command as the player
              tick [n]                 run n game ticks (default 1)
              give <item id> [count]   put items in the inventory
              use [entity id]          use the held item (or interact with that mob)
              place <x> <y> <z> [face]   use the held item on that block's face (up by default): a block item places its block
              useblock <x> <y> <z> [face]   right-click that block: its own use, else the held item's on that face
              release                  let go of the use key (the item in use is released)
              look <yaw> <pitch>       turn the player (yaw 0 south, 90 west; pitch -90 up, 90 down)
              slot <1-9>               select a hotbar slot
              summon <entity id> [x y z]   spawn an entity (default: 2 blocks in front; ~ is relative)
              attack <entity id>       hit an entity (see `entities` for ids)
              entities                 what is near the player: id, type, position, health, effects
              join <name>              another player logs in
              as <name> <line>         run a line as that player
              status                   position, health, effects and the player's data attachments
              key [<mapping> [down|up]]   list the key mappings, or press (and release) one, then a client tick
              screen [hud]             the open screen's text (or the HUD's) at GUI x,y
              click <x> <y>            left-click the open screen at GUI x,y
              scroll <x> <y> <amount>  turn the mouse wheel over the open screen at GUI x,y (positive = up)
              close                    close the open screen (Escape)
              help, quit""";

    private final Launcher launcher;
    private final String mainPlayer;
    private String actor;
    private final boolean echo;

    Console(Launcher launcher, String mainPlayer) {
        this.launcher = launcher;
        this.mainPlayer = mainPlayer;
        this.actor = mainPlayer;
        this.echo = !interactive();
        LocalNetwork.serverSender = () -> player(actor);
    }

    void run(InputStream input) {
        ServerPlayer p = player(mainPlayer);
        say("%s joined %s at %s. Type `help` for the verbs.", mainPlayer, p.level().dimension().location(), pos(p.position()));
        BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (echo) System.out.println("> " + line);
                if (line.equals("quit") || line.equals("exit")) break;
                runLine(mainPlayer, line);
                System.out.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            launcher.stop();
            System.out.flush();
        }
    }

    /** Runs one line as the console's player, as if typed. */
    public void runLine(String line) {
        runLine(mainPlayer, line);
    }

    public MinecraftServer server() {
        return launcher.server;
    }

    /** Runs one line as the named player; whatever it throws is reported and the console goes on. */
    private void runLine(String as, String line) {
        String before = actor;
        actor = as;
        try {
            dispatch(line);
        } catch (UsageException e) {
            say("%s", e.getMessage());
        } catch (RuntimeException | LinkageError e) {
            say("error: %s", e);
            e.printStackTrace();
        } finally {
            actor = before;
        }
        launcher.respawnDead();
    }

    private void dispatch(String line) {
        if (line.startsWith("/")) {
            ServerPlayer p = player(actor);
            launcher.server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "tick" -> tick(w.length > 1 ? integer(w[1], 1, 1_000_000) : 1);
            case "give" -> give(arg(w, 1, "give <item id> [count]"), w.length > 2 ? integer(w[2], 1, 6400) : 1);
            case "use" -> use(w.length > 1 ? integer(w[1], 0, Integer.MAX_VALUE) : -1);
            case "place" -> useOnBlock(w, false);
            case "useblock" -> useOnBlock(w, true);
            case "release" -> release();
            case "look" -> look(number(arg(w, 1, "look <yaw> <pitch>")), number(arg(w, 2, "look <yaw> <pitch>")));
            case "slot" -> slot(integer(arg(w, 1, "slot <1-9>"), 1, 9));
            case "summon" -> summon(arg(w, 1, "summon <entity id> [x y z]"), w);
            case "attack" -> attack(integer(arg(w, 1, "attack <entity id>"), 0, Integer.MAX_VALUE));
            case "entities" -> entities();
            case "join" -> join(arg(w, 1, "join <name>"));
            case "as" -> as(line, w);
            case "status" -> status();
            case "key" -> key(w);
            case "screen" -> clientOnly().screen(w.length > 1 && w[1].equals("hud")).forEach(System.out::println);
            case "click" -> say("%s", clientOnly().click(number(arg(w, 1, "click <x> <y>")), number(arg(w, 2, "click <x> <y>"))));
            case "scroll" -> say("%s", clientOnly().scroll(number(arg(w, 1, "scroll <x> <y> <amount>")), number(arg(w, 2, "scroll <x> <y> <amount>")),
                    number(arg(w, 3, "scroll <x> <y> <amount>"))));
            case "close" -> say("%s", clientOnly().close());
            case "help" -> System.out.println(HELP);
            default -> say("unknown verb `%s` (type `help`)", w[0]);
        }
    }

    // ---- verbs ----

    /** Runs the ticks, then says how many ran and how the acting player's health changed meanwhile. */
    private void tick(int n) {
        ServerPlayer p = player(actor);
        float before = p.getHealth();
        int paused = 0;
        for (int i = 0; i < n; i++) if (!launcher.tick()) paused++;
        ServerPlayer now = launcher.server.getPlayerList().getPlayerByName(actor);
        String health = now == null || (now == p && now.getHealth() == before) ? ""
                : fmt("; %s health %.1f -> %s", actor, before, health(now));
        String pause = paused == 0 ? "" : fmt("; the game was paused for %d of them (screen %s open: `close` it)", paused, launcher.client.screenName());
        say("(%d tick%s; server tick %d%s%s)", n, n == 1 ? "" : "s", launcher.server.getTickCount(), health, pause);
    }

    private void key(String[] w) {
        ClientPart c = clientOnly();
        if (w.length == 1) {
            c.keyList().forEach(System.out::println);
            return;
        }
        String mode = w.length > 2 ? w[2] : "";
        if (!mode.isEmpty() && !mode.equals("down") && !mode.equals("up")) throw new UsageException("usage: key <mapping> [down|up]");
        KeyMapping k;
        try {
            k = c.key(w[1]);
        } catch (IllegalArgumentException e) {
            throw new UsageException(e.getMessage());
        }
        c.press(k, !mode.equals("up"), !mode.equals("down"));
        String screen = c.screenName();
        say("%s %s%s", k.getName(), mode.isEmpty() ? "pressed" : mode, screen == null ? "" : "; screen " + screen + " is open");
    }

    /** The client verbs act through the local client, which only the console's main player has. */
    private ClientPart clientOnly() {
        if (!actor.equals(mainPlayer)) throw new UsageException("only " + mainPlayer + " has a client here");
        if (!launcher.client.connected()) throw new UsageException("the client is not connected");
        return launcher.client;
    }

    private void give(String id, int count) {
        Item item = BuiltInRegistries.ITEM.getOptional(location(id)).orElseThrow(() -> new UsageException("unknown item " + id));
        ServerPlayer p = player(actor);
        ItemStack stack = new ItemStack(item, count);
        String name = stackName(stack);
        boolean all = p.getInventory().add(stack);
        if (all) say("gave %d %s to %s", count, name, actor);
        else say("gave %d %s to %s (%d did not fit)", count - stack.getCount(), name, actor, stack.getCount());
    }

    private void use(int entityId) {
        ServerPlayer p = player(actor);
        if (entityId >= 0) {
            Entity e = entity(p, entityId);
            if (!(e instanceof Mob mob)) throw new UsageException("#" + entityId + " cannot be interacted with");
            if (hasClient() && !launcher.client.interaction(false)) {
                say("%s's use was cancelled on the client", actor);
                return;
            }
            // Only the mob's own interact runs, with no reach check. In Minecraft, when the mob
            // does not consume the click, the server falls back to the held item's
            // interactLivingEntity. That fallback is skipped here, so an item that acts on a mob
            // only that way does nothing through `use <id>`.
            InteractionResult r = mob.interact(p, InteractionHand.MAIN_HAND);
            say("%s interacts with #%d %s: %s", actor, entityId, typeId(e), r);
            return;
        }
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.isEmpty()) throw new UsageException(actor + " holds nothing (slot " + (p.getInventory().selected + 1) + ")");
        String name = stackName(held);
        // As the game does, an item on cooldown is not used at all (its use() is not called).
        if (p.getCooldowns().isOnCooldown(held.getItem())) {
            say("%s uses %s: PASS (on cooldown)", actor, name);
            return;
        }
        if (hasClient()) {
            if (!launcher.client.interaction(false)) {
                say("%s's use was cancelled on the client", actor);
                return;
            }
            launcher.client.useItem();
        }
        // The server's use calls the stack's use() directly. In Minecraft the server goes through
        // the player's game mode, which also passes for spectators and gives a creative player
        // back the stack's count. Neither of those happens here.
        InteractionResultHolder<ItemStack> r = held.use(p.level(), p, InteractionHand.MAIN_HAND);
        if (r.getObject() != held) p.setItemInHand(InteractionHand.MAIN_HAND, r.getObject());
        say("%s uses %s: %s", actor, name, r.getResult());
    }

    /**
     * A right-click on the face of the block at x y z. For useblock the block's own use comes first (useWithoutItem);
     * when it does not take the click, or for place, the held item's useOn on that face (unless on cooldown).
     */
    private void useOnBlock(String[] w, boolean blockFirst) {
        String usage = w[0] + " <x> <y> <z> [face]";
        ServerPlayer p = player(actor);
        BlockPos pos = BlockPos.containing(coord(arg(w, 1, usage), p.getX()), coord(arg(w, 2, usage), p.getY()), coord(arg(w, 3, usage), p.getZ()));
        Direction face = Direction.UP;
        if (w.length > 4) face = Arrays.stream(Direction.values()).filter(d -> d.getName().equals(w[4])).findFirst()
                .orElseThrow(() -> new UsageException("not a face: " + w[4] + " (up, down, north, south, west, east)"));
        ItemStack held = p.getItemInHand(InteractionHand.MAIN_HAND);
        if (!blockFirst && held.isEmpty()) throw new UsageException(actor + " holds nothing (slot " + (p.getInventory().selected + 1) + ")");
        if (hasClient() && !launcher.client.interaction(false)) {
            say("%s's use was cancelled on the client", actor);
            return;
        }
        ServerLevel level = p.serverLevel();
        BlockState state = level.getBlockState(pos);
        String at = fmt("%s at %d %d %d", BuiltInRegistries.BLOCK.getKey(state.getBlock()), pos.getX(), pos.getY(), pos.getZ());
        // The hit point is the block's centre whatever the face. In a real click the hit location
        // lies on the clicked face, so code that reads where in the block the click landed sees
        // 0.5 on every axis here.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
        // Only useWithoutItem is tried for the block. In Minecraft the server first offers the
        // click to the block's useItemOn with the held stack, and only then to useWithoutItem. A
        // block that reacts to the item in hand therefore falls through to the item's useOn here.
        InteractionResult r = blockFirst ? state.useWithoutItem(level, p, hit) : InteractionResult.PASS;
        if (r.consumesAction()) {
            say("%s uses %s: %s", actor, at, r);
            return;
        }
        if (held.isEmpty() || p.getCooldowns().isOnCooldown(held.getItem())) {
            say("%s uses %s: %s%s", actor, at, r, held.isEmpty() ? "" : " (" + stackName(held) + " on cooldown)");
            return;
        }
        String name = stackName(held);
        r = held.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
        say("%s uses %s on %s, face %s: %s", actor, name, at, face, r);
    }

    /** The use key goes up: the item in use is released (releaseUsing), on the client and then on the server. */
    private void release() {
        ServerPlayer p = player(actor);
        if (!p.isUsingItem()) throw new UsageException(actor + " is using no item");
        String name = stackName(p.getUseItem());
        int ticks = p.getTicksUsingItem();
        if (hasClient()) launcher.client.releaseUsingItem();
        p.releaseUsingItem();
        say("%s releases %s after %d ticks", actor, name, ticks);
    }

    /** Turns the player (and its client copy): yaw and pitch in degrees, as the mouse would. */
    private void look(double yaw, double pitch) {
        ServerPlayer p = player(actor);
        p.setYRot((float) yaw);
        p.setXRot((float) pitch);
        if (hasClient()) launcher.client.look(p.getYRot(), p.getXRot());
        say("%s looks at yaw %.1f, pitch %.1f: along %s", actor, p.getYRot(), p.getXRot(), pos(p.getLookAngle()));
    }

    private void slot(int n) {
        ServerPlayer p = player(actor);
        p.getInventory().selected = n - 1;
        ItemStack s = p.getInventory().getSelected();
        say("slot %d: %s", n, s.isEmpty() ? "empty" : s.getCount() + " " + stackName(s));
    }

    private void summon(String id, String[] w) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(location(id)).orElseThrow(() -> new UsageException("unknown entity type " + id));
        ServerPlayer p = player(actor);
        Vec3 at;
        if (w.length >= 5) {
            at = new Vec3(coord(w[2], p.getX()), coord(w[3], p.getY()), coord(w[4], p.getZ()));
        } else if (w.length == 2) {
            Vec3 look = p.getLookAngle();
            Vec3 flat = new Vec3(look.x, 0, look.z);
            flat = flat.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : flat.normalize();
            at = p.position().add(flat.scale(2));
        } else throw new UsageException("summon <entity id> [x y z]");
        if (!type.canSummon()) throw new UsageException(id + " cannot be summoned");
        ServerLevel level = p.serverLevel();
        Entity e = type.create(level);
        if (e == null) throw new UsageException(id + " cannot be summoned");
        e.moveTo(at.x, at.y, at.z, p.getYRot() + 180F, 0F);
        if (e instanceof Mob mob) mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(at.x, at.y, at.z)), MobSpawnType.COMMAND, null);
        if (!level.addFreshEntity(e)) {
            say("%s did not join the level (cancelled)", id);
            return;
        }
        say("summoned #%d %s at %s%s", e.getId(), id, pos(e.position()), e instanceof LivingEntity le ? ", health " + health(le) : "");
    }

    private void attack(int id) {
        ServerPlayer p = player(actor);
        Entity e = entity(p, id);
        if (e == p) throw new UsageException(actor + " cannot attack itself");
        LivingEntity le = e instanceof LivingEntity l ? l : null;
        if (le != null && le.isDeadOrDying()) throw new UsageException("#" + id + " " + typeId(e) + " is already dead");
        float before = le == null ? 0F : le.getHealth();
        int invulnerable = e.invulnerableTime;
        if (hasClient()) {
            // The attack key: the client may cancel it; it swings the hand.
            if (!launcher.client.interaction(true)) {
                say("%s's attack was cancelled on the client", actor);
                return;
            }
        } else {
            p.swing(InteractionHand.MAIN_HAND);
        }
        // The attack reaches any entity in the player's level, however far away. There is no
        // interaction-range check, which Minecraft's server makes before it attacks.
        p.attack(e);
        if (le == null) {
            say("%s attacks #%d %s", actor, id, typeId(e));
            return;
        }
        String after = le.isDeadOrDying() ? "dead" : health(le);
        say("%s attacks #%d %s: health %.1f -> %s", actor, id, typeId(e), before, after);
        if (le.getHealth() == before && !le.isDeadOrDying() && invulnerable > 10)
            say("(no damage: #%d is invulnerable for %d more ticks after its last hit; try `tick 10`)", id, invulnerable - 10);
    }

    private void entities() {
        ServerPlayer p = player(actor);
        List<Entity> near = new ArrayList<>(p.level().getEntities(p, new AABB(p.position(), p.position()).inflate(NEAR), Entity::isAlive));
        near.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        if (near.isEmpty()) say("nothing within %.0f blocks of %s", NEAR, actor);
        for (Entity e : near) {
            String name = e.hasCustomName() ? " \"" + ConsoleText.render(e.getCustomName()) + "\"" : e instanceof ServerPlayer sp ? " " + sp.getGameProfile().getName() : "";
            say("#%d %s%s at %s, %.1f away%s", e.getId(), typeId(e), name, pos(e.position()), e.distanceTo(p),
                    e instanceof LivingEntity le ? ", health " + health(le) + (le.getActiveEffects().isEmpty() ? "" : ", effects " + effects(le)) : "");
        }
    }

    private void join(String name) {
        if (launcher.server.getPlayerList().getPlayerByName(name) != null) throw new UsageException(name + " is already online");
        ServerPlayer p = launcher.logIn(name);
        say("%s joined %s at %s (entity #%d)", name, p.level().dimension().location(), pos(p.position()), p.getId());
    }

    private void as(String line, String[] w) {
        if (w.length < 3) throw new UsageException("as <name> <line>");
        String name = arg(w, 1, "as <name> <line>");
        ServerPlayer p = launcher.server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new UsageException("no player named " + name + " is online (`join " + name + "` first)");
        String rest = line.strip().substring(2).strip().substring(name.length()).strip();
        if (rest.startsWith("as ")) throw new UsageException("`as` cannot be nested");
        String before = actor;
        actor = p.getGameProfile().getName();
        try {
            dispatch(rest);
        } finally {
            actor = before;
        }
    }

    private void status() {
        ServerPlayer p = player(actor);
        ItemStack held = p.getInventory().getSelected();
        say("%s in %s at %s, health %s%s, food %d, %s, slot %d: %s", actor, p.level().dimension().location(), pos(p.position()),
                health(p), p.getAbsorptionAmount() > 0 ? String.format(Locale.ROOT, " (+%.1f absorption)", p.getAbsorptionAmount()) : "",
                p.getFoodData().getFoodLevel(), p.gameType().getName(), p.getInventory().selected + 1,
                held.isEmpty() ? "empty" : held.getCount() + " " + stackName(held));
        say("effects: %s", p.getActiveEffects().isEmpty() ? "none" : effects(p));
        // The mod's own data, as the host sees it: the player's serializable attachments.
        for (AttachmentType<?> t : NeoForgeRegistries.ATTACHMENT_TYPES.stream().toList()) {
            if (!p.hasData(t) || !t.isSerializable()) continue;
            Tag tag = t.writeValue(p.getData(t), p.registryAccess());
            say("%s: %s", t.id(), brief(tag));
        }
    }

    // ---- helpers ----

    /** "id [level] (n ticks)" of each active effect. */
    private static String effects(LivingEntity le) {
        List<String> out = new ArrayList<>();
        for (MobEffectInstance e : le.getActiveEffects())
            out.add(e.getEffect().unwrapKey().map(k -> k.location().toString()).orElse(e.getDescriptionId())
                    + (e.getAmplifier() > 0 ? " " + (e.getAmplifier() + 1) : "")
                    + (e.isInfiniteDuration() ? " (infinite)" : " (" + e.getDuration() + " ticks)"));
        return String.join(", ", out);
    }

    /** A tag in one line: a compound's plain values in full, its nested lists and compounds only by size. */
    private static String brief(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return tag == null ? "none" : tag.toString();
        List<String> parts = new ArrayList<>();
        for (String k : c.getAllKeys()) {
            Tag v = c.get(k);
            if (v instanceof CompoundTag ct) parts.add(k + "{" + ct.size() + "}");
            else if (v instanceof ListTag l) parts.add(k + "[" + l.size() + "]");
            else parts.add(k + "=" + v.getAsString());
        }
        return String.join(", ", parts);
    }

    private boolean hasClient() { return actor.equals(mainPlayer) && launcher.client.connected(); }

    private static double number(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new UsageException("not a number: " + s);
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = launcher.server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new UsageException("no player named " + name + " is online");
        return p;
    }

    private static Entity entity(ServerPlayer p, int id) {
        Entity e = p.level().getEntity(id);
        if (e == null || e.isRemoved()) throw new UsageException("no entity #" + id + " in " + p.level().dimension().location() + " (see `entities`)");
        return e;
    }

    private static String typeId(Entity e) {
        ResourceLocation id = EntityType.getKey(e.getType());
        return id == null ? e.getType().toString() : id.toString();
    }

    private static String stackName(ItemStack s) {
        return ConsoleText.render(s.getHoverName()) + " (" + BuiltInRegistries.ITEM.getKey(s.getItem()) + ")";
    }

    private static String health(LivingEntity le) { return String.format(Locale.ROOT, "%.1f/%.1f", le.getHealth(), le.getMaxHealth()); }

    static String pos(Vec3 v) { return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z); }

    static String fmt(String f, Object... args) { return String.format(Locale.ROOT, f, args); }

    private static void say(String f, Object... args) { System.out.println(fmt(f, args)); }

    private static ResourceLocation location(String id) {
        ResourceLocation r = ResourceLocation.tryParse(id.contains(":") ? id : "minecraft:" + id);
        if (r == null) throw new UsageException("not an id: " + id);
        return r;
    }

    private static double coord(String s, double base) {
        try {
            if (s.startsWith("~")) return base + (s.length() == 1 ? 0 : Double.parseDouble(s.substring(1)));
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new UsageException("not a coordinate: " + s);
        }
    }

    private static int integer(String s, int min, int max) {
        try {
            int v = Integer.parseInt(s.startsWith("#") ? s.substring(1) : s);
            if (v < min || v > max) throw new UsageException(s + " is not between " + min + " and " + max);
            return v;
        } catch (NumberFormatException e) {
            throw new UsageException("not a number: " + s);
        }
    }

    private static String arg(String[] w, int i, String usage) {
        if (w.length <= i) throw new UsageException("usage: " + usage);
        return w[i];
    }

    /** Whether standard input is a terminal (JDK 22+ tells through Console.isTerminal; before, console() is null when piped). */
    private static boolean interactive() {
        java.io.Console c = System.console();
        if (c == null) return false;
        try {
            return (Boolean) java.io.Console.class.getMethod("isTerminal").invoke(c);
        } catch (ReflectiveOperationException e) {
            return true;
        }
    }

    /** A mistake in the typed line: printed as it is, no stack trace. */
    private static final class UsageException extends RuntimeException {
        UsageException(String message) { super(message); }
    }
}
