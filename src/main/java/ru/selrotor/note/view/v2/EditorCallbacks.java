package ru.selrotor.note.view.v2;

import java.util.ArrayList;

import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.note.event.EventInfo;

public interface EditorCallbacks {
	/**
	 * Set state for Note Window
	 * @param state - editor state from {@link State}
	 */
	public void moveToState(State state);

	/**
	 * @return configured EventArrow
	 */
	public EventArrow getEventArrow();

	/**
	 * @return - control panel
	 */
	public ControlPanel getControlPanel();

	/**
	 * Request Save of Note
	 * @param attaches - List of SPAttaches, for control of inserted attaches, <b>if null, get all attaches from SPNote</b>
	 */
	public void requestSave(ArrayList<SPAttach> attaches);
	
	/**
	 * Request Save of Note
	 * @param event - EventInfo for control, setup event by this, not this from SPNote
	 */
	public void requestSave(EventInfo event);
	
	/**
	 * Request Close Note
	 * if not finished unsaved edits, show dialog
	 */
	public void requestClose();
	
	/**
	 * Request Close Note
	 * if not finished unsaved edits, show dialog
	 * @param event - EventInfo for control
	 */
	public void requestClose(EventInfo event);

	/**
	 * Each state maps to a fixed int through toInt and fromInt; keep both switches in step when
	 * adding a state, since any unmatched value falls back to UNDEFINED.
	 */
	public enum State {UNDEFINED, PREVIOUS, PREVIEW, EDIT_TEXT, EDIT_EVENT, GALLERY, HISTORY;
		/**
		 * UNDEFINED and any state not listed map to -1, the same value fromInt reads back as
		 * UNDEFINED.
		 */
		public int toInt() {
			int i = -1;
			switch(this) {
			case PREVIOUS:
				i = 0;
				break;
			case PREVIEW:
				i = 1;
				break;
			case EDIT_TEXT:
				i = 2;
				break;
			case EDIT_EVENT:
				i = 3;
				break;
			case GALLERY:
				i = 4;
				break;
			case HISTORY:
				i = 5;
				break;
			default:
				i = -1;
			}
			return i;
		}
		/**
		 * Out-of-range values such as 6 or -2 give UNDEFINED rather than throwing, so a stored int
		 * always decodes to some state.
		 */
		public static State fromInt(int s) {
			switch(s) {
			case -1:
				return UNDEFINED;
			case 0:
				return PREVIOUS;
			case 1:
				return PREVIEW;
			case 2:
				return EDIT_TEXT;
			case 3:
				return EDIT_EVENT;
			case 4:
				return GALLERY;
			case 5:
				return HISTORY;
			default:
				return UNDEFINED;
			}
		}
	}
}
