/*
 * Holds a sound's id and source strings, empty when built and set to null by release.
 */
package com.belbevo.UI;

public class Sound implements SoundInterface {
    public String id;
    public String src;

    public Sound() {
        this.id = "";
        this.src = "";
    }

    @Override
    public void release() {
        this.id = null;
        this.src = null;
    }
}
