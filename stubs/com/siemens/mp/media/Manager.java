/*
 * Stand-in for the Siemens media API (com.siemens.mp.media), which no registry serves. Only what
 * GameCanvas calls is here; it hands on to MicroEmulator's javax.microedition.media, which plays
 * MIDI through javax.sound.midi.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

/** Creates players for media data. */
public final class Manager {
    private Manager() {
    }

    /** Create a player for the data in the stream, of the given content type (e.g. audio/midi). */
    public static Player createPlayer(InputStream stream, String type)
            throws IOException, MediaException {
        return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
    }
}
