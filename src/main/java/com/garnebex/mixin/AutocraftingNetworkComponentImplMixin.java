package com.garnebex.mixin;

import com.refinedmods.refinedstorage.api.autocrafting.calculation.CancellationToken;
import com.refinedmods.refinedstorage.api.network.autocrafting.AutocraftingNetworkComponent;
import com.refinedmods.refinedstorage.api.network.impl.autocrafting.AutocraftingNetworkComponentImpl;
import com.refinedmods.refinedstorage.api.resource.ResourceKey;
import com.refinedmods.refinedstorage.api.storage.Actor;
import com.garnebex.AutocraftBreaker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Disjoncteur local sur le chemin SYNCHRONE (un Exporter ou une Interface en
 * mode autocraft qui gele le serveur). Voir AutocraftBreaker pour le principe.
 *
 * Une ressource suspendue est refusee des l'entree d'ensureTask, avant tout
 * calcul.
 *
 * STARTED_AT est pose et lu dans le meme appel, sur le meme thread ; l'appel
 * suivant le repose de toute facon.
 */
@Mixin(value = AutocraftingNetworkComponentImpl.class, remap = false)
public class AutocraftingNetworkComponentImplMixin {

    /**
     * Setting a return value here cancels ensureTask before RS runs any calculation.
     */
    @Inject(method = "ensureTask", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
    private void rsact$breakerCheck(
        final ResourceKey resource,
        final long amount,
        final Actor actor,
        final CancellationToken token,
        final CallbackInfoReturnable<AutocraftingNetworkComponent.EnsureResult> cir
    ) {
        // Keyed on this component, so a suspension on one network never blocks another. A refused
        // call leaves STARTED_AT unset, and the RETURN hook does not run for it.
        if (AutocraftBreaker.isOpen(this, resource)) {
            cir.setReturnValue(AutocraftingNetworkComponent.EnsureResult.MISSING_RESOURCES);
            return;
        }

        AutocraftBreaker.STARTED_AT.set(System.currentTimeMillis());
    }

    /**
     * Ne disjoncte que l'ABANDON au plafond. Une ressource absente mais
     * calculee sans interruption reste relancable a volonte.
     */
    @Inject(method = "ensureTask", at = @At("RETURN"), require = 1, remap = false)
    private void rsact$breakerRecord(
        final ResourceKey resource,
        final long amount,
        final Actor actor,
        final CancellationToken token,
        final CallbackInfoReturnable<AutocraftingNetworkComponent.EnsureResult> cir
    ) {
        final Long startedAt = AutocraftBreaker.STARTED_AT.get();
        // Cleared before any early return, so no timestamp outlives this call on the thread.
        AutocraftBreaker.STARTED_AT.remove();

        // A null start means HEAD recorded nothing for this call, so no duration can be computed.
        if (cir.getReturnValue() != AutocraftingNetworkComponent.EnsureResult.MISSING_RESOURCES || startedAt == null) {
            return;
        }

        // Seul un calcul interrompu (jeton annule) ouvre le disjoncteur.
        if (token != null && token.isCancelled()) {
            // Elapsed time only feeds the log. Started at 1000 and returned at 11 000 gives 10 000
            // ms. A call without a token never trips.
            AutocraftBreaker.trip(this, resource, System.currentTimeMillis() - startedAt);
        }
    }
}
