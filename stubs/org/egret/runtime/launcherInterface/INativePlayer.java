// Stand-in for the Egret native runtime's INativePlayer (the engine is not served).
// Only the nested callback interface that MainActivity registers is kept.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    /** A native function the game's JavaScript calls by name. */
    interface INativeInterface {
        void callback(String message);
    }
}
