// Stand-in de AutocraftingNetworkComponentImpl de Refined Storage 2 : stock, patterns et calcul d'un autocraft
package com.refinedmods.refinedstorage.api.network.impl.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutocraftingNetworkComponentImpl implements AutocraftingNetworkComponent {

    private final Map<ResourceKey, Long> stored = new HashMap<>();
    private final Map<ResourceKey, List<ResourceKey>> patterns = new HashMap<>();

    public void insert(final ResourceKey resource, final long amount) {
        stored.merge(resource, amount, Long::sum);
    }

    // Un craft donne une unite de output et prend une unite de chaque entree.
    public void addPattern(final ResourceKey output, final ResourceKey... inputs) {
        patterns.put(output, List.of(inputs));
    }

    /**
     * Unlike Refined Storage, whose ensureTask starts an autocrafting task once the calculation
     * succeeds, this stub only walks the patterns against a copy of the stock and starts nothing.
     */
    public EnsureResult ensureTask(final ResourceKey resource, final long amount, final Actor actor, final CancellationToken cancellationToken) {
        final Map<ResourceKey, Long> available = new HashMap<>(stored);
        final Deque<Map.Entry<ResourceKey, Long>> needed = new ArrayDeque<>();
        needed.push(Map.entry(resource, amount));
        while (!needed.isEmpty()) {
            if (cancellationToken.isCancelled()) {
                return EnsureResult.MISSING_RESOURCES;
            }
            final Map.Entry<ResourceKey, Long> need = needed.pop();
            final long missing = need.getValue() - Math.min(need.getValue(), available.getOrDefault(need.getKey(), 0L));
            available.merge(need.getKey(), missing - need.getValue(), Long::sum);
            if (missing > 0) {
                final List<ResourceKey> inputs = patterns.get(need.getKey());
                if (inputs == null) {
                    return EnsureResult.MISSING_RESOURCES;
                }
                inputs.forEach(input -> needed.push(Map.entry(input, missing)));
            }
        }
        return EnsureResult.TASK_CREATED;
    }
}
