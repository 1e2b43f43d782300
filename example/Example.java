// Exemple : la part de NeoForge (charger le mod) puis celle de Refined Storage (un Exporter, une previsualisation)
import com.garnebex.GarneBex;
import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.AutocraftingNetworkComponentImpl;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.TimeoutableCancellationToken;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.List;

import net.neoforged.fml.ModContainer;

public class Example {

    /**
     * Records compare by name, so two items with the same name are one key.
     */
    record Item(String name) implements ResourceKey {
    }

    public static void main(final String[] args) throws InterruptedException {
        // Loads config/garnebex-common.toml, writing it with defaults if it is absent, before any
        // calculation below.
        new GarneBex(new ModContainer(GarneBex.MODID));

        final Item log = new Item("buche");
        final Item planks = new Item("planches");
        final Item loop = new Item("boucle");
        final AutocraftingNetworkComponentImpl network = new AutocraftingNetworkComponentImpl();
        network.insert(log, 64);
        // The 64 stored logs cover one planks, so that request ends at once with TASK_CREATED.
        network.addPattern(planks, log);
        // loop needs itself and none is stored, so its calculation runs until the token cancels
        // it.
        network.addPattern(loop, loop);

        // The server ceiling applies on this thread, so the first loop runs for about 10000 ms by
        // default. The next two are refused during the cooldown, and diamant has no pattern, so it
        // fails at once.
        for (final Item resource : List.of(planks, loop, loop, loop, new Item("diamant"))) {
            final long start = System.currentTimeMillis();
            System.out.println("Exporter, " + resource.name() + " : " + network.ensureTask(resource, 1, Actor.EMPTY, new TimeoutableCancellationToken())
                + " en " + (System.currentTimeMillis() - start) + " ms");
        }

        final Thread preview = new Thread(() -> {
            final long start = System.currentTimeMillis();
            final CancellationToken token = new TimeoutableCancellationToken();
            while (!token.isCancelled()) {
                Thread.onSpinWait();
            }
            System.out.println("Previsualisation coupee en " + (System.currentTimeMillis() - start) + " ms");
        }, "refinedstorage-autocrafting-0");
        preview.start();
        preview.join();
    }
}
