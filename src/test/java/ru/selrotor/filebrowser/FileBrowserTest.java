/*
 * Robolectric test for picking a file: it creates report.txt in external storage, opens the file
 * browser and clicks into the storage folder and then the file. It expects RESULT_OK with a list
 * holding only that file's path. The click helper finds grid entries by their label text.
 */
package ru.selrotor.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import ru.bossnote.R;

/** Picking a file in the file browser. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {

	/**
	 * Builds each item view through the adapter and compares its label exactly; the first match is
	 * clicked by position, and a name that is not listed fails the test.
	 */
	private static void click(GridView grid, String name) {
		ListAdapter adapter = grid.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView label = (TextView) adapter.getView(i, null, grid).findViewById(R.id.label);
			if (name.equals(label.getText().toString())) {
				grid.performItemClick(null, i, 0);
				return;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	@Test
	public void aFilePickedInAFolderIsReturned() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File picked = new File(storage, "report.txt");
		storage.mkdirs();
		picked.createNewFile();

		Activity browser = Robolectric.buildActivity(SPFileBrowser.class).setup().get();
		GridView grid = (GridView) browser.findViewById(R.id.list);
		// The browser's first listing must show the storage folder by name, and opening it must
		// list report.txt.
		click(grid, storage.getName());
		click(grid, "report.txt");

		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
		assertEquals(Arrays.asList(picked.getPath()),
				shadowOf(browser).getResultIntent().getStringArrayListExtra(SPFileBrowser.INTENT_FILES_LIST));
	}
}
