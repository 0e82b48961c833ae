package ru.selrotor.rtf;

import android.content.Context;
import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Shows the note-text tags Html does not know: a checkbox (input) gets a box mark and a
 * numbered list (ol) starts on its own line; other unknown tags are dropped, their text kept.
 */
public class StyleTagHandler implements Html.TagHandler {

	public StyleTagHandler(Context context) {
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if ("input".equalsIgnoreCase(tag) && opening) {
			output.append("\u2610 ");
		} else if ("ol".equalsIgnoreCase(tag) && output.length() > 0
				&& output.charAt(output.length() - 1) != '\n') {
			output.append('\n');
		}
	}
}
