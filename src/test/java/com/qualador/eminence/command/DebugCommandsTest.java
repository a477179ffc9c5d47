/*
 * In debug mode, checks the DPS meter and the command file read from the server directory. The
 * meter refuses to run without an active character; at level 10 it reports a positive total with
 * no errors. A written command file is consumed, and its "@10" line runs after a delay.
 */
package com.qualador.eminence.command;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.qualador.eminence.Game;
import com.qualador.eminence.network.Payloads;
import com.qualador.eminence.progression.ShadowService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIfSystemProperty;

/** Debug mode (-Deminence.debug=true, its own test run in pom.xml): the DPS meter and the command file. */
@EnabledIfSystemProperty(named = "eminence.debug", matches = "true")
class DebugCommandsTest {
    @Test
    void theDpsMeterCastsEverySlotAtItsDummyAndReportsTheDamage() {
        Game.resetDev();
        assertTrue(Game.run("/eminence dps 1").contains("No active character"));
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick", "/eminence level 10");
        assertTrue(Game.run("/eminence dps 1").contains("DPS meter running for 1s"));
        String out = Game.run("tick 60");
        // The 60 ticks outlast the 1 s (20 tick) run, and the capture is the integer total after
        // the fixed prefix.
        Matcher m = Pattern.compile("DPS shadow lvl 10: total (\\d+)").matcher(out);
        assertTrue(m.find(), out);
        assertTrue(Integer.parseInt(m.group(1)) > 0, out);
        assertFalse(out.contains("error:"), out);
    }

    @Test
    void aDroppedCommandFileRunsOnceWithItsDelays() throws Exception {
        ServerPlayer dev = Game.resetDev();
        Game.sendAs("Dev", new Payloads.ChooseFaction("garden"));
        Game.run("tick");
        Path file = Game.server().getServerDirectory().resolve("eminence_cmds.txt");
        // A "#" line, a line run at once and a line delayed by "@10"; within 5 ticks the file is
        // gone and level is 12, and 11 more ticks cover the delay to 14.
        Files.write(file, List.of("# set up", "/eminence level 12", "@10 /eminence level 14"));
        Game.run("tick 5");
        assertFalse(Files.exists(file));
        assertTrue(ShadowService.data(dev).current().level() == 12);
        Game.run("tick 11");
        assertTrue(ShadowService.data(dev).current().level() == 14);
    }
}
