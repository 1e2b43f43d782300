// Stand-in de ModContainer de NeoForge : la config d'un mod dans config/ du dossier de jeu
package net.neoforged.fml;

import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {

    private final String modId;

    public ModContainer(final String modId) {
        this.modId = modId;
    }

    /**
     * Loads the file at once, whereas NeoForge only registers it here and loads it later.
     */
    public void registerConfig(final ModConfig.Type type, final ModConfigSpec spec) {
        spec.load(Path.of("config", modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml"));
    }
}
