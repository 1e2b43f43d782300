// Stand-in de ResourceKey de Refined Storage 2
package com.refinedmods.refinedstorage.api.resource;

public interface ResourceKey {
}
