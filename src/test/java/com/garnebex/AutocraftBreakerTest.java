/*
 * Checks that a calculation cut by the server-thread ceiling suspends later calculations for that
 * network and resource only, for as long as the retry cooldown lasts. Each test first reloads the
 * config through GarneBexTest.load, which sets a 1000 ms ceiling for the test thread. LOOP's
 * pattern needs LOOP itself, and that is what makes a calculation run until the ceiling cuts it.
 * The other tests check that a plain missing resource, a zero cooldown and an expired cooldown do
 * not stop a later calculation from running.
 */
package com.garnebex;

import static com.garnebex.GarneBexTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent.EnsureResult;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.AutocraftingNetworkComponentImpl;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.TimeoutableCancellationToken;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import org.junit.jupiter.api.Test;

class AutocraftBreakerTest {

    /**
     * Anonymous classes compare by identity, so LOOP and OTHER are distinct keys.
     */
    private static final ResourceKey LOOP = new ResourceKey() {
    };
    private static final ResourceKey OTHER = new ResourceKey() {
    };

    // La recette de LOOP boucle : seul le plafond l'arrete.
    private static AutocraftingNetworkComponentImpl network() {
        final AutocraftingNetworkComponentImpl network = new AutocraftingNetworkComponentImpl();
        network.addPattern(LOOP, LOOP);
        return network;
    }

    private static EnsureResult ensure(final AutocraftingNetworkComponentImpl network, final ResourceKey resource) {
        return network.ensureTask(resource, 1, Actor.EMPTY, new TimeoutableCancellationToken());
    }

    @Test
    void cutCalculationSuspendsThatNetworkAndResourceOnly() throws Exception {
        load(30_000, 1000, 60);
        final AutocraftingNetworkComponentImpl network = network();
        final AutocraftingNetworkComponentImpl other = network();
        // This call runs until the 1000 ms ceiling cancels it, and the calculation reports the cut
        // as MISSING_RESOURCES.
        assertEquals(EnsureResult.MISSING_RESOURCES, ensure(network, LOOP));

        // Avec du stock, un calcul reussirait : un refus prouve qu'il n'a pas eu lieu.
        network.insert(LOOP, 1);
        network.insert(OTHER, 1);
        other.insert(LOOP, 1);
        assertEquals(EnsureResult.MISSING_RESOURCES, ensure(network, LOOP));
        assertEquals(EnsureResult.TASK_CREATED, ensure(network, OTHER));
        assertEquals(EnsureResult.TASK_CREATED, ensure(other, LOOP));
    }

    @Test
    void simplyMissingResourceNeverTrips() throws Exception {
        load(30_000, 1000, 60);
        final AutocraftingNetworkComponentImpl network = network();
        // OTHER has no pattern, so this fails at once, before any ceiling is reached, and suspends
        // nothing.
        assertEquals(EnsureResult.MISSING_RESOURCES, ensure(network, OTHER));
        network.insert(OTHER, 1);
        assertEquals(EnsureResult.TASK_CREATED, ensure(network, OTHER));
    }

    @Test
    void zeroCooldownNeverSuspends() throws Exception {
        // With a cooldown of 0 s, nothing stays suspended after the cut.
        load(30_000, 1000, 0);
        final AutocraftingNetworkComponentImpl network = network();
        assertEquals(EnsureResult.MISSING_RESOURCES, ensure(network, LOOP));
        network.insert(LOOP, 1);
        assertEquals(EnsureResult.TASK_CREATED, ensure(network, LOOP));
    }

    @Test
    void expiredSuspensionCalculatesAgain() throws Exception {
        load(30_000, 1000, 1);
        final AutocraftingNetworkComponentImpl network = network();
        assertEquals(EnsureResult.MISSING_RESOURCES, ensure(network, LOOP));
        network.insert(LOOP, 1);
        // The 1100 ms sleep outlasts the 1 s cooldown set above.
        Thread.sleep(1100);
        assertEquals(EnsureResult.TASK_CREATED, ensure(network, LOOP));
    }
}
