/*
 * Stand-in for the Siemens media API (com.siemens.mp.media), which no registry serves. Only what
 * GameCanvas calls is here; each call hands on to a MicroEmulator javax.microedition.media player.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

/** Plays one piece of media; made by Manager.createPlayer. */
public class Player {
    private final javax.microedition.media.Player player;

    Player(javax.microedition.media.Player player) {
        this.player = player;
    }

    /** How often to play: -1 repeats until stopped. */
    public void setLoopCount(int count) {
        player.setLoopCount(count);
    }

    public void start() throws MediaException {
        player.start();
    }

    public void stop() throws MediaException {
        player.stop();
    }

    public void deallocate() {
        player.deallocate();
    }

    public void close() {
        player.close();
    }
}
