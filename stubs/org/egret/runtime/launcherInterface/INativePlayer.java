// Stand-in for the Egret native engine's player interface (a host program, not rebuilt here):
// only the callback type the app registers for messages coming from the game.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
