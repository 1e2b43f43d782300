package com.garnebex;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;

/**
 * Patch du plafond de calcul d'autocraft de Refined Storage.
 *
 * RS expire tout calcul au bout de 5000 ms (TimeoutableCancellationToken.isCancelled).
 *
 * RS fait tourner deux sortes de calcul :
 *   - la previsualisation (pool de threads dedie de RS) ;
 *   - le lancement d'une vraie tache (clic "Start", Exporter en autocraft,
 *     Interface en autocraft) : ce calcul s'execute DIRECTEMENT SUR LE THREAD
 *     SERVEUR, qui reste gele pendant toute sa duree.
 *
 * On rend donc deux plafonds distincts.
 */
@Mod(GarneBex.MODID)
public class GarneBex {

    public static final String MODID = "garnebex";
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Nom de la classe cible : TimeoutableCancellationToken de RS. */
    public static final String TARGET_CLASS =
        "com.refinedmods.refinedstorage.api.network.impl.autocrafting.TimeoutableCancellationToken";

    /**
     * Classe du disjoncteur : c'est elle qui porte ensureTask. Si RS la deplace
     * ou la renomme, le mixin n'est plus applique, alors on le dit des le
     * demarrage (meme schema que TARGET_CLASS).
     */
    public static final String BREAKER_TARGET_CLASS =
        "com.refinedmods.refinedstorage.api.network.impl.autocrafting.AutocraftingNetworkComponentImpl";

    /**
     * Prefixe du nom des threads du pool de calcul de RS : sert a distinguer
     * la previsualisation du calcul sur le thread serveur.
     */
    private static final String RS_POOL_THREAD_PREFIX = "refinedstorage-autocrafting-";

    /** Plafond d'origine de RS : 5000 ms. */
    public static final long VANILLA_TIMEOUT_MS = 5000L;

    /**
     * Defauts quand la config est indisponible. Servent aussi de defauts aux
     * .defineInRange de ci-dessous.
     */
    private static final long DEFAULT_ASYNC_MS = 30_000L;
    /**
     * Each default must stay inside its own range below: sync 1000..30000, async 1000..600000.
     */
    private static final long DEFAULT_SYNC_MS  = 10_000L;

    private static final ModConfigSpec.LongValue ASYNC_MS;
    private static final ModConfigSpec.LongValue SYNC_MS;
    private static final ModConfigSpec.IntValue RETRY_COOLDOWN_S;
    private static final int DEFAULT_RETRY_COOLDOWN_S = 60;
    private static final ModConfigSpec SPEC;

    static {
        final ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment(
            "Delai maximum, en millisecondes, pour un calcul lance sur le POOL DE THREADS dedie",
            "de Refined Storage : previsualisation d'une recette et calcul du montant maximum.",
            "Le thread serveur n'attend jamais ces calculs-la : une valeur elevee ne peut pas",
            "declencher le watchdog. Valeur d'origine de RS : 5000.",
            "",
            "Limite pratique : le pool ne compte que 4 threads, avec une file d'attente de 2 et",
            "une AbortPolicy. Plus le delai est long, plus un calcul lourd occupe un thread, et",
            "les requetes en surnombre sont rejetees."
        );

        ASYNC_MS = builder.defineInRange("previewCalculationTimeoutMs", DEFAULT_ASYNC_MS, 1000L, 600_000L);

        builder.comment(
            "Delai maximum, en millisecondes, pour un calcul qui s'execute SUR LE THREAD SERVEUR :",
            "le clic 'Start' d'un autocraft, une Interface ou un Exporter en mode autocraft.",
            "Ces chemins appellent le calculateur en synchrone (verifie au bytecode de RS 2.0.9) :",
            "pendant toute cette duree, LE SERVEUR EST GELE.",
            "",
            "La borne haute est volontairement fixee a 30000, tres en dessous du watchdog de 180 s.",
            "Un Exporter en mode autocraft sur une recette non calculable relance le calcul a chaque",
            "tick ou il manque des ressources : le gel se repete alors en boucle. N'augmente cette",
            "valeur que si tu sais qui declenche le calcul.",
            "",
            "Si la previsualisation passe mais que 'Start' echoue, c'est CE reglage qu'il faut",
            "augmenter -- ou, mieux, aplatir la recette : crafter les intermediaires une fois, ou",
            "passer les etapes profondes en patterns 'processing'."
        );

        SYNC_MS = builder.defineInRange("serverThreadCalculationTimeoutMs", DEFAULT_SYNC_MS, 1000L, 30_000L);

        builder.comment(
            "Duree, en secondes, pendant laquelle un autocraft AUTOMATIQUE (Exporter, Interface,",
            "Constructor en mode autocraft) est suspendu apres avoir atteint le plafond ci-dessus.",
            "Sans ce frein, RS relance le meme calcul a chaque manque de ressources et gele le",
            "serveur a chaque fois, en boucle. Pendant la suspension, RS repond simplement",
            "'ressources manquantes'. Chaque suspension est signalee par un WARN dans les logs.",
            "Le clic 'Start' d'un joueur n'est jamais suspendu. 0 = desactive (comportement RS)."
        );

        // The range is 0..3600 s. The largest value gives 3 600 000 ms once converted, far inside
        // a long.
        RETRY_COOLDOWN_S = builder.defineInRange("serverThreadRetryCooldownSeconds", DEFAULT_RETRY_COOLDOWN_S, 0, 3600);

        SPEC = builder.build();
    }

    public GarneBex(final ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, SPEC);

        try {
            // With initialize=false this only checks presence. Both checks log and let loading
            // continue; neither one throws.
            Class.forName(BREAKER_TARGET_CLASS, false, GarneBex.class.getClassLoader());
        } catch (ClassNotFoundException | LinkageError e) {
            // Sans cette classe, le disjoncteur ne s'applique pas : on le signale.
            LOGGER.error(
                "RS AUTOCRAFT TIMEOUT : la classe {} est introuvable -- le disjoncteur des autocrafts automatiques est INACTIF.",
                BREAKER_TARGET_CLASS
            );
        }

        try {
            // initialize=false : la classe n'est chargee que pour confirmer sa
            // presence. On ne l'initialise pas ici.
            Class.forName(TARGET_CLASS, false, GarneBex.class.getClassLoader());
            LOGGER.info(
                "RS Autocraft Timeout : classe cible trouvee, le plafond de {} ms de Refined Storage sera remplace.",
                VANILLA_TIMEOUT_MS
            );
        } catch (ClassNotFoundException | LinkageError e) {
            LOGGER.error(
                "RS AUTOCRAFT TIMEOUT INACTIF : la classe {} est introuvable. Refined Storage l'a probablement deplacee ou renommee. Le mod ne fait plus RIEN et le plafond reste a {} ms -- le mixin doit etre recible.",
                TARGET_CLASS, VANILLA_TIMEOUT_MS
            );
        }
    }

    /**
     * Delai, en ms, accorde au calcul en cours.
     * Scinde en deux selon le thread : pool de RS (ASYNC_MS) ou thread serveur (SYNC_MS).
     */
    public static long timeoutMs() {
        // Only the thread name picks the path. Any thread without the RS pool prefix, the server
        // thread included, gets SYNC_MS.
        final boolean onPool = Thread.currentThread().getName().startsWith(RS_POOL_THREAD_PREFIX);

        // The config is read on every call and nothing is cached here, so a changed value applies
        // at the next isCancelled check.
        final long value = onPool ? read(ASYNC_MS, DEFAULT_ASYNC_MS) : read(SYNC_MS, DEFAULT_SYNC_MS);

        // Atteste, une fois sur chaque chemin, qu'un calcul reel passe bien par
        // le mixin.
        final AtomicBoolean flag = onPool ? ASYNC_LOGGED : SYNC_LOGGED;
        // The plain get() skips the CAS once the message is logged. compareAndSet makes sure only
        // one racing thread logs per path.
        if (!flag.get() && flag.compareAndSet(false, true)) {
            LOGGER.info(
                "RS Autocraft Timeout actif ({}) : plafond porte de {} ms a {} ms.",
                onPool ? "pool RS, previsualisation" : "thread serveur, lancement de tache",
                VANILLA_TIMEOUT_MS,
                value
            );
        }

        return value;
    }

    /** Delai de suspension du disjoncteur, en ms. Lu a chaque disjonction. */
    public static long retryCooldownMs() {
        try {
            // The int value is widened by the long multiply: 60 s gives 60 000 ms.
            return RETRY_COOLDOWN_S.get() * 1000L;
        } catch (final RuntimeException e) {
            // The fallback matches read(): the config may not be loaded yet.
            return DEFAULT_RETRY_COOLDOWN_S * 1000L;
        }
    }

    /**
     * These are set after the static block in textual order. Nothing in that block may call
     * timeoutMs().
     */
    private static final AtomicBoolean ASYNC_LOGGED = new AtomicBoolean(false);
    private static final AtomicBoolean SYNC_LOGGED  = new AtomicBoolean(false);

    private static long read(final ModConfigSpec.LongValue value, final long fallback) {
        try {
            return value.get();
        } catch (final RuntimeException e) {
            // .get() lance si la config n'est pas encore chargee : on repasse
            // sur les defauts.
            return fallback;
        }
    }
}
