/*
 * Static bridge to native routines that set, commit, defer and read parameters, send commands,
 * toggle and poke an audio effect passed as a plain Object; commandFromHolder is the only logic
 * written in Java.
 */
package com.lanvobex.equalizer.eq;

import app.EffectHolder;

import android.media.audiofx.AudioEffect;

public class PeqNativeUtils {

	public static native int setParameter(Object effect, byte[] params);


	public static native int setParameterCommit(Object effect);

	public static int commandFromHolder(EffectHolder effectHolder, byte[] cmdData, byte[] reply) {
		AudioEffect audioEffect = effectHolder.audioEffect;
		// Without an AudioEffect in the holder, -1 is returned and no native call is made.
		if (audioEffect != null) {
			return command(audioEffect, 5, cmdData, reply);
		}
		return -1;
	}

	public static native int command(Object effect, int cmdCode, byte[] cmdData, byte[] reply);


	public static native int setEnabled(Object effect, boolean enabled);































	public static native int setParameterDeferred(Object effect, byte[] params);
	public static native int getParameter(Object effect, byte[] param, byte[] value);

	public static native int poke_fx(Object effect);
}
