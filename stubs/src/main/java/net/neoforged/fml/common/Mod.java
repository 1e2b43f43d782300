// Stand-in de l'annotation @Mod de NeoForge
package net.neoforged.fml.common;

public @interface Mod {
    String value();
}
