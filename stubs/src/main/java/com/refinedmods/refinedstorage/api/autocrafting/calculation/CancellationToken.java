// Stand-in de CancellationToken de Refined Storage 2
package com.refinedmods.refinedstorage.api.autocrafting.calculation;

public interface CancellationToken {
    boolean isCancelled();
}
