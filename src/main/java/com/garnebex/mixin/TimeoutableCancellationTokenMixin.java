/*
 * Replaces the 5000 ms literal in the token's isCancelled with GarneBex.timeoutMs, so pool and
 * server-thread calculations get separate ceilings.
 */
package com.garnebex.mixin;

import com.garnebex.GarneBex;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

/**
 * Remplace le seuil de 5000 ms dans le garde de TimeoutableCancellationToken.
 */
@Mixin(targets = GarneBex.TARGET_CLASS, remap = false)
public class TimeoutableCancellationTokenMixin {

    /**
     * With require = 1, Mixin fails if isCancelled holds no matching constant.
     */
    @ModifyConstant(
        method   = "isCancelled",
        constant = @Constant(longValue = GarneBex.VANILLA_TIMEOUT_MS),
        require  = 1,
        remap    = false
    )
    private long rsact$replaceTimeout(final long original) {
        // Read on each call, so the current thread and config decide the limit.
        return GarneBex.timeoutMs();
    }
}
