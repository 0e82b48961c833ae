/*
 * Shows one note in a web view editor and switches between two layouts. The read-only preview has
 * the info panel, a delete button and an attachment pager; the edit layout has save and close
 * buttons and the soft keyboard. The host pushes state through setState and note data through
 * update, and both touch views only while attached; onCreateView replays the last stored state.
 * The web view reports back through the EditorWebView.EditorCallback methods, which this fragment
 * turns into moveToState, requestSave or requestClose calls on the host. The mode flag, true while
 * editing, controls back handling, resizing and whether the control panel may be hidden.
 */
package ru.selrotor.note.view.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.view.EditorWebView;
import ru.selrotor.note.view.NoteViewPager;
import ru.selrotor.note.view.SPPopUps;
import ru.selrotor.ui.widgets.CustomScrollView;
import ru.selrotor.viewer.SPAttachmentViewer;
import ru.selrotor.webbrowser.WebBrowser;

public class TextEditorFragment extends RootFragment implements View.OnClickListener, EditorWebView.EditorCallback, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener{
	public static final String LOG_TAG = Editor.LOG_TAG+"/"+TextEditorFragment.class.getSimpleName();
	
	private static boolean DEV = false;
	
	//--- SELF CALLBACKS
	private EditorCallbacks.State currentState;
	
	//-- MEMBERS ----------------------------------------------------------------------

	private SPNote note;
	/**
	 * Built from the note in update; save may replace it with the editor's result when smart
	 * detection applies.
	 */
	private EventInfo event;
	
	//--- Entity
	private boolean mode; // True = edit mode, false = view mode
	
	/** Editor */
	private EditorWebView editor;
	
	/** Text controls panel (bottom part) */
	private InfoPanel infoPanel;
	/**
	 * Text buttons are used in portrait and icon buttons in landscape; setOrientation shows one
	 * pair and hides the other.
	 */
	private Button saveButton1, closeButton1;
	private ImageButton saveButton2, closeButton2;
	private View deleteButton;
	
	//--- Attachments
	private int currentPage = 0;
	
	
	private NoteViewPager attachPager;
	private TextView attachmentNum, attachmentTitle;
	
	//--- Controls
	private LinearLayout controlsRoot;
	private CustomScrollView scrV;	
	private InputMethodManager imm;
	private EventArrow eventArrow;
	private ControlPanel controlPanel;
	
	
	//-- ON ---------------------------------------------------------------------------
	public void onCreate(Bundle saved){
		super.onCreate(saved);
		//--- Initialize
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * Starts as UNDEFINED, so the first configuration change always reapplies the orientation
	 * layout.
	 */
	private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved){
		//--- Simple initialize
		mode = false;
		// Starts negative, so adding nanoTime after inflation leaves the elapsed time; it is only
		// logged.
		long nanos = -System.nanoTime();
		//--- Inflate View
		View root = inflater.inflate(R.layout.sp_editor_text, container,false);
		//--- Remove transitions if need
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
			// Layout transitions are removed from the root and its direct child groups only;
			// deeper groups keep theirs.
			ViewGroup vg = (ViewGroup) root.findViewById(R.id.editor_text_root);
			for(int i = 0;i<vg.getChildCount();i++){
				View child = vg.getChildAt(i);
				if(child instanceof ViewGroup){
					((ViewGroup)child).setLayoutTransition(null);
				}
			}
			vg.setLayoutTransition(null);
		}
		//--- Debug log
		nanos += System.nanoTime();
		EMP.d(LOG_TAG, DEV, "time to inflate View: " + TimeUnit.NANOSECONDS.toMillis(nanos) + " millis. "+nanos+" nanos.");

		//--- Web view
		editor = (EditorWebView) root.findViewById(R.id.editor_text_text_wv);
		// Makes this fragment the receiver of the web view's save, close, mode and event
		// callbacks.
		editor.setEditorCallback(this);
		editor.setFocusable(true);
		//--- Info panel
		infoPanel = new InfoPanel(getActivity(),root,editorCallback);
		//--- Set listeners
		setListeners(root);
				
		//--- Scroll view
		scrV = (CustomScrollView) root.findViewById(R.id.editor_text_scrollview);
		
		//--- Delete button
		deleteButton = root.findViewById(R.id.editor_text_delete);
		
		//--- Attachments
		attachPager = (NoteViewPager) root.findViewById(R.id.editor_attach_pager);
		// Item clicks open attachments, and page changes log swipes and update the control panel.
		attachPager.setOnItemClickListener(this);
		attachPager.setOnPageChangeListener(this);
		
		attachmentNum = (TextView) root.findViewById(R.id.editor_attach_num);
		attachmentNum.setOnClickListener(this);
		attachmentTitle = (TextView) root.findViewById(R.id.editor_attach_number);
		attachmentTitle.setOnClickListener(this);
		//--- Controls
		controlsRoot = (LinearLayout) root.findViewById(R.id.editor_text_controls);
		saveButton1 = (Button) controlsRoot.findViewById(R.id.editor_controls_i_save);
		closeButton1 = (Button) controlsRoot.findViewById(R.id.editor_controls_i_close);
		saveButton2 = (ImageButton) controlsRoot.findViewById(R.id.editor_controls_ib_save);
		closeButton2 = (ImageButton) controlsRoot.findViewById(R.id.editor_controls_ib_close);
		
		//--- Specials
		eventArrow = getEventArrow();
		// Both come from editorCallback, which onAttach sets before the view is created.
		controlPanel = getControlPanel();
		
		//--- Restore state set before the view existed
		if (currentState != null){
			setState(currentState);
		}
		
		//--- Resize 
		scrV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {				
				// Reacts only in edit mode and only to a height change of more than 50 px. For
				// example, a drop from 1200 to 700 px gives a change of 500, so the editor is
				// resized to 700, while small jitters are ignored.
				if (mode && Math.abs((bottom-top)-(oldBottom-oldTop))>50){
					resizeViews(bottom-top);
				}
			}
		});
		
		//--- Set orientation params
		setOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
		
		
		return root;
	}
	
	@Override
	public void onResume(){
		super.onResume();	// super.onResume() at top
		EMP.d(LOG_TAG, DEV, "onResume()");
		
		//--- Try to focus
		if (currentState == EditorCallbacks.State.EDIT_TEXT && mode) {
			// Focus and the keyboard come back only when resuming in EDIT_TEXT with mode true; any
			// other case drops focus.
			editor.requestFocus();
			showKeyBoard();
		}
		else editor.clearFocus();
		
		// Re-applies the stored note, which also covers an update that arrived while detached and
		// only stored the note.
		if (note!=null){
			update(note);
		}
    }
	
	@Override
	public void onPause(){
        super.onPause();
        EMP.d(LOG_TAG, DEV, "onPause()");
        //--- Hide keyboard
        getView().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 64 ms after the pause, posted on the fragment's view.
				hideKeyBoard();
			}
		}, 64);

	}
	
	//-- METHODS ----------------------------------------------------------------------
	//-- PRIVATE
	//--- Set listeners
	private void setListeners(View root){
		//--- Control Panels buttons
		root.findViewById(R.id.editor_controls_ib_save).setOnClickListener(this);
		// Save and close each have a text and an icon variant, and all of them route to onClick.
		root.findViewById(R.id.editor_controls_i_save).setOnClickListener(this);
		root.findViewById(R.id.editor_controls_ib_close).setOnClickListener(this);
		root.findViewById(R.id.editor_controls_i_close).setOnClickListener(this);
		//--- Delete button
		root.findViewById(R.id.editor_text_delete).setOnClickListener(this);		
	}
	
	@Override
	public void onPageSelected(int position) {		
		// Compares against the previous page before currentPage is overwritten below, so a higher
		// index logs "Swipe right".
		if (position > currentPage) SPEventLogger.logEvent(getActivity(), "Note view", "Swipe right", null, null);
		else SPEventLogger.logEvent(getActivity(), "Note view", "Swipe left", null, null);
		// checkControlPanelVisibility reads the pager's current item, not currentPage, so its
		// result does not depend on the next line.
		checkControlPanelVisibility();
		currentPage = position;
	}
	
	public void checkControlPanelVisibility(){
		int page = attachPager.getCurrentItem();
		EMP.d(LOG_TAG, DEV, "checkControlPanelVisibility( page "+page+". max "+attachPager.getMaxPages()+". "+attachPager.isLastItemSelected()+")");
		// The panel is shown and the attachment counters hidden when the pager has a single page
		// or its last page is selected. It is hidden, with the counters shown, only when not
		// editing on an earlier page. For example, with 3 pages, page 2 shows the panel, and page
		// 0 in preview hides it. In edit mode on an earlier page neither branch runs, so
		// visibility stays as it was.
		if ((attachPager.getAdapter().getCount()==1) || (page == attachPager.getAdapter().getCount()-1 )){
			controlPanel.requestShow();
			attachmentNum.setVisibility(View.GONE);
			attachmentTitle.setVisibility(View.GONE);
		}
		else if (!mode && page < attachPager.getAdapter().getCount()-1 ) {
			controlPanel.requestHide();
			attachmentNum.setVisibility(View.VISIBLE);
			attachmentTitle.setVisibility(View.VISIBLE);
		}		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View cell, int pos, long id) {
		EMP.d(LOG_TAG, DEV, "onItemClick("+pos+")");
		// A position equal to the attachment count is the slot after the last attachment, for
		// example position 2 with 2 attachments, and opens nothing.
		if (note.attachments == null || pos == note.attachments.size()) return;
		SPAttachmentViewer.openMe(getActivity(), note.attachments.get(pos));		
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageScrollStateChanged(int state) {}
	
	//-- PUBLIC
	//--- CALLBACKS
	/** Update note's info (i.e. after save from EDIT_TEXT mode) 
	 * 
	 * @param new_note */
	public void update(SPNote new_note){		
		// diff holds the names of changed fields; only "attachments" and "event" are checked
		// below.
		Set<String> diff = SPNote.compareNotesForEditor(note, new_note);
		EMP.d(LOG_TAG,"diff:"+Arrays.toString(diff.toArray()));
		note = new_note;
		// While detached only the note is stored; onResume renders it later.
		if (activity!=null){

			infoPanel.update(note);
			//--- Attachments
			if(diff.contains("attachments") || note.attachments.size() == 0){
				attachPager.setAttachments(note.attachments);
				attachmentNum.setText(String.valueOf(note.attachments.size()));
			}
			
			//--- Set note to event arrow
			event = new EventInfo(note);
			// The arrow is left alone while the user is in EDIT_EVENT, so an event being edited
			// there is not replaced. The arrow and the editor each receive their own clone.
			if(diff.contains("event") && currentState != EditorCallbacks.State.EDIT_EVENT) eventArrow.setEvent(event.clone());
			editor.setEvent(event.clone());
			
			checkControlPanelVisibility();
		}		
	}
	
	public void setState(EditorCallbacks.State state){
		EMP.d(LOG_TAG, DEV, "setState("+state+");");
		// Stored even while detached, so onCreateView can replay it once views exist.
		currentState = state;
		if (activity!=null){
			switch(state){
			case EDIT_TEXT:				
				showEditorPanels();
				// When already in edit mode only the panels are refreshed.
				if (!mode) editor.startEdit(true);
				break;
			case PREVIEW:
				// PREVIEW clears mode here. Other states only drop focus and the keyboard and
				// leave the panels as they are.
				mode = false;
				showPreviewerPanels();
				break;
			default:			
				editor.clearFocus();
				hideKeyBoard();
				break;
			}
		}
	}
	
	private void hideKeyBoard(){
		EMP.d(LOG_TAG,"hideKeyBoard()");
		editor.clearFocus();		
		// Hides the keyboard through both the application window token and the view's window
		// token.
		imm.hideSoftInputFromInputMethod(editor.getApplicationWindowToken(), 0);
		imm.hideSoftInputFromInputMethod(editor.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editor.getWindowToken(), 0);
	}
	
	private void showKeyBoard(){
		EMP.d(LOG_TAG,"showKeyBoard()");
		editor.requestFocus();
		// Focus is requested first so the implicit show targets the editor.
		imm.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
		imm.showSoftInputFromInputMethod(editor.getWindowToken(), 0);
	}

	@Override
	public boolean onBackPressed() {
		EMP.d(LOG_TAG, DEV, "onBackPressed();");
		boolean back_exit = false;
		//--- Editor backs by preferred save dialog
		if (mode) {
			// In edit mode back is consumed and turned into the editor's close request; otherwise
			// false lets the host handle it.
			back_exit = true;
			editor.requestClose();
		}
		return back_exit;
	}
	
	//-- ON
	@Override
	public void onClick(View v) {
		try{
			// Logging the resource name can fail for views without a resource entry, so the
			// exception is swallowed.
			EMP.d(LOG_TAG, DEV, "onClick("+getActivity().getResources().getResourceName(v.getId())+");");
		}
		catch ( Resources.NotFoundException nfe){}
		
		switch(v.getId()){
		case R.id.editor_text_delete:
			SPPopUps.OnNoteDeleteConfirmListener ondc = new SPPopUps.OnNoteDeleteConfirmListener() {
				@Override
				public void onConfirm() {
					SPEventLogger.logEvent(getActivity(), "Note view", "Delete", null, null);
					// Deletion and finishing the activity happen only after the user confirms the
					// dialog.
					note.deleteFromUI(getActivity());
					getActivity().finish();
				}
			};
			AlertDialog dialog = SPPopUps.getNoteDeleteAlert(getActivity(), ondc, getResources().getString(R.string.delete_note_message_single));
			dialog.show();
			break;
		case R.id.editor_controls_ib_save:
		case R.id.editor_controls_i_save:
			// The buttons go through the web view's request methods instead of calling
			// editorCallback directly.
			editor.requestSave();
			break;
		case R.id.editor_controls_ib_close:
		case R.id.editor_controls_i_close:
			editor.requestClose();
			break;
		case R.id.editor_attach_num:
		case R.id.editor_attach_number:
			// Both attachment labels open the gallery state.
			editorCallback.moveToState(EditorCallbacks.State.GALLERY);
			break;
		}
	}

	
	/** Update editor windows height. Need when keyboard show in Edit Mode for correct behavior
	 * 
	 * @param h view height 
	 */
	private void resizeViews(final int h){
		EMP.v(LOG_TAG,"resizeViews("+h+");");
		// The new height is applied 50 ms later through a post on the editor; outside edit mode
		// editor.checkHeight runs instead.
		if (mode){
			EMP.d(LOG_TAG,"scrV height = "+scrV.getMeasuredHeight());		
			editor.postDelayed(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) editor.getLayoutParams();
					lp.height = h;
					editor.setLayoutParams(lp);
				}
			}, 50);
		}
		else editor.checkHeight();
	}
	
	//-- EDITOR LOGIC
	private void showEditorPanels(){
		EMP.d(LOG_TAG, DEV,"showEditorPanels();");
		//--- Prepare webview
		scrV.setEnableScrolling(false);
		editor.setInterceptParentTouchEvent(false);
		editor.requestFocus();
		//--- Hide views
		deleteButton.setVisibility(View.GONE);
		infoPanel.hide();
		attachPager.setVisibility(View.GONE);
		attachmentNum.setVisibility(View.GONE);
		attachmentTitle.setVisibility(View.GONE);
		//--- Show controls
		controlsRoot.setVisibility(View.VISIBLE);
		//--- Show keyboard
		showKeyBoard();
	}
	
	private void showPreviewerPanels(){
		EMP.d(LOG_TAG, DEV,"showPreviewerPanels();");
		//--- Hide controls
		controlsRoot.setVisibility(View.GONE);
		//--- Show other views
		attachPager.setVisibility(View.VISIBLE);
		infoPanel.show();
		deleteButton.setVisibility(View.VISIBLE);
		attachmentNum.setVisibility(View.VISIBLE);
		attachmentTitle.setVisibility(View.VISIBLE);
		//--- Set web view to preview mode
		editor.setEditMode(false);
		editor.clearFocus();
		// Preview restores outer scrolling and touch interception and scrolls back to the top.
		scrV.setEnableScrolling(true);
		editor.setInterceptParentTouchEvent(true);
		scrV.fullScroll(View.FOCUS_UP);
		scrV.smoothScrollTo(0, 0);
		
		// Runs after the panels are visible again, so the control panel and counters follow the
		// current page.
		checkControlPanelVisibility();
	}
	
	//-- CALLBACK
	@Override
	public void save(EventInfo event_info) {
		// If the note's own event is disabled but smart detection is on, the editor's whole
		// EventInfo replaces it; otherwise only its message is copied. The same event object then
		// goes to the web view and to the host.
		EMP.d(LOG_TAG, DEV,"save("+event_info+");");
		// Null info skips the save and only closes the editor.
		if (event_info == null) {
			close(null);
			return;
		}
		
		//--- Try ONLY if user not set internal event
		if (!event.enabled && event.snEnabled) event = event_info;
		else event.message = event_info.message;
		//--- Send JS request to save all data
		editor.doSave(event);
		//--- Send data to Editor for save note
		editorCallback.requestSave(event);		
	}
	
	@Override
	public void close(EventInfo event_info) {
		EMP.d(LOG_TAG, DEV, "close("+event_info+");");
		// The web view is closed first, then the host is asked to close.
		editor.doClose();
		editorCallback.requestClose();
	}
	@Override
	public void style(EditorWebView.EditorStyles st) {
		// Styles are only logged.
		EMP.d(LOG_TAG, DEV, "style("+st.toString()+");");
	}
	@Override
	public void setEditMode(boolean mode) {
		EMP.d(LOG_TAG, DEV, "setEditMode("+mode+");");
		// mode is set first because showPreviewerPanels calls checkControlPanelVisibility, which
		// reads it.
		this.mode = mode;
		if (mode){
			
			showEditorPanels();
			// The host is told the new state after the panels change.
			editorCallback.moveToState(EditorCallbacks.State.EDIT_TEXT);
		}
		else{
			
			showPreviewerPanels();
			editorCallback.moveToState(EditorCallbacks.State.PREVIEW);
		}		
	}
	@Override
	public void smartNoteResult(EventInfo event_info) {
		// Same rule as save: the detected event goes to the arrow only when the note has no
		// enabled event and smart detection is on; otherwise the current event is shown.
		EMP.d(LOG_TAG, DEV, "smartNoteResult("+event_info.toString()+");");
		//--- Try ONLY if user not set internal event
		if (!event.enabled && event.snEnabled) eventArrow.setEvent(event_info);
		else eventArrow.setEvent(event);
	}
	@Override
	public void completeChanged(EventInfo event_info) {
		EMP.d(LOG_TAG, DEV, "completeChanged("+event_info.toString()+");");		
		// The complete flag and message come from the editor and are persisted through
		// updateFromUI without leaving the current state.
		note.complete = event_info.complete;
		note.message = event_info.message;
		note.updateFromUI(getActivity());
	}
	@Override
	public void gotoURL(String url) {
		EMP.d(LOG_TAG, DEV, "gotoURL("+url+");");
		// Links from the note open in the app's own WebBrowser.
		WebBrowser.start(getActivity(), url, WebBrowser.MODE_DEFAULT);
	}
	@Override
	public void requestCloseByFatal() {
		EMP.d(LOG_TAG, DEV, "requestCloseByFatal();");
		// A fatal editor error finishes the whole activity.
		getActivity().finish();
	}
	
	@Override
	public void onConfigurationChanged (Configuration newConfig){
		EMP.d(LOG_TAG, DEV, "onConfigurationChanged();");
		super.onConfigurationChanged(newConfig);
		// The layout is reapplied only when the orientation actually differs from the last one
		// handled.
		if (newConfig.orientation != lastOrientation) {
			setOrientation(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
			lastOrientation = newConfig.orientation;
		}
	}
	
	public void setOrientation(boolean portrait){
		EMP.d(LOG_TAG, DEV, "setOrientation( portrait:"+portrait+");");
		ViewGroup.LayoutParams lp = controlsRoot.getLayoutParams();
		// This cast requires the scroll view to sit in a RelativeLayout.
		RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) scrV.getLayoutParams();
		if (portrait){
			//--- Button parameters
			saveButton2.setVisibility(View.GONE);
			closeButton2.setVisibility(View.GONE);
			saveButton1.setVisibility(View.VISIBLE);
			closeButton1.setVisibility(View.VISIBLE);
			//--- Edit parameters
			controlsRoot.setOrientation(LinearLayout.HORIZONTAL);			
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			// In portrait the controls form a full-width row, with the scroll view above it. The
			// LEFT_OF and ALIGN_PARENT_BOTTOM rules are cleared by passing 0.
			lp2.addRule(RelativeLayout.ABOVE, R.id.editor_text_controls);			
			lp2.addRule(RelativeLayout.LEFT_OF,0);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,0);
			
		}
		else{
			//--- Button parameters
			saveButton1.setVisibility(View.GONE);
			closeButton1.setVisibility(View.GONE);
			saveButton2.setVisibility(View.VISIBLE);
			closeButton2.setVisibility(View.VISIBLE);
			//--- Edit parameters
			controlsRoot.setOrientation(LinearLayout.VERTICAL);
			lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			// In landscape the controls form a wrap-width column, with the scroll view left of it
			// and aligned to the bottom. The ABOVE rule is cleared.
			lp2.addRule(RelativeLayout.ABOVE, 0);
			lp2.addRule(RelativeLayout.LEFT_OF,R.id.editor_text_controls);
			lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
		}
		// The changed params are set back so the new rules are applied.
		controlsRoot.setLayoutParams(lp);
		scrV.setLayoutParams(lp2);		
	} 
}
