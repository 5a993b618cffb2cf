/*
 * Stand-in for the phone maker's speaker: there is no audio here. It keeps only the state that
 * the game reads: 0 while playing after play, 1 once stopped.
 */
package com.nokia.mid.sound;

public class Sound {

    private int state = 1;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = 1;
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }

    public void setSoundListener(SoundListener listener) {
    }
}
