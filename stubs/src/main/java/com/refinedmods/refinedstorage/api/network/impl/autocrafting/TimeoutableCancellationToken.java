// Stand-in de TimeoutableCancellationToken de Refined Storage 2 : le plafond fixe de 5000 ms
package com.refinedmods.refinedstorage.api.network.impl.autocrafting;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;

public class TimeoutableCancellationToken implements CancellationToken {

    private final long createdAt = System.currentTimeMillis();

    @Override
    public boolean isCancelled() {
        return System.currentTimeMillis() - createdAt > 5000L;
    }
}
