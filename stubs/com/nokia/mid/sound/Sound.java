package com.nokia.mid.sound;

/**
 * Stand-in for the phone's sound device: it prints what it was asked to play and plays nothing.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;

	private int length;

	public Sound(byte[] data, int type) {
		length = data.length;
	}

	public void play(int loop) {
		System.out.println("Sound: play " + length + " bytes of tone, " + loop + " time(s)");
	}
}
