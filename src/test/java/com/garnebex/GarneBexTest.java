/*
 * Tests the mod's config and its thread-dependent calculation ceiling. load writes
 * config/garnebex-common.toml under the working directory and then starts the mod, and
 * AutocraftBreakerTest uses it too, so each test writes or deletes the file before reading it.
 */
package com.garnebex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.TimeoutableCancellationToken;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModContainer;

import org.junit.jupiter.api.Test;

class GarneBexTest {

    private static final Path CONFIG = Path.of("config", "garnebex-common.toml");

    // Ecrit la config puis demarre le mod comme NeoForge.
    static void load(final long previewMs, final long serverMs, final int cooldownS) throws IOException {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, "previewCalculationTimeoutMs = " + previewMs + "\nserverThreadCalculationTimeoutMs = " + serverMs
            + "\nserverThreadRetryCooldownSeconds = " + cooldownS);
        new GarneBex(new ModContainer(GarneBex.MODID));
    }

    /**
     * Busy-waits on a fresh token and returns how many ms passed before it reported cancellation
     * on the calling thread.
     */
    private static long cutAfterMs() {
        final long start = System.currentTimeMillis();
        final CancellationToken token = new TimeoutableCancellationToken();
        while (!token.isCancelled()) {
            Thread.onSpinWait();
        }
        return System.currentTimeMillis() - start;
    }

    @Test
    void startWritesTheConfigThenReadsEditedValues() throws Exception {
        // With no file present, starting the mod must write one holding the defaults checked
        // below.
        Files.deleteIfExists(CONFIG);
        new GarneBex(new ModContainer(GarneBex.MODID));
        final String written = Files.readString(CONFIG);
        assertTrue(written.contains("previewCalculationTimeoutMs = 30000") && written.contains("serverThreadCalculationTimeoutMs = 10000")
            && written.contains("serverThreadRetryCooldownSeconds = 60"), written);

        load(2000, 1234, 7);
        assertEquals(1234, GarneBex.timeoutMs());
        // The cooldown is read in seconds (7) and given back in ms (7000).
        assertEquals(7000, GarneBex.retryCooldownMs());
    }

    @Test
    void ceilingDependsOnTheThread() throws Exception {
        load(1500, 1000, 60);
        final long[] previewMs = new long[1];
        // The pool thread's name gets the 1500 ms preview ceiling, while this test thread gets the
        // 1000 ms server ceiling, and both are measured at the same time.
        final Thread pool = new Thread(() -> previewMs[0] = cutAfterMs(), "refinedstorage-autocrafting-0");
        pool.start();
        final long serverMs = cutAfterMs();
        pool.join();
        // The 400 ms margin above each ceiling allows for scheduling delay.
        assertTrue(serverMs >= 1000 && serverMs < 1400, "thread serveur : " + serverMs);
        assertTrue(previewMs[0] >= 1500 && previewMs[0] < 1900, "pool RS : " + previewMs[0]);
    }
}
