/*
 * Scrolls the station list to the first item under the letter touched on the side bar.
 */
package com.norsato.chezhang.ui;

import com.norsato.ui.myview.sortlist.SideBar;

final class LetterSideBarListener implements SideBar.OnLetterChangedListener {
	final PoiEditPageActivity activity;

	LetterSideBarListener(PoiEditPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onTouchingLetterChanged(String s) {
		// Only the first char is used; an empty string throws here.
		int position = this.activity.sortAdapter.getPositionForSection(s.charAt(0));

		// -1 means the letter has no section, so the list stays where it is.
		if (position != -1)
			activity.listView.setSelection(position);
	}
}
