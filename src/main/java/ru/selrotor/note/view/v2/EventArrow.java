/*
 * Draws a sliding arrow that shows one note's event: its date range, whether it has alarms or a
 * repeat, and a background for future or past. The arrow slides sideways by changing its left
 * margin between three positions worked out in the constructor: fully open, collapsed to a small
 * strip, or off screen. setEvent or update supplies the event. setState, show and hide place the
 * arrow for the editor's current screen. A drag snaps it open or shut, a short touch counts as a
 * tap, and both are reported to an OnArrowActionListener.
 */
package ru.selrotor.note.view.v2;

import android.content.Context;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.view.v2.EditorCallbacks.State;
import ru.selrotor.utils.DateTime;

public class EventArrow implements OnTouchListener, OnClickListener {
	private static boolean DEV = false;

	private final String LOG_TAG = Editor.LOG_TAG + "/" + EventArrow.class.getSimpleName();

	public View arrowRoot;
	private OnArrowActionListener arrowListener;
	private ImageView arrowBackground;
	private ImageView arrowNew;
	private View arrowInfoRoot;
	private TextView arrowText;
	private EventInfo event;
	private RelativeLayout.LayoutParams arrowParams;
	/**
	 * Least finger travel, in pixels, for a touch to count as a drag rather than a tap.
	 */
	private int touchSlop;
	/**
	 * Holds the total absolute distance moved during the current touch, not the down position.
	 */
	private float downX;

	private Calendar arrowCalendarStart;
	private Calendar arrowCalendarEnd;
	private SimpleDateFormat formatDateFull = new SimpleDateFormat("dd MMM yyyy  '<b>' HH:mm", DateTime.getLocale());
	private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm '</b>'", DateTime.getLocale()); 
	/**
	 * minX is the collapsed margin, maxX the fully open margin and hideX the off-screen margin;
	 * hideMainArrow, showMainArrow and onTouch compare leftMargin with these exact values.
	 */
	private int minX;
	private int maxX;
	private int hideX;
	private View arrowAlarm;
	private View arrowRepeat;

	private State state;

	/**
	 * Holds minus the previous raw X, so adding the new raw X gives the finger's movement since
	 * the last touch event.
	 */
	private float dx = 0.0f;
	private Context context;
	private EditorCallbacks editorCallback;
	private int arrowMinTopMargin;
	
	
	public EventArrow(Context context, View root, EditorCallbacks editorCallback) {
		if (context == null || root == null || editorCallback == null)
			throw new NullPointerException();
		this.context = context;
		this.editorCallback = editorCallback; 
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();

		arrowBackground = (ImageView)root.findViewById(R.id.editor_arrow_background);
		arrowText = (TextView)root.findViewById(R.id.editor_arrow_text);
		arrowRoot = root.findViewById(R.id.editor_arrow_root);
		arrowInfoRoot = root.findViewById(R.id.editor_arrow_info);
		arrowNew = (ImageView)root.findViewById(R.id.editor_arrow_new);
		arrowCalendarStart = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		arrowCalendarEnd = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
		arrowAlarm = root.findViewById(R.id.editor_arrow_alarm);
		arrowRepeat = root.findViewById(R.id.editor_arrow_repeat);

		// set listeners
		arrowNew.setOnClickListener(this);
		arrowInfoRoot.setOnClickListener(this);
		arrowNew.setOnTouchListener(this);
		arrowInfoRoot.setOnTouchListener(this);

		// init arrow behaviors params
		arrowParams = (LayoutParams) arrowRoot.getLayoutParams();
		// set default locations
		arrowRoot.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		arrowNew.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		arrowInfoRoot.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED));
		// The collapsed margin leaves visible only the width of arrowNew plus its right padding.
		// For example, a root 300 wide with arrowNew 60 wide and padding 10 gives minX = -230 and
		// hideX = -300.
		minX = -arrowRoot.getMeasuredWidth() + arrowNew.getMeasuredWidth() + arrowNew.getPaddingRight();
		maxX = 0;
		hideX = -arrowRoot.getMeasuredWidth();
		EMP.e(LOG_TAG, "minX:" + minX + ", maxX:" + maxX + ", hideX:" + hideX);
		
		
		View controlPanel = root.findViewById(R.id.editor_attach_controls);
		controlPanel.measure(MeasureSpec.makeMeasureSpec(controlPanel.getLayoutParams().width, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(controlPanel.getLayoutParams().height, MeasureSpec.UNSPECIFIED));
		// moveArrow lets the arrow rise by at most the control panel's height, so the arrow can
		// follow the panel as it scrolls away.
		arrowMinTopMargin = -controlPanel.getLayoutParams().height;
	}

	public void setEvent(EventInfo ei) {
		EMP.d(LOG_TAG, DEV, "setEvent(" + ei.toString() + ");");
		// Stores a clone rather than the caller's object, then redraws and places the arrow.
		event = ei.clone();
		updateMain();
	}

	public void setArrowListener(OnArrowActionListener l) {
		arrowListener = l;
	}

	public void update(SPNote note) {
		// A null note is ignored, so the arrow keeps the last event it had.
		if (note != null) {
			EMP.d(LOG_TAG, DEV, "update();");
			event = new EventInfo(note);
			updateMain();
		}
	}
	
	public void setState(State state) {
		EMP.d(LOG_TAG, DEV, "setState(" + state + ");");
		this.state = state;
		// Nothing happens until an event is set. Only EDIT_EVENT keeps the vertical offset that
		// moveArrow applied.
		if (event != null) {
			if (state != State.EDIT_EVENT)
				reset();
			switch(state) {
			case PREVIEW:
				show(true);
				break;
			case GALLERY:
				hide(true);
				break;
			case HISTORY:
				hide(true);
				break;
			default:
				break;
			}
		}
	}

	private void updateMain() {
		if (event != null) {
			EMP.d(LOG_TAG, DEV, "updateMainArrow() + " + event.toString());

			// set date
			if (event.getEventStartMS() == 0) {
				// no start time: show the calendars as they are
				arrowText.setVisibility(View.VISIBLE);
				arrowText.setText(Html.fromHtml(formatDateFull.format(arrowCalendarStart.getTime()) + " - " +
						formatTime.format(arrowCalendarEnd.getTime())));
			} else {
				arrowText.setVisibility(View.VISIBLE);
				arrowCalendarStart.setTimeInMillis(event.getEventStartMS());
				arrowCalendarEnd.setTimeInMillis(event.getEventEndMS());
				arrowText.setText(Html.fromHtml(formatDateFull.format(arrowCalendarStart.getTime()) + " - " +
						formatTime.format(arrowCalendarEnd.getTime())));				
			}

			// set background
			if (event.enabled && event.getEventEndMS() > System.currentTimeMillis()) {
				arrowBackground.setImageResource(R.drawable.editor_note_event_future_bg);
				arrowInfoRoot.setPadding(0, 0, arrowNew.getMeasuredWidth() / 4, 0);
			} else if (event.enabled) {
				arrowBackground.setImageResource(R.drawable.editor_note_event_past_bg);
				arrowInfoRoot.setPadding(0, 0, arrowNew.getMeasuredWidth() / 2, 0);
			} else {
				// when not enabled show like future
				arrowBackground.setImageResource(R.drawable.editor_note_event_future_bg);
				arrowInfoRoot.setPadding(0, 0, arrowNew.getMeasuredWidth() / 4, 0);
			}
			
			// set alerts
			if (event.alarms.size() != 0 && event.getEventStartMS() > System.currentTimeMillis()) {
				
				arrowAlarm.setVisibility(View.VISIBLE);
			} else {
				arrowAlarm.setVisibility(View.INVISIBLE);
			}
			
			// set repeats
			if (event.repeat.type != SPRepeat.REPEAT_TYPE.NONE) {
				arrowRepeat.setVisibility(View.VISIBLE);
			} else {
				arrowRepeat.setVisibility(View.INVISIBLE);
			}

			// Measures the root again, since the text and icons may have changed its width.
			arrowRoot.measure(MeasureSpec.makeMeasureSpec(LayoutParams.WRAP_CONTENT, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(arrowRoot.getLayoutParams().height, MeasureSpec.AT_MOST));

			// Moves the arrow without animation to open or collapsed, following event.enabled.
			if (event.enabled) {
				showMainArrow(false);
			} else {
				hideMainArrow(false);
			}
		}
	}

	public void hideMainArrow(boolean animated) {
		EMP.d(LOG_TAG, DEV, "hideMainArrow()");
		// Does nothing on screens where the arrow is hidden, or when it is already collapsed or
		// fully off screen. This keeps an arrow that was sent off screen from being pulled back to
		// the collapsed strip.
		if (state == null || state == State.GALLERY || state == State.HISTORY || state == State.UNDEFINED || 
				arrowParams.leftMargin == minX || arrowParams.leftMargin == hideX) {
			return;
		}

		arrowRoot.clearAnimation();
		if (animated) {
			animateTransition(minX, false);
		} else {
			arrowParams.leftMargin = minX;
			arrowRoot.setLayoutParams(arrowParams);
		}
	}

	public void showMainArrow(boolean animated) {
		if (state == null || state == State.GALLERY || state == State.HISTORY || state == State.UNDEFINED || 
				arrowParams.leftMargin == maxX) {
			return;
		}

		arrowRoot.clearAnimation();
		EMP.d(LOG_TAG, DEV, "showMainArrow(" + animated + ");");
		if (animated) {
			animateTransition(maxX, false);
		} else {
			arrowParams.leftMargin = maxX;
			arrowRoot.setLayoutParams(arrowParams);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		if (e != null) {
			switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				EMP.d(LOG_TAG, DEV, "ACTION_DOWN");
				// Every touch needs event to be set, because it reads event.enabled.
				dx = -e.getRawX();
				downX = 0;
				if (!event.enabled)
					updateMain();
				break;

			} case MotionEvent.ACTION_UP: {
				EMP.d(LOG_TAG, DEV, "ACTION_UP");
				dx += e.getRawX();
				// A touch that moved less than the slop counts as a tap. It runs the click handler
				// itself and returns false.
				if (Math.abs(downX) < touchSlop) {
					v.performClick();
					return false;
				} else {
					dx = -e.getRawX();
					// Snaps to whichever end is nearer. With minX -230 and maxX 0 the midpoint is
					// -115, so a margin of -100 opens the arrow and -120 collapses it. The
					// listener hears only about a real change: show when the event was disabled,
					// hide when it was enabled.
					if (arrowParams.leftMargin > (maxX + minX) / 2) { // show MainArrow
						if (!event.enabled)
							arrowListener.onArrowShow();
						animateTransition(maxX, true);
					} else if (arrowParams.leftMargin <= (maxX + minX) / 2) { // hide MainArrow
						EMP.d(LOG_TAG, DEV, "disabling event by touch");
						if (event.enabled)
							arrowListener.onArrowHide();
						animateTransition(minX, true);
					}
					return true;
				}

			} case MotionEvent.ACTION_MOVE: {
				// Example: down at raw X 100, then a move to 130, gives dx 30. The margin grows by
				// 30, the travel total by 30, and dx resets to -130.
				dx += e.getRawX();
				arrowParams.leftMargin += dx;
				downX += Math.abs(dx);
				dx = -e.getRawX();

				// line limit
				if (arrowParams.leftMargin > maxX) {
					arrowParams.leftMargin = maxX;
				} else if (arrowParams.leftMargin < minX) {
					arrowParams.leftMargin = minX;
				}

				// Returning true below takes the whole touch stream, so taps reach onClick only
				// through performClick.
				arrowRoot.setLayoutParams(arrowParams);
				break;

			}
			default:
				break;
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		EMP.d(LOG_TAG, DEV, "onClick(" + context.getResources().getResourceName(v.getId()) + ");" + event.toString());
		switch (v.getId()) {
		// A tap on either part of the arrow sends the same onArrowClick.
		case R.id.editor_arrow_new:
			arrowListener.onArrowClick();
			break;
		case R.id.editor_arrow_info:
			arrowListener.onArrowClick();
			break;
		}
	}

	private void animateTransition(final int endX, final boolean updateOnEnd) {
		EMP.d(LOG_TAG, DEV, "animateTransition(s:" + arrowParams.leftMargin + ", e:" + endX + ", ue:" + updateOnEnd + ");");
		// Returning early matters: a zero-length animation would still run its end callback.
		if (endX == arrowParams.leftMargin)
			return; // no motion
		arrowRoot.clearAnimation();
		// TranslateAnimation only moves the arrow on screen. The real leftMargin stays at its old
		// value until the animation ends, so every change of position clears any animation still
		// running.
		Animation animation = new TranslateAnimation(0, endX - arrowParams.leftMargin, 0, 0);
		animation.setDuration(300);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				arrowParams.leftMargin = endX;
				arrowRoot.setLayoutParams(arrowParams);
				// An arrow that ends off screen is not redrawn; updateMain could move it back to
				// open or collapsed.
				if (arrowParams.leftMargin != hideX) {
					EMP.d(LOG_TAG, DEV , "ae. lm:" + arrowParams.leftMargin + ". ee:" + ((event != null) ? event.enabled : null));
					if (updateOnEnd) {
						if (endX == minX && event.enabled) {
						} else if (endX == minX) {
						} else if (endX != maxX) {
						}
						// Redraws text and background after a drag, then snaps the arrow to match
						// event.enabled without animation.
						updateMain();
					}
				}
			}
		});
		arrowRoot.startAnimation(animation);
	}

	public void show(boolean animated) {
		arrowRoot.clearAnimation();
		// These screens never show the arrow, so show turns into an instant hide.
		if (state == State.GALLERY || state == State.HISTORY || state == State.UNDEFINED) {
			hide(false);
			return;
		}

		// Opens fully for an enabled event. Otherwise, including when there is no event, it
		// collapses to the strip.
		int lastX = (event != null && event.enabled) ? maxX : minX;

		EMP.d(LOG_TAG, DEV, "show(" + animated + ");" + lastX);
		if (animated) {
			animateTransition(lastX, false);
		} else {
			arrowParams.leftMargin = lastX;
			arrowRoot.setLayoutParams(arrowParams);
		}
	}

	public void hide(boolean animated) {
		EMP.d(LOG_TAG, DEV, "hide(" + animated + ");");
		arrowRoot.clearAnimation();
		if (animated) {
			animateTransition(hideX, false);
		} else {
			arrowParams.leftMargin = hideX;
			arrowRoot.setLayoutParams(arrowParams);
		}
	}

	public void moveArrow(float diffY) {
		EMP.d(LOG_TAG, "moveArrow(" + diffY + ");");
		LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) arrowRoot.getLayoutParams();
		// The new top margin is kept between minus the control panel height and zero.
		lp.topMargin += diffY;
		if (lp.topMargin < arrowMinTopMargin) {
			lp.topMargin = arrowMinTopMargin;
		} else if (lp.topMargin > 0) {
			lp.topMargin = 0;
		}
		arrowRoot.setLayoutParams(lp);
	}

	public void reset() {
		// Removes any vertical offset left by moveArrow.
		LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) arrowRoot.getLayoutParams();
		lp.topMargin = 0;
		arrowRoot.setLayoutParams(lp);
	}
	
	/**
	 * Tells the editor about taps, and about drags that should enable or disable the event.
	 */
	public interface OnArrowActionListener {
		public void onArrowClick();
		public void onArrowHide();
		public void onArrowShow();
	}
}
