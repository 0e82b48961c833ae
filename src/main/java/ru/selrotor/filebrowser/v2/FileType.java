/*
 * Lists the media kinds the browser can show and maps each one to its view id and title string
 * resource.
 */
package ru.selrotor.filebrowser.v2;

import ru.bossnote.R;

public enum FileType {
	IMAGE, AUDIO, VIDEO, ALL;
	
	public int getID() {
		switch (this) {
		case AUDIO:
			return R.id.filetype_audio;
		case IMAGE:
			return R.id.filetype_image;
		case VIDEO:
			return R.id.filetype_video;
		case ALL:
			return R.id.filetype_all;
		// Reached only by a constant missing from the cases above.
		default:
			return 0;
		}
	}
	
	public int getTitleID() {
		switch (this) {
		case AUDIO:
			return R.string.filetype_audio;
		case IMAGE:
			return R.string.filetype_image;
		case VIDEO:
			return R.string.filetype_video;
		case ALL:
			return R.string.filetype_all;
		default:
			return 0;
		}
	}
}
