/*
 * Wires the editor's gallery, photo and geo buttons to SPAttachManager for the current note, opens
 * the attachment viewer when a grid cell is picked, and logs swipe direction as pages change.
 * setState maps each editor state to showing, collapsing or removing the control strip, and
 * requestShow and requestHide check that stored state before sliding the buttons. Sliding uses
 * staggered TranslateAnimations whose end callbacks write the final top margin into each button's
 * layout params. update must supply a note before any button or cell is clicked, since those paths
 * read it.
 */
package ru.selrotor.note.view.v2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.viewer.SPAttachmentViewer;

/**
 * The <code>ControlPanel</code> manage all elements for attach controls.
 * Handle clicks and manage add file or image to note
 * 
 */
public class ControlPanel implements View.OnClickListener, AdapterView.OnItemClickListener,
		ViewPager.OnPageChangeListener {

	private static boolean DEV = false;
	
	/**
	 * Prefixing with Editor's tag groups these log lines under the editor's.
	 */
	private final String LOG_TAG = Editor.LOG_TAG + "/" + ControlPanel.class.getSimpleName();

	private Context context;

	private Activity activity;
	
	private View controlsRoot;
	
	private RelativeLayout.LayoutParams controlsRootParams;
		
	private View buttonGallery;
	
	private View buttonPhoto;

	private View buttonGeo;
	
	private SPNote note;

	private int currPage = 0;
	
	private EditorCallbacks.State state;

	public ControlPanel(Activity activity, View view) {
		this.activity = activity;
		
		this.context = activity;
		
		this.controlsRoot = view.findViewById(R.id.editor_attach_controls);
		this.controlsRoot.setVisibility(View.VISIBLE);
		
		this.controlsRootParams = (RelativeLayout.LayoutParams) controlsRoot.getLayoutParams();

		this.buttonGallery = view.findViewById(R.id.editor_attach_add_gallery);
		this.buttonPhoto = view.findViewById(R.id.editor_attach_add_photo);
		this.buttonGeo = view.findViewById(R.id.editor_attach_add_geo);
		
		this.buttonGeo.setOnClickListener(this);
		this.buttonPhoto.setOnClickListener(this);
		this.buttonGallery.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int pos, long id) {
		EMP.d(LOG_TAG, DEV, "onItemClick(" + pos + ")");
		// the last cell is not an attachment
		if (pos != note.attachments.size()) {
			// With three attachments, cells 0 to 2 open the viewer and cell 3 is skipped.
			SPAttachmentViewer.openMe((Activity) context, note.attachments.get(pos));
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int page) {
		// currPage starts at 0, so selecting page 1 first logs a right swipe; moving back, or
		// reselecting the same page, logs a left swipe.
		if (page > currPage) {
			SPEventLogger.logEvent(context, "Note view",
					"Swipe right", null, null);
		} else {
			SPEventLogger.logEvent(context, "Note view",
					"Swipe left", null, null);
		}
		currPage = page;
	}



	public void setState(EditorCallbacks.State state) {
		// Stored before the switch because requestShow and requestHide decide from it later.
		this.state = state;
		// EDIT_EVENT makes the strip INVISIBLE so it keeps its space, while EDIT_TEXT and HISTORY
		// make it GONE.
		switch (state) {
		case PREVIEW:
			enable(false);
			break;
		case EDIT_TEXT:
			disable();
			break;
		case GALLERY:
			enable(true);
			break;
		case EDIT_EVENT:
			expand();
			break;
		case HISTORY:
			disable();
			break;
		default:
			enable(false);
			break;
		}
	}

	public void update(SPNote note) {
		this.note = note;
	}

	@Override
	public void onClick(View v) {
		// The resource name only feeds the debug log; a view without an id name throws
		// NotFoundException, which is caught so the click is still dispatched below.
		try {
			EMP.d(LOG_TAG, DEV,
					"onClick("
							+ context.getResources().getResourceName(v.getId())
							+ ");");
		} catch (Resources.NotFoundException e) {
			EMP.e(LOG_TAG,
					"No resource found for given id. "
							+ e.getLocalizedMessage());
		}
		switch (v.getId()) {
		case R.id.editor_attach_add_gallery:
			SPEventLogger.logEvent(context, "Note view",
					"Go to Gallery", null, null);
			SPAttachManager.addFile(activity, this.note);
			break;
		case R.id.editor_attach_add_photo:
			SPAttachManager.addPhoto(activity, this.note);
			break;
		case R.id.editor_attach_add_geo:
			SPAttachManager.addGeo(activity, this.note);
			break;
		default:
			break;
		}
	}

	public void disable() {
		controlsRoot.setVisibility(View.GONE);
	}

	public void expand() {
		controlsRoot.setVisibility(View.INVISIBLE);
		// Animates back to margin 0 only when the root is currently offset.
		if (controlsRootParams.topMargin != 0) {
			animateTransition(0);
		}
	}

	public void enable(boolean force) {
		controlsRoot.setVisibility(View.VISIBLE);
		// GALLERY passes force true, so it always animates; other states animate only when the
		// root margin is already 0.
		if (controlsRootParams.topMargin == 0 || force) animateTransition(0);
	}

	public void show(boolean animated) {
		if (animated)
			animateTransition(0);
		else {
			controlsRootParams.topMargin = 0;
			controlsRoot.setLayoutParams(controlsRootParams);
		}
	}

	public void hide(boolean animated) {
		// getMeasuredHeight is 0 before the view is measured, so hiding then moves nothing.
		if (animated)
			animateTransition(-controlsRoot.getMeasuredHeight());
		else {
			controlsRootParams.topMargin = - controlsRoot.getMeasuredHeight();
			controlsRoot.setLayoutParams(controlsRootParams);
		}
	}

	private void animateTransition(int endX) {
		Animation a1 = createAnimation(buttonGallery, endX);
		Animation a2 = createAnimation(buttonPhoto, endX);
		Animation a3 = createAnimation(buttonGeo, endX);
		// With a 300 ms duration, gallery runs 0–300 ms, photo 100–400 ms and geo 200–500 ms.
		a2.setStartOffset(100);
		a3.setStartOffset(200);

		buttonGallery.startAnimation(a1);
		buttonPhoto.startAnimation(a2);
		buttonGeo.startAnimation(a3);
	}

	private Animation createAnimation(final View v, final int endX) {
		final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		// The delta is relative to the button's current margin: from -120 to 0 it translates 120
		// px down. TranslateAnimation only moves the drawing, so the end callback commits the
		// margin to keep the button there.
		Animation a = new TranslateAnimation(0, 0, 0, endX - lp.topMargin);
		a.setDuration(300);
		a.setInterpolator(new AccelerateDecelerateInterpolator());
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				lp.topMargin = endX;
				v.setLayoutParams(lp);
			}
		});
		return a;
	}
	
	public void requestShow() {
		EMP.d(LOG_TAG, DEV, "requestShow();");
		// A null state, before any setState, passes this check and shows.
		if (state != EditorCallbacks.State.EDIT_TEXT && state != EditorCallbacks.State.HISTORY
				&& state != EditorCallbacks.State.EDIT_EVENT) show(true);
	}
	
	public void requestHide() {
		EMP.d(LOG_TAG, DEV, "requestHide();");
		// Hides in every state except GALLERY, including a null state.
		if (state != EditorCallbacks.State.GALLERY) hide(true);
	}

}
