/*
 * Mutable static state: setLayout or clear changes the pair that every later reader sees, and
 * ANIM_IN and ANIM_OUT start as the push-left resources.
 */
package com.norsato.ui.app;

import com.norsato.chezhang.R;

/**
 * Shared enter and exit animation resources; clear() sets both to 0, meaning no resource.
 */
public final class AnimationUtil {
	public static int ANIM_IN = R.anim.push_left_in;
	public static int ANIM_OUT = R.anim.push_left_out;

	public static void setLayout(final int enterResId, final int exitResId) {
		ANIM_IN = enterResId;
		ANIM_OUT = exitResId;
	}
	
	public static void clear() {
		ANIM_IN = 0;
		ANIM_OUT = 0;
	}
}
