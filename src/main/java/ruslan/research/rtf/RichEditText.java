/*
 * Extends EditText with list continuation, selection rules and checkbox taps. The list field is
 * state shared with callers: they set the current list kind, and the text watcher installed by
 * init reads it after each typed newline to put a new list span on the next line, so init must be
 * called for lists to continue. onSelectionChanged rewrites selections that touch a line start and
 * passes only the ones it leaves unchanged to the registered listeners. dispatchTouchEvent keeps
 * touches on list spans away from normal EditText handling and toggles checkbox spans on release.
 */
package ruslan.research.rtf;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ruslan.research.rtf.spans.CheckboxSpan;
import ruslan.research.rtf.spans.ListSpan;
import ruslan.research.rtf.spans.OrderSpan;
import ruslan.research.rtf.spans.UnorderSpan;

public class RichEditText extends EditText {
	public final static String TAG = RichEditText.class.getSimpleName();

	Handler handler = new Handler();
	private final List<OnSelectionChangedListener> mySelectionListeners = new ArrayList<OnSelectionChangedListener>();
	enum ListType {NONE, UNORDER, ORDER, CHECKBOX};

	/**
	 * Selection start recorded at the latest selection change; the text watcher adds one to it to
	 * get the position after a typed newline.
	 */
	private int lastStart = 0;

	/**
	 * Starts as NONE, so no list continues until a caller sets another kind.
	 */
	public AtomicReference<ListType> list = new AtomicReference<ListType>(ListType.NONE);
	private Context ct;


	public RichEditText(Context context) {
		super(context);
		ct = context;
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		ct = context;
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ct = context;
	}


	public void init() {
		Log.d(TAG, "init()");

		float size = getTextSize();
		Log.d(TAG, "size = " + size);

		addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires only when the inserted text starts with '\n', e.g. Enter at offset 7 gives
				// start 7 and s.charAt(7) == '\n'; the length check keeps charAt in range.
				if (count > 0 && start < s.length() && s.charAt(start) == '\n') {
					continueListIfNeed(lastStart + 1);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}



	@Override
	protected void onSelectionChanged(int start, int end) {
		super.onSelectionChanged(start, end);

		Editable editable = getEditableText();
		int endPos = editable.length();
		Log.d(TAG, "onSelectionChanged(" + start + ", " + end + ")");

		lastStart = start;

		if (start == endPos && end == endPos) {
			clearFocus();
		} else if (start == end) {
			// A caret at a line start is moved to the end of the text; setSelection calls this
			// method again with the new position.
			if (checkBorder(editable, endPos, start)) {
				setSelection(endPos, endPos);
			} else {
				super.onSelectionChanged(start, end);
				fireSelectionChanged(start, end);
			}
		} else if (checkBorder(editable, endPos, start)) {
			if (start + 1 == end) {
				setSelection(endPos);
			} else {
				setSelection(start + 1, end);
			}
		} else if (checkBorder(editable, endPos, end)) {
			setSelection(start, end - 1);
		} else {
			super.onSelectionChanged(start, end);
			fireSelectionChanged(start, end);
		}
	}


	/**
	 * True when the offset is 0 or follows a '\n' and the text is not empty; it is applied to end
	 * offsets as well as starts.
	 */
	private boolean checkBorder(Editable editable, int endPos, int start) {
		boolean success = false;
		if ((start == 0 || editable.charAt(start - 1) == '\n') && endPos > 0) {
			success = true;
		}
		return success;
	}


	public void addSelectionListener(OnSelectionChangedListener listener) {
		mySelectionListeners.add(listener);
	}


	public void removeSelectionListener(OnSelectionChangedListener listener) {
		mySelectionListeners.remove(listener);
	}


	public void fireSelectionChanged(int start, int end) {
		if (mySelectionListeners != null) {
			for (int i = 0; i < mySelectionListeners.size(); i++) {
				mySelectionListeners.get(i).onSelectionChanged(start, end);
			}
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// touches on list spans are consumed here; checkbox spans toggle on release
		boolean superDispatchTouchEvent = true;

		int action = event.getAction();

		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) {
			int position = getCursorPosition(this, event);
			Log.d(TAG, "position = " + position);
			if (position < 0) {
				superDispatchTouchEvent = super.dispatchTouchEvent(event);
			} else {
				Editable editable = getEditableText();
				ListSpan[] listSpans = editable.getSpans(position, position, ListSpan.class);
				Log.d(TAG, "Selected spans: " + Arrays.toString(listSpans));

				if (listSpans.length == 0) {
					superDispatchTouchEvent = super.dispatchTouchEvent(event);
				} else {
					if (action == MotionEvent.ACTION_UP) {
						for (int i = 0; i < listSpans.length; i++) {
							ListSpan span = listSpans[i];
							if (span instanceof CheckboxSpan) {
								((CheckboxSpan)span).onClick(this);
							}
						}
						invalidate();
						refreshDrawableState();
						superDispatchTouchEvent = false;
					}
				}
			}
		} else {
			superDispatchTouchEvent = super.dispatchTouchEvent(event);
		}

		return superDispatchTouchEvent;
	}


	/**
	 * Subtracts padding and adds scroll to turn the touch into layout coordinates, then looks up
	 * the line under y and the offset nearest x on it.
	 */
	private static int getCursorPosition(TextView textView, MotionEvent event) {
		Layout layout = textView.getLayout();
		int x = (int) event.getX();
		int y = (int) event.getY();
		x -= textView.getTotalPaddingLeft();
		y -= textView.getTotalPaddingTop();
		x += textView.getScrollX();
		y += textView.getScrollY();
		int line = layout.getLineForVertical(y);
		int position = layout.getOffsetForHorizontal(line, x);
		// The first line's baseline stands in for a line height. If that baseline is 40 and the
		// found line's baseline is 120, a touch at y = 200 exceeds 160 and gives -1.
		int lineHeight = layout.getLineBaseline(0);
		int cursorLine = layout.getLineForOffset(position);
		int cursorY = layout.getLineBaseline(cursorLine);

		// touch below the found line: no character under it
		if (y > cursorY + lineHeight) {
			position = -1;
		}

		return position;
	}


	/**
	 * Inserts a fresh span of the kind held in list at pos; NONE inserts nothing.
	 */
	private void continueListIfNeed(int pos) {
		Log.d(TAG, "continueListIfNeed(" + pos + ")");
		switch (list.get()) {
			case UNORDER: {
				UnorderSpan unorderSpan = new UnorderSpan(ct);
				unorderSpan.insertSpan(this, pos);
				break;
			}
			case ORDER: {
				OrderSpan unorderSpan = new OrderSpan(ct, 1);
				unorderSpan.insertSpan(this, pos);
				break;
			}
			case CHECKBOX: {
				CheckboxSpan checkboxSpan = new CheckboxSpan(ct);
				checkboxSpan.insertSpan(this, pos);
				break;
			}
			case NONE: break;
			default: throw new IllegalStateException();
		}
	}


	public interface OnSelectionChangedListener {
		public void onSelectionChanged(int start, int end);
	}
}
