// Stand-in de ModConfig de NeoForge
package net.neoforged.fml.config;

public final class ModConfig {

    public enum Type {
        COMMON
    }
}
