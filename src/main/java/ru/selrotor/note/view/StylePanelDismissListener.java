/*
 * Collapses the note view's style panel whenever the popup window it is attached to is dismissed.
 */
package ru.selrotor.note.view;

import android.widget.PopupWindow;

class StylePanelDismissListener implements PopupWindow.OnDismissListener {
	final SPNoteView.StylePanel stylePanel;
	final SPNoteView noteView;

	StylePanelDismissListener(SPNoteView.StylePanel stylePanel, SPNoteView noteView) {
		this.stylePanel = stylePanel;
		this.noteView = noteView;
	}

	@Override
	public void onDismiss() {
		stylePanel.collapse();
	}
}
