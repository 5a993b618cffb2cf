/*
 * Stand-in for the phone maker's sound listener type; the game only passes null.
 */
package com.nokia.mid.sound;

public interface SoundListener {
}
