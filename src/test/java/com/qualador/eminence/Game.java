package com.qualador.eminence;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.qualador.eminence.progression.ShadowData;
import com.qualador.eminence.progression.ShadowService;
import com.qualador.eminence.registry.ModAttachments;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Console;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.LocalNetwork;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The game as the tests play it: the stand-in's launcher boots the mod once for the whole run, and
 * lines go through its console as if typed by the player "Dev". Tests that need a clean player
 * log in their own with {@code join <name>} and act through {@code as <name> ...}.
 */
public final class Game {
    private static Console console;
    private static int joined;

    private Game() {}

    public static synchronized Console console() {
        if (console == null) console = Launcher.start("Dev");
        return console;
    }

    /** Runs the lines in order and returns what they printed. */
    public static String run(String... lines) {
        Console c = console();
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            for (String line : lines) c.runLine(line);
        } finally {
            System.setOut(out);
        }
        String text = buf.toString(StandardCharsets.UTF_8);
        out.print(text);
        return text;
    }

    public static MinecraftServer server() {
        return console().server();
    }

    public static ServerPlayer player(String name) {
        return server().getPlayerList().getPlayerByName(name);
    }

    /**
     * A fresh player, logged in under a name no other test uses, and moved 200 blocks from the
     * others so that what a test summons near it leaves the other tests alone.
     */
    public static ServerPlayer join(String name) {
        run("join " + name);
        ServerPlayer p = player(name);
        p.teleportTo(server().overworld(), 200 * ++joined, 64, 0.5, 0, 0);
        return p;
    }

    /**
     * Puts the console's player "Dev", the one with a client, back to a new player's state: no
     * screen, an empty inventory, full health, no effects, fresh mod data, at the spawn.
     */
    public static ServerPlayer resetDev() {
        run("close");
        ServerPlayer dev = player("Dev");
        ShadowService.forget(dev);
        dev.setData(ModAttachments.SHADOW_DATA, new ShadowData());
        for (int i = 0; i < dev.getInventory().getContainerSize(); i++) dev.getInventory().setItem(i, ItemStack.EMPTY);
        dev.getInventory().selected = 0;
        dev.removeAllEffects();
        dev.setHealth(dev.getMaxHealth());
        dev.teleportTo(server().overworld(), 0.5, 64, 0.5, 0, 0);
        ShadowService.sync(dev);
        run("tick");
        return dev;
    }

    /** Clicks the open screen where the given text is drawn, as the `screen` verb lists it. */
    public static String click(String text) {
        return click(text, false);
    }

    /** Clicks the middle of a drawn text (a button's label is centred on it; the font is 6 px a character). */
    public static String clickMiddle(String text) {
        return click(text, true);
    }

    private static String click(String text, boolean middle) {
        for (String line : run("screen").split("\\R")) {
            String[] w = line.strip().split("\\s+", 2);
            if (w.length == 2 && w[1].contains(text) && w[0].matches("-?\\d+,-?\\d+")) {
                String[] xy = w[0].split(",");
                int dx = middle ? w[1].length() * 3 : 1, dy = middle ? 4 : 1;
                return run("click " + (Integer.parseInt(xy[0]) + dx) + " " + (Integer.parseInt(xy[1]) + dy));
            }
        }
        throw new AssertionError("no text " + text + " on the screen");
    }

    /** Summons as the player (`summon <what>`, id and optional position) and returns the entity the console names. */
    @SuppressWarnings("unchecked")
    public static <T extends Entity> T summon(String name, String what) {
        String out = run("as " + name + " summon " + what);
        Matcher m = Pattern.compile("summoned #(\\d+)").matcher(out);
        if (!m.find()) throw new AssertionError(out);
        return (T) player(name).level().getEntity(Integer.parseInt(m.group(1)));
    }

    /** Sends a payload to the server as the named player's client would. */
    public static void sendAs(String name, CustomPacketPayload payload) {
        Supplier<ServerPlayer> sender = LocalNetwork.serverSender;
        LocalNetwork.serverSender = () -> player(name);
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            LocalNetwork.serverSender = sender;
        }
    }
}
