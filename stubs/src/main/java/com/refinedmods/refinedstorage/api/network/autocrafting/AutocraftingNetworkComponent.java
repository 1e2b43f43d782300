// Stand-in de AutocraftingNetworkComponent de Refined Storage 2
package com.refinedmods.refinedstorage.api.network.autocrafting;

public interface AutocraftingNetworkComponent {

    enum EnsureResult {
        TASK_CREATED,
        MISSING_RESOURCES
    }
}
