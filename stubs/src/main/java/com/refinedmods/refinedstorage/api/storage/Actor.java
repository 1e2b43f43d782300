// Stand-in de Actor de Refined Storage 2
package com.refinedmods.refinedstorage.api.storage;

public interface Actor {
    Actor EMPTY = new Actor() {
    };
}
