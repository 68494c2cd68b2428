package com.norsato.ui.app;

import com.norsato.chezhang.R;

/**
 * Shared enter and exit animation resources; clear() sets both to 0, meaning no resource.
 */
public final class PageTransition {
	public static int enterAnimRes = R.anim.push_left_in;
	public static int exitAnimRes = R.anim.push_left_out;

	public static void setLayout(final int enterResId, final int exitResId) {
		enterAnimRes = enterResId;
		exitAnimRes = exitResId;
	}
	
	public static void clear() {
		enterAnimRes = 0;
		exitAnimRes = 0;
	}
}
