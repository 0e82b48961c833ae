/*
 * Loads the cache's note cells through a CursorLoader and keeps the raw cursor. On each load and
 * each change of the search text, show wraps that cursor in a search wrapper and a filter wrapper,
 * and the adapter displays the result. A tap opens the note, event or attachment in Editor; while
 * multiselect is on, a tap toggles the cell's selection instead. The selection flag is stored in
 * the cache rows, so setMultiselect clears it for all cells on entry and on exit. Back first
 * leaves multiselect, then clears the search, and only then goes to the host.
 */
package ru.selrotor.notepad;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ru.bossnote.R;
import ru.selrotor.cache.Cache;
import ru.selrotor.data.SPDM;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.phone.BackListeningFragment;
import ru.selrotor.settings.Settings;

/**
 * The notepad: every cached note once, sorted as Settings.notepad_sort says, with a search over
 * the note texts and a multiselect delete (a long tap starts it).
 */
public class SP_Notepad extends BackListeningFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Loader ID passed to initLoader below; it must not clash with other loaders of this
	 * fragment's LoaderManager.
	 */
	private static final int ID_LOADER_NOTES = 50;

	private SP_NotepadAdapter adapter;
	/**
	 * Raw cursor from the loader, kept so each new search word can be applied to it; null until
	 * the first load and after a reset.
	 */
	private Cursor notes;
	/**
	 * The wrapper the adapter shows now; the delete button reads its selected note IDs.
	 */
	private FilterCursorWrapper shown;
	private String searchWord = "";
	private boolean multiselect = false;
	private EditText search;
	private View multiselectBar;
	private TextView selected;
	/**
	 * 0 sorts by creation time, 1 by last change; read once in onCreateView and used by both the
	 * adapter and the loader's sort order.
	 */
	private int sortType;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.sp_phone_notepad, container, false);
		ListView list = (ListView) root.findViewById(R.id.notepad_list);
		list.setEmptyView(root.findViewById(R.id.notepad_empty));
		adapter = new SP_NotepadAdapter(getActivity(), null, 0);
		int notepadSort = Settings.load(getActivity()).notepad_sort;
		// 2 and 3 sort by creation, the rest by the last change, as the editor's info panel shows
		sortType = notepadSort == 2 || notepadSort == 3 ? 0 : 1;
		// E.g. notepad_sort 3 gives sortType 0, so the loader orders by CREATE_MS DESC; 5 gives 1
		// and MODIFY_MS DESC.
		adapter.setSortType(sortType);
		adapter.setOnImageClickListener(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);

		multiselectBar = root.findViewById(R.id.notepad_multiselect_bar);
		selected = (TextView) root.findViewById(R.id.notepad_selected);
		root.findViewById(R.id.notepad_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setMultiselect(false);
			}
		});
		root.findViewById(R.id.notepad_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The IDs are copied into a new list before the delete; before the first load
				// shown is null and the delete is skipped, but multiselect is still left.
				if (shown != null)
					SPDM.deleteNotes(getActivity(), new ArrayList<String>(shown.selectedNoteIDs));
				setMultiselect(false);
			}
		});
		search = (EditText) root.findViewById(R.id.notepad_search);
		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				searchWord = s.toString();
				// An empty word turns the adapter's search state off again.
				adapter.setSearchState(searchWord.length() > 0);
				show();
			}
		});
		// The cursor arrives in onLoadFinished, which calls show.
		getLoaderManager().initLoader(ID_LOADER_NOTES, null, this);
		return root;
	}

	/** Rows of the search: those whose text holds the word, the word highlighted. */
	private void show() {
		// A word typed before the first load is applied when onLoadFinished calls show.
		if (notes == null)
			return;
		// Rebuilt from the raw cursor each time, so a shorter word widens the result again.
		shown = FilterCursorWrapper.get(SearchCursorWrapper.get(notes, searchWord), searchWord);
		adapter.swapCursor(shown);
		// The count is selected notes plus selected events, as counted by the new wrapper.
		selected.setText(getString(R.string.notepad_selected, shown.selectedNotes + shown.selectedEvents));
	}

	private void setMultiselect(boolean state) {
		multiselect = state;
		// the selection lives in the cache rows: a new multiselect starts with none
		ContentValues cv = new ContentValues();
		cv.put(Cache.NoteCell.IS_SELECTED, 0);
		// A null selection clears the flag in every cell row of the cache, not only the shown
		// ones.
		getActivity().getContentResolver().update(Cache.NoteCell.CONTENT_URI, cv, null, null);
		adapter.setMultiselect(state);
		multiselectBar.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tag holds the SP_NoteCell bound to this row view.
		SP_NoteCell cell = (SP_NoteCell) view.getTag();
		if (multiselect) {
			cell.toggleSelectedState();
		} else if (view.getId() == R.id.cell_container_attachment) {
			// Attachment rows carry the note and attachment IDs as extra view tags.
			Editor.openAttachment(getActivity(), (String) view.getTag(R.id.tag_note_id),
					(String) view.getTag(R.id.tag_attach_id));
		} else if (cell.noteType == 1) {
			Editor.openEvent(getActivity(), cell.noteID);
		} else {
			Editor.openNote(getActivity(), cell.noteID);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Entering multiselect clears all flags first, so the long-pressed cell becomes the only
		// selected one; a long press while multiselect is already on toggles the cell like a tap.
		if (!multiselect)
			setMultiselect(true);
		((SP_NoteCell) view.getTag()).toggleSelectedState();
		// Returning true consumes the press, so no item click follows it.
		return true;
	}

	@Override
	public boolean onBackPressed() {
		if (multiselect) {
			setMultiselect(false);
			return true;
		}
		if (searchWord.length() > 0) {
			// Clearing the text makes the watcher reset searchWord and show all notes again.
			search.setText("");
			return true;
		}
		// false leaves the back press to the host activity.
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// a note spread over several days has one row a day; its first keeps storeID = noteID
		return new CursorLoader(getActivity(), Cache.NoteCell.CONTENT_URI, null, "storeID = noteID", null,
				(sortType == 0 ? Cache.NoteCell.CREATE_MS : Cache.NoteCell.MODIFY_MS) + " DESC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Each new cursor, for example after a change is notified on the note cells, is searched
		// again with the current word.
		notes = data;
		show();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is closing the old cursor, so the adapter must drop it.
		notes = null;
		adapter.swapCursor(null);
	}
}
