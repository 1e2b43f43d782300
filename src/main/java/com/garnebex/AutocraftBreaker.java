package com.garnebex;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.Logger;

/**
 * Disjoncteur local sur le chemin SYNCHRONE (un Exporter ou une Interface en
 * mode autocraft qui gele le serveur).
 *
 * Principe : une machine autocraft ne demande un calcul que lorsqu'elle manque
 * de ressources. Sur une recette qui abandonne au plafond, chaque tentative
 * coute le plafond en pur temps serveur.
 *
 * Ce disjoncteur repond "ressources manquantes" SANS lancer le calcul pendant
 * une courte fenetre, par (reseau, ressource).
 *
 * - Le clic "Start" du joueur n'est jamais suspendu.
 *
 * L'etat est tenu dans un WeakHashMap a cle faible sur le composant reseau :
 * quand un composant disparait, son entree avec.
 */
public final class AutocraftBreaker {

    private AutocraftBreaker() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Instant d'entree dans ensureTask, transmis du mixin HEAD au mixin RETURN. */
    public static final ThreadLocal<Long> STARTED_AT = new ThreadLocal<>();

    /**
     * Outer keys are network components, held weakly. Each inner map goes from resource to the
     * instant, in ms, when its suspension ends. Touch it only under the class lock, since neither
     * map is thread-safe.
     */
    private static final Map<Object, Map<Object, Long>> OPEN = new WeakHashMap<>();

    public static synchronized boolean isOpen(final Object network, final Object resource) {
        final Map<Object, Long> byResource = OPEN.get(network);
        if (byResource == null) {
            return false;
        }

        final Long until = byResource.get(resource);
        if (until == null) {
            return false;
        }

        // The comparison is strict, so the suspension is over at exactly the end instant. An
        // expired entry is removed below so it is not checked again.
        if (System.currentTimeMillis() < until) {
            return true;
        }

        byResource.remove(resource);
        return false;
    }

    public static synchronized void trip(final Object network, final Object resource, final long elapsedMs) {
        final long cooldownMs = GarneBex.retryCooldownMs();
        // With a cooldown of 0 nothing is stored, so the next shortage runs the full calculation
        // again. Only the warning remains.
        if (cooldownMs <= 0L) {
            LOGGER.warn(
                "RS Autocraft Timeout : autocraft automatique de {} abandonne apres {} ms sur le thread serveur (plafond atteint). Disjoncteur desactive : il sera relance au prochain manque.",
                resource,
                elapsedMs
            );
            return;
        }

        final long now = System.currentTimeMillis();
        final Map<Object, Long> byResource = OPEN.computeIfAbsent(network, key -> new HashMap<>());

        // Ne stocker que des suspensions encore actives.
        byResource.values().removeIf(until -> until <= now);
        // A new trip replaces the end instant and does not add to it. With 60 s, a trip at 10 000
        // ms suspends until 70 000 ms.
        byResource.put(resource, now + cooldownMs);

        LOGGER.warn(
            "RS Autocraft Timeout : autocraft automatique de {} abandonne apres {} ms sur le thread serveur (plafond atteint) -- serveur gele pendant tout ce temps. Nouvelles tentatives suspendues {} s. Cause probable : un Exporter, une Interface ou un Constructor en mode autocraft sur une recette trop profonde. Aplatir la recette (crafter les intermediaires, patterns 'processing') ou retirer l'upgrade d'autocraft.",
            resource,
            elapsedMs,
            cooldownMs / 1000L
        );
    }
}
