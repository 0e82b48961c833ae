/*
 * Shows one note and switches it between preview, text editing, event editing and an attachment
 * gallery. The static entry points hand off to Editor. onCreate reads the launch extras, saves a
 * fresh draft for the NEW_* types and starts a CursorLoader on the note's ID. Each load result
 * goes through actionOnLoad, which compares the old and new note, refreshes only the changed
 * panels and then lets extraAction choose the starting mode once. The mode field changes only in
 * setMode, and the inner InfoPanel, StylePanel, EventArrow and ControlPanel read it to decide what
 * to show. Editor and fragment callbacks write edits back into the note and persist them through
 * updateFromUI.
 */
package ru.selrotor.note.view;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import params.Ant;
import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.entity.SPActionSource;
import ru.selrotor.entity.SPGeoInfo;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.google.api.GoogleGeoDecode;
import ru.selrotor.google.api.SupportedLanguages;
import ru.selrotor.google.api.models.DecodeDetails;
import ru.selrotor.google.api.models.DecodeResult;
import ru.selrotor.google.api.models.Result;
import ru.selrotor.maps.GeoAttachment;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.event.SP_EditEventFragment;
import ru.selrotor.note.view.v2.Editor;
import ru.selrotor.provider.Contract;
import ru.selrotor.settings.Settings;
import ru.selrotor.ticket.SPLog;
import ru.selrotor.ui.widgets.CustomScrollView;
import ru.selrotor.utils.DateTime;
import ru.selrotor.viewer.SPAttachmentViewer;

/**
 * Viewver note data
 */
public class SPNoteView extends SPRootActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, EditorWebView.EditorCallback, SP_EditEventFragment.EventFragmentCallbackListener, AttachmentPanelFragment.AttachmentPanelFragmentCallbackListener {


    /**
     * for creating new note
     */
    public static final int NEW_NOTE = 0;
    /**
     * for open existing note
     */
    public static final int OPEN_NOTE = 1;
    /**
     * for creating new event
     */
    public static final int NEW_EVENT = 2;
    /**
     * for open existing event
     */
    public static final int OPEN_EVENT = 3;
    /**
     * for creating new attachment
     */
    public static final int NEW_ATTACH = 4;
    /**
     * for open existing attachment
     */
    public static final int OPEN_ATTACH = 5;
    /**
     * Attachment kinds compared against the KEY_ATTACH extra in extraAction when the screen opens
     * with NEW_ATTACH; each value selects a different SPAttachManager call.
     */
    public static final int KEY_ATTACH_TYPE_PHOTO = 0;
    public static final int KEY_ATTACH_TYPE_FILES = 1;
    public static final int KEY_ATTACH_TYPE_AUDIORECORD = 2;
    public static final int KEY_ATTACH_TYPE_GEO = 3;
    /**
     * Intent extra keys. KEY_NOTEID is also the key in the loader's argument bundle, which
     * onCreate fills and onCreateLoader reads back.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_NOTEID = "noteID";
    private static final String KEY_ATTACH = "attachmentType";
    private static final String KEY_EVENT = "eventMS";
    public static final boolean DEV = true;
    public static final String LOG_TAG = SPNoteView.class.getSimpleName();
    /**
     * The mode that was active before the last real setMode change. requestClose goes back to it
     * when leaving EDIT_EVENT, and onActivityResult restores it for request code 10. The photo
     * button in ControlPanel overwrites it with PREVIEW directly.
     */
    MODE oldMode;
    private InputMethodManager imm; // for hiding/showing keyboard
    private StylePanel stylePanel; // panel with formatting text controls
    private EditorWebView wv; // editable view
    private ControlPanel controlPanel; // panel with note attachments
    private InfoPanel infoPanel; // panel with info about note
    private EventArrow eventArrows; // arrows for controlling note event
    private SP_EditEventFragment eventFragment;
    private AttachmentPanelFragment attachmentPanelFragment;
    /**
     * @see #OPEN_NOTE
     * @see #NEW_NOTE
     */
    private int open_type;
    /**
     * Starts as UNDEFINED, so the first setMode call from extraAction always takes one of the
     * branches whose old mode is UNDEFINED.
     */
    private MODE mode = MODE.UNDEFINED;
    private SPNote note;

    /**
     * Fixed ID of the single note loader; initLoader reuses an existing loader with this ID
     * instead of starting a second one.
     */
    private int loaderID = 1;

    /**
     * Scaled touch slop in pixels. EventArrow.onTouch treats a gesture whose total horizontal
     * travel stays below it as a tap and not a drag.
     */
    private int touchSlop;
    /*
     * block for handling extra actions
     */
    private boolean needToShowExtra = true;
    /**
     * Set by the global layout listener when the visible frame loses more than 75 px at the
     * bottom, and cleared when the gap drops back to 75 or less.
     */
    private boolean isKeyBoardShown = false;
    // содержит EventInfo для редактирования
    private EventInfo event;
    /**
     * Outer scroll view around the editor. Its scrolling is switched off while editing text and
     * back on in preview, and the editor's scroll callback forwards deltas into it.
     */
    private CustomScrollView scrV;
    // используется для красивого формата даты-время
    private SimpleDateFormat formatDateInfo = new SimpleDateFormat("dd MMMM yyyy, EEEE HH:mm");
    /**
     * statics creators for NoteEditor
     */
    /**
     * new note
     *
     * @param context main App context
     */
    public static void newNote(Context context) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "newNote()");
        // Only logs and delegates. Each static creator here forwards its arguments to the matching
        // Editor method, so the launch behaviour is defined there.
        Editor.newNote(context);
    }

    public static void newNote(Context context, long eventMS) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "newNote()");
        // Same as the plain variant, but passes the event start in milliseconds on to Editor.
        Editor.newNote(context, eventMS);
    }

    public static void newEvent(Context context, long eventMS) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "openEvent()");
        // Forwards the event start time to Editor.newEvent; the log text reads "openEvent()", but
        // the call creates an event.
        Editor.newEvent(context, eventMS);
    }

    public static void newAttachment(Context context, int attachType) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "newAttachment()");
        // Passes the attachment kind through unchanged to Editor.newAttachment.
        Editor.newAttachment(context, attachType);
    }

    /**
     * existing note
     *
     * @param noteID nodeID in main DB
     */
    public static void openNote(Context context, String noteID) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "openNote()");
        // Opens an existing note by its ID in the main database through Editor.
        Editor.openNote(context, noteID);
    }

    /**
     * existing note, opened event editor
     *
     * @param noteID noteID in main DB
     */
    public static void openEvent(Context context, String noteID) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "openEvent()");
        // Opens an existing note with the event editor shown, again through Editor.
        Editor.openEvent(context, noteID);
    }

    /**
     * Starting editor in gallery mode with special attachment.
     *
     * @param noteID     noteID in main DB
     * @param attachedID id-of attachment in gallery
     */
    public static void openAttachment(Context context, String noteID, String attachedID) {
        EMP.e(LOG_TAG, "      -------------------------------------      ");
        EMP.d(LOG_TAG, "openAttachment()");
        // Opens a note with one attachment selected in the gallery; both IDs go to Editor
        // unchanged.
        Editor.openAttachment(context, noteID, attachedID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SPLog.d(LOG_TAG, "SPNoteView.onCreate()", false);
        EMP.d(LOG_TAG, "onCreate");
        ViewConfiguration vc = ViewConfiguration.get(this);
        // Caches the slop once, because EventArrow compares against it on every ACTION_UP.
        this.touchSlop = vc.getScaledTouchSlop();
        // Kept null until the first note arrives, so actionOnLoad can tell the first delivery
        // (current note null) from later reloads.
        this.note = null;
        SPNote createdNote = null;
        String id;
        ((SPApplication) getApplication()).sound.play(this, 2);
        Bundle extra = getIntent().getExtras();
        // Requires a launch intent with extras. A missing KEY_TYPE reads as 0 with Bundle.getInt,
        // which is NEW_NOTE and so creates a fresh draft.
        open_type = extra.getInt(KEY_TYPE);
        // For the three NEW_* types a draft note is built here and written with saveToMainDB
        // before the loader starts, and its generated id is what the loader queries.
        if ((open_type == NEW_NOTE) || (open_type == NEW_EVENT) || (open_type == NEW_ATTACH)) {
            createdNote = new SPNote(this);
            createdNote.isDraft = true;
            id = createdNote.id;
            // When an event time was passed in, the draft gets an event starting there and its
            // smart flag is turned off.
            if (extra.containsKey(KEY_EVENT)) {
                createdNote.initEvent(extra.getLong(KEY_EVENT));
                createdNote.smart.enabled = false;
            }
            createdNote.saveToMainDB(this);
        } else {
            id = getIntent().getExtras().getString(KEY_NOTEID);
        }
        // init must run before actionOnLoad: actionOnLoad posts to note_view_root and updates
        // panels that init creates.
        init();
        if (createdNote != null) {
            // The new draft is handed over directly while note is still null, so actionOnLoad
            // takes its first-load path and compares it against null; the loader's later delivery
            // of the same row is then compared against this draft.
            actionOnLoad(createdNote);
        }
        Bundle b = new Bundle();
        b.putString(KEY_NOTEID, id);
        // Loader arguments carry the id; for OPEN_* types it comes straight from the KEY_NOTEID
        // extra.
        getSupportLoaderManager().initLoader(loaderID, b, this);
        // Portrait is the default lock; only text editing switches to the free sensor orientation
        // in setMode.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        wv.setOnScrollChangedCallback(new EditorWebView.OnScrollChangedCallback() {
            @Override
            public void onScrollStateChanged(int newState) {

            }

            @Override
            public boolean onScroll(int dx, int dy) { // TODO доработать обработчик скрола
                // Every editor scroll delta is passed on to the outer scroll view first.
                scrV.scrollBy(dx, dy);
                EMP.d(LOG_TAG, "dy " + dy
                        + "sY " + scrV.getScrollY()
                        + ", cnt" + (scrV.getChildAt(0).getMeasuredHeight() - scrV.getMeasuredHeight()));
                // res is true when the outer view is already at the edge in the drag direction.
                // Example: child height 2000 and view height 800 give a bottom of 1200, so dy 30
                // at scrollY 1200 makes res true and false is returned. A dy of 0 never matches
                // either side, so true is returned.
                boolean res = (dy > 0 && scrV.getScrollY() == scrV.getChildAt(0).getMeasuredHeight() - scrV.getMeasuredHeight()
                        || (dy < 0 && scrV.getScrollY() == 0));
                return !res;
            }
        });
        // Puts the focus-logging listener on every view in the window that exists at this point.
        setFocusChangeListener(getWindow().getDecorView());
    }

    View.OnFocusChangeListener focusLogger = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                // getResourceName throws NotFoundException for views without a resource ID, such
                // as NO_ID, so the catch logs the class name instead.
                EMP.d(LOG_TAG, "onFocusChange(" + getResources().getResourceName(v.getId()) + ", " + hasFocus + ");");
            } catch (Resources.NotFoundException ex) {
                EMP.d(LOG_TAG, "onFocusChange(" + v.getClass().getSimpleName() + ", " + hasFocus + ");");
            }
        }
    };

    private void setFocusChangeListener(View v) {
        // Depth-first walk: children are handled before their parent, and every view gets the same
        // listener. Any focus listener that was already set on a view is replaced.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setFocusChangeListener(((ViewGroup) v).getChildAt(i));
            }
            v.setOnFocusChangeListener(focusLogger);
        } else {
            v.setOnFocusChangeListener(focusLogger);
        }
    }

    /**
     * When loader has been loaded needed note
     */
    private void extraAction() {
        EMP.v(LOG_TAG, "extraAction  " + open_type);
        // Runs after every load from the posted runnable in actionOnLoad, but acts only while
        // needToShowExtra is still true.
        if (needToShowExtra) {
            switch (open_type) {
                case NEW_NOTE:
                    // For a new plain note only the editor is told to start editing; this branch
                    // does not call setMode, so mode stays UNDEFINED here.
                    wv.startEdit(true);
                    break;
                case NEW_EVENT:
                    setMode(MODE.EDIT_EVENT, false);
                    break;
                case NEW_ATTACH:
                    // The attachment kind comes from the KEY_ATTACH extra, read with getInt. A
                    // missing value reads as 0, which is the photo kind.
                    int attachType = getIntent().getExtras().getInt(KEY_ATTACH);
                    if (attachType == KEY_ATTACH_TYPE_PHOTO) {
                        Ant.e(LOG_TAG, "addPhoto in note");
                        SPAttachManager.addPhoto(this, note);
                    } else if (attachType == KEY_ATTACH_TYPE_GEO) {
                        SPAttachManager.addGeo(this, note);
                    } else if (attachType == KEY_ATTACH_TYPE_FILES) {
                        SPAttachManager.addFile(this, note);
                    } else if (attachType == KEY_ATTACH_TYPE_AUDIORECORD) {
                        SPAttachManager.addAudioRecord(this, note);
                    }
                    // Gallery mode is requested right after launching the attach flow. While the
                    // draft has no attachments, setMode records EDIT_ATTACHMENT but shows nothing.
                    setMode(MODE.EDIT_ATTACHMENT, false);
                    break;
                case OPEN_ATTACH:
                    setMode(MODE.EDIT_ATTACHMENT, false);
                    break;
                case OPEN_NOTE:
                    // Only opening an existing note enters preview animated. The default branch
                    // does the same for any unknown type.
                    setMode(MODE.PREVIEW, true);
                    break;
                case OPEN_EVENT:
                    setMode(MODE.EDIT_EVENT, false);
                    break;
                default:
                    setMode(MODE.PREVIEW, true);
                    break;
            }
            // Cleared only after the switch, so a starting mode is chosen at most once for the
            // lifetime of the activity.
            needToShowExtra = false;
        }
    }

    /**
     * Initialization pre-create views in layout
     */
    private void init() {
        EMP.v(LOG_TAG, "init()");
        // Inflates the layout. Every findViewById below, and the inner panel constructors, depend
        // on it.
        setContentView(R.layout.sp_editor_note_v2);
        // Layout change animations on the root are turned on only for API 16 and above, and
        // disabled below that.
        if (android.os.Build.VERSION.SDK_INT < 16)
            ((ViewGroup) findViewById(R.id.note_view_root)).setLayoutTransition(null);
        else
            ((ViewGroup) findViewById(R.id.note_view_root)).setLayoutTransition(new LayoutTransition());
        wv = (EditorWebView) findViewById(R.id.note_view_text_wv);
        // The activity is the editor's callback target for save, close, style and edit-mode
        // events.
        wv.setEditorCallback(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        scrV = (CustomScrollView) findViewById(R.id.note_view_scrollview);
        scrV.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only in text editing, and only when the scroll view's height changes by more
                // than 50 px, such as a keyboard appearing (for example 1200 to 700 px), is the
                // editor height refitted.
                if (mode == MODE.EDIT_TEXT && Math.abs((bottom - top) - (oldBottom - oldTop)) > 50) {
                    resizeViews();
                }
            }
        });
        // The order matters. eventArrows must exist before initEventFragment calls
        // attachEventArrow, stylePanel before the keyboard watcher uses it, and the ControlPanel
        // constructor creates attachmentPanelFragment, which onBackPressed uses later.
        eventArrows = new EventArrow();
        stylePanel = new StylePanel();
        initEventFragment(!((open_type == NEW_EVENT)
                || (open_type == OPEN_EVENT)));
        // The flag is true except for OPEN_ATTACH, and the constructor passes it on to
        // hideAttachmentGalleryFragment.
        controlPanel = new ControlPanel(!(open_type == OPEN_ATTACH));
        infoPanel = new InfoPanel();
        setOnClickListeners();
        // Starts the global layout listener that detects the soft keyboard from the visible window
        // frame.
        checkKeyboardHeight(findViewById(R.id.note_view_root));
    }

    /**
     * Changes view mode.
     *
     * @param new_mode note mode, one of MODE
     * @see MODE
     */
    private void setMode(MODE new_mode, boolean animated) {
        // A request for the current mode only logs. Otherwise the branch is chosen by the (old,
        // new) pair. PREVIEW to UNDEFINED and EDIT_TEXT to UNDEFINED have no branch and only
        // update the two fields.
        if (mode == new_mode) {
            EMP.e(LOG_TAG, "we already in this mode.");
        } else {
            // oldMode is stored before any branch runs, so recursive calls and later restores in
            // requestClose or onActivityResult see the mode being left.
            oldMode = mode;
            mode = new_mode;
            EMP.v(LOG_TAG, "setMode(old = " + oldMode + ". new = " + mode + ");");
            // First entry into preview: the keyboard is hidden, attachment controls are shown
            // without animation, the header is pulled back, the style bar is hidden and the event
            // fragment is popped. Screen logging then starts at "Note view", with nothing to end.
            if ((oldMode == MODE.UNDEFINED) && (new_mode == MODE.PREVIEW)) {
                wv.setFocusable(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                imm.hideSoftInputFromWindow(wv.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                controlPanel.showAll(false);
                moveHeader(true);
                stylePanel.hideHead();
                showPreviewerPanels();
                eventArrows.hideEventFragment(false);
                logScreen(null, "Note view");
            } else if ((oldMode == MODE.UNDEFINED) && (new_mode == MODE.EDIT_TEXT)) {
                wv.setFocusable(true);
                wv.startEdit(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                controlPanel.hideAll(false);
                moveHeader(false);
                infoPanel.hide();
                showEditorPanels();
                imm.showSoftInputFromInputMethod(wv.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, 0);
            } else if ((oldMode == MODE.UNDEFINED) && (new_mode == MODE.EDIT_EVENT)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                controlPanel.hide(false);
                eventArrows.showEventFragment(animated);
                wv.setFocusable(false);
            } else if ((oldMode == MODE.UNDEFINED) && (new_mode == MODE.EDIT_ATTACHMENT)) {
                // Gallery mode only does visible work when attachments exist: the panel grows
                // through m1, the controls show and the gallery fragment is pushed. With none,
                // mode is still EDIT_ATTACHMENT.
                if (note.attachments.size() != 0) {
                    controlPanel.m1();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    controlPanel.showAll(true);
                    controlPanel.showAttachmentGalleryFragment(animated);
                }
            } else if ((oldMode == MODE.PREVIEW) && (new_mode == MODE.EDIT_TEXT)) {
                wv.setFocusable(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                controlPanel.hideAll(false);
                moveHeader(false);
                infoPanel.hide();
                showEditorPanels();
                imm.showSoftInputFromInputMethod(wv.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, 0);
                logScreen("Note view", "Note text edit");
            } else if ((oldMode == MODE.PREVIEW) && (new_mode == MODE.EDIT_EVENT)) {
                wv.setFocusable(false);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                controlPanel.hide(false);
                eventArrows.showEventFragment(animated);
                logScreen("Note view", "Event edit");
            } else if ((oldMode == MODE.PREVIEW) && (new_mode == MODE.EDIT_ATTACHMENT)) {
                if (note.attachments.size() != 0) {
                    controlPanel.m1();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    controlPanel.showAll(true);
                    controlPanel.showAttachmentGalleryFragment(animated);
                    logScreen("Note view", "Gallery");
                }
            } else if ((oldMode == MODE.EDIT_TEXT) && (new_mode == MODE.PREVIEW)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                imm.hideSoftInputFromWindow(wv.getApplicationWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                imm.hideSoftInputFromInputMethod(wv.getWindowToken(), 0);
                imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
                controlPanel.showAll(true);
                infoPanel.show();
                moveHeader(true);
                showPreviewerPanels();
                logScreen("Note text edit", "Note view");
            } else if ((oldMode == MODE.EDIT_TEXT) && (new_mode == MODE.EDIT_EVENT)) {
                wv.setFocusable(false);
                wv.clearFocus();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                controlPanel.showAll(true);
                eventArrows.showEventFragment(animated);
                moveHeader(true);
                logScreen("Note text edit", "Event edit");
            } else if ((oldMode == MODE.EDIT_TEXT) && (new_mode == MODE.EDIT_ATTACHMENT)) {
                EMP.e(LOG_TAG, "незаявленная фича");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                logScreen("Note text edit", "Gallery");
            } else if ((oldMode == MODE.EDIT_EVENT) && (new_mode == MODE.PREVIEW)) {
                wv.setFocusable(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                controlPanel.showAll(true);
                eventArrows.hideEventFragment(animated);
                logScreen("Event edit", "Note view");
            } else if ((oldMode == MODE.EDIT_EVENT) && (new_mode == MODE.EDIT_TEXT)) {
                wv.setFocusable(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                wv.requestFocus();
                eventArrows.hideEventFragment(animated);
                controlPanel.hideAll(true);
                showEditorPanels();
                moveHeader(false);
                imm.showSoftInputFromInputMethod(wv.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, 0);
                logScreen("Event edit", "Note text edit");
            } else if ((oldMode == MODE.EDIT_EVENT) && (new_mode == MODE.EDIT_ATTACHMENT)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                EMP.e(LOG_TAG, "незаявленная фича");
                logScreen("Event edit", "Gallery");
            } else if ((oldMode == MODE.EDIT_EVENT) && (new_mode == MODE.UNDEFINED)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                eventArrows.hideEventFragment(animated);
                controlPanel.hideAll(true);
                moveHeader(false);
                setMode(MODE.EDIT_TEXT, true);
            } else if ((oldMode == MODE.EDIT_ATTACHMENT) && (new_mode == MODE.PREVIEW)) {
                // Leaving the gallery shrinks the panel back to its original height through m2,
                // hides the controls and pops the gallery fragment.
                controlPanel.m2();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                controlPanel.hide(true);
                controlPanel.hideAttachmentGalleryFragment(animated);
                logScreen("Gallery", "Note view");
            } else if ((oldMode == MODE.EDIT_ATTACHMENT) && (new_mode == MODE.EDIT_TEXT)) {
                EMP.e(LOG_TAG, "незаявленная фича");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                logScreen("Gallery", "Note text edit");
            } else if ((oldMode == MODE.EDIT_ATTACHMENT) && (new_mode == MODE.EDIT_EVENT)) {
                EMP.e(LOG_TAG, "незаявленная фича");
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                logScreen("Gallery", "Event edit");
            } else if ((oldMode == MODE.EDIT_ATTACHMENT) && (new_mode == MODE.UNDEFINED)) {
                // Like the EDIT_EVENT to UNDEFINED route, but text editing is also started in the
                // editor before the nested switch to EDIT_TEXT.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                eventArrows.hideEventFragment(animated);
                controlPanel.hideAll(true);
                moveHeader(false);
                wv.startEdit(true);
                setMode(MODE.EDIT_TEXT, true);
            } else if ((oldMode == MODE.UNDEFINED) && (new_mode == MODE.UNDEFINED)) {

            }
        }
    }

    /**
     * Movement header to up of the screen.
     *
     * @param show - argument for showing up header, false - invisible header
     */
    private void moveHeader(boolean show) {
        EMP.v(LOG_TAG, "moveHeader(" + show + ");");
        View header = findViewById(R.id.note_view_header);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // Hiding uses a negative top margin equal to the header's measured height: a 120 px header
        // gets -120. Before the first measure pass the height is 0, so nothing moves.
        lp.topMargin = show ? 0 : -header.getMeasuredHeight();
        header.setLayoutParams(lp);
    }

    private void setOnClickListeners() {
        EMP.v(LOG_TAG, "setOnClickListener");
        // Delete is the only click handled by the activity itself; the other controls have their
        // own listeners in the inner panels.
        findViewById(R.id.note_view_panel_delete).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        try {
            // Views without a resource ID throw NotFoundException; it is ignored, so only the log
            // line is skipped.
            EMP.v(LOG_TAG, "onClick = " + getResources().getResourceName(v.getId()));
        } catch (Resources.NotFoundException e) {
        }
        switch (v.getId()) {
            case R.id.note_view_panel_delete:
                // After the user confirms, the delete is logged, the note is deleted through
                // deleteFromUI and the activity closes. Cancelling leaves everything as it is.
                SPPopUps.OnNoteDeleteConfirmListener l = new SPPopUps.OnNoteDeleteConfirmListener() {
                    @Override
                    public void onConfirm() {
                        SPEventLogger.logEvent(SPNoteView.this, "Note view", "Delete", null, null);
                        note.deleteFromUI(SPNoteView.this);
                        finish();
                    }
                };
                AlertDialog d = SPPopUps.getNoteDeleteAlert(SPNoteView.this, l, getResources().getString(R.string.delete_note_message_single));
                d.show();
                break;
            default:
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
        EMP.v(LOG_TAG, "onCreateLoader");
        String noteID = extra.getString(KEY_NOTEID);
        EMP.d("alarmstester", "onCreateLoader(" + noteID + ")");
        // Selects every column (null projection) of the single row whose ID matches the note id
        // from the loader bundle, with no sort order.
        CursorLoader loader = new CursorLoader(this, Contract.Notes.CONTENT_URI, null, "ID = ?", new String[]{noteID}, null);
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        EMP.v(LOG_TAG, "onLoadFinished");
        SPNote newNote = null;
        // A null or empty cursor yields a null note, which actionOnLoad treats as missing;
        // otherwise only the first row is parsed.
        if ((cursor != null) && (cursor.getCount() != 0)) {
            cursor.moveToFirst();
            newNote = SPNote.parse(cursor);
        }
        actionOnLoad(newNote);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Nothing holds the cursor beyond parsing, so a reset needs no cleanup here.
        EMP.v(LOG_TAG, "onLoaderReset");
    }

    @Override
    protected void onDestroy() {
        EMP.v(LOG_TAG, "onDestroy();");
        SPLog.d(LOG_TAG, "SPNoteView.onDestroy()", false);
        super.onDestroy();
    }

    /**
     * Action after load note from DB
     *
     * @param newNote note from DB
     */
    private void actionOnLoad(SPNote newNote) {
        EMP.v(LOG_TAG, "actionOnLoad();");
        // Nothing to show at all (no current note and no result), so the screen closes.
        if ((this.note == null) && (newNote == null)) {
            finish();
        } else {
            // проверка на то, что мы только что создали заметку, и она еще не в БД
            if (note == null) {
                EMP.d(LOG_TAG, "new empty note");
            }
            // проверка на соответствие условию, что заметка сейчас с нами, но в БД почему-то не значится
            else if (newNote == null) {
                EMP.d(LOG_TAG, "loader. newNote == null. DS don't have any note with this ID");
                finish();
                return;
            }
            // A current note with status 100 closes the screen without applying the new data.
            if ((note != null) && (note.status == 100)) {
                SPNoteView.this.finish();
            } else {
                // Compares the current note (null on the first load) with the loaded one to get
                // the set of changed field keys that the runnable below checks. The field is
                // replaced right away, before the runnable runs.
                final Set<String> diff = SPNote.compareNotesForEditor(note, newNote);
                note = newNote;
                EMP.d(LOG_TAG, diff.toString());
                // Panel updates and extraAction are posted to the root view's queue, so they run
                // on the UI thread after this call returns.
                findViewById(R.id.note_view_root).post(new Runnable() {
                    @Override
                    public void run() {
                        if (diff.contains("pwd")) {
                            EMP.d(LOG_TAG, "actionOnLoad(password)");
                            note.password = newNote.password;
                        }
                        // A change to the message or event rebuilds the EventInfo from the note
                        // and gives it to the editor, the arrow (which stores its own clone) and
                        // the event fragment.
                        if (diff.contains("message") || diff.contains("event")) {
                            EMP.d(LOG_TAG, "actionOnLoad(message)");
                            EMP.d(LOG_TAG, "actionOnLoad(event)");
                            /*
							 * Create new EventInfo
							 */
                            event = new EventInfo(note);
                            wv.setEvent(event);
                            eventArrows.setEvent(event);
                            eventFragment.setEvent(event);
                        }
                        // Attachment changes refresh the pager, the counters and the gallery
                        // fragment through setNote.
                        if (diff.contains("attachments")) {
                            EMP.d(LOG_TAG, "actionOnLoad(attachment)");
                            controlPanel.setNote(note);
                        }
                        // Creation, modification or sync changes redraw the info panel's date,
                        // device, sync icon and address.
                        if (diff.contains("create") || diff.contains("modify") || diff.contains("sync")) {
                            EMP.d(LOG_TAG, "actionOnLoad(info)");
                            infoPanel.update(note);
                        }
                        // Called after every load, but it acts only on the first one.
                        extraAction();
                    }
                });
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On rotation the style bar is moved, to the top-left in landscape or above the anchor in
        // portrait, and its body is hidden and collapsed.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            EMP.v(LOG_TAG, "onConfigurationChange(ORIENTATION_LANDSCAPE);");
            stylePanel.setOrientation(false);
            stylePanel.hideBody();
            stylePanel.collapse();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            EMP.v(LOG_TAG, "onConfigurationChange(ORIENTATION_PORTRAIT);");
            stylePanel.setOrientation(true);
            stylePanel.hideBody();
            stylePanel.collapse();
        }
    }

    /**
     * Watches the visible window frame to detect the soft keyboard.
     */
    private void checkKeyboardHeight(final View parentLayout) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    // State kept across layout passes by this listener. The previous gap starts at
                    // 0, so the first pass never collapses anything.
                    private int previousHeightDiffrence = 0;
                    private Rect r = new Rect();
                    private int screenHeight;
                    private int heightDifference;

                    @Override
                    public void onGlobalLayout() {
                        parentLayout.getWindowVisibleDisplayFrame(r);
                        screenHeight = parentLayout.getRootView()
                                .getHeight();
                        // The gap is root height minus visible bottom. For a 1920 px root and a
                        // visible bottom at 1100, the gap is 820 and counts as a keyboard.
                        heightDifference = screenHeight - r.bottom;
                        // A gap that shrinks by more than 50 px, for example from 820 to 0 when
                        // the keyboard closes, hides and collapses the style body.
                        if (previousHeightDiffrence - heightDifference > 50) {
                            stylePanel.hideBody();
                            stylePanel.collapse();
                        }
                        previousHeightDiffrence = heightDifference;
                        // The first pass with a gap above 75 px marks the keyboard as shown. In
                        // event editing it hides the keyboard again, and in text editing it refits
                        // the editor. Later passes only pass the new height on to the style panel.
                        if (heightDifference > 75) {
                            if (!isKeyBoardShown) {
                                isKeyBoardShown = true;
                                stylePanel.setBodyHeight(heightDifference);
                                EMP.d(LOG_TAG, "onGlobalLayout(true)");
                                if (mode == MODE.EDIT_EVENT) {
                                    imm.hideSoftInputFromWindow(wv.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
                                } else if (mode == MODE.EDIT_TEXT) {
                                    resizeViews();
                                }
                            } else {
                                stylePanel.setBodyHeight(heightDifference);
                            }
                        } else {
                            if (isKeyBoardShown) {
                                isKeyBoardShown = false;
                            }
                        }
                    }
                });
    }

    private void resizeViews() {
        EMP.v(LOG_TAG, "resizeViews()");
        // In text editing, the editor's height is set to the scroll view's measured height, read
        // 50 ms later rather than at once. Below API 16 an extra requestLayout follows. In other
        // modes the editor checks its own height.
        if (mode == MODE.EDIT_TEXT) {
            EMP.d(LOG_TAG, "scrV height = " + scrV.getMeasuredHeight());
            wv.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wv.getLayoutParams());
                        lp.height = scrV.getMeasuredHeight();
                        wv.setLayoutParams(lp);
                    } else {
                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(wv.getLayoutParams());
                        lp.height = scrV.getMeasuredHeight();
                        wv.setLayoutParams(lp);
                        wv.requestLayout();
                    }
                }
            }, 50);
        } else {
            wv.checkHeight();
        }
    }

    private void showEditorPanels() {
        EMP.v(LOG_TAG, "showEditorPanels();");
        // While editing, the outer scroll view is frozen and the editor does not intercept its
        // parent's touches.
        scrV.setEnableScrolling(false);
        wv.setInterceptParentTouchEvent(false);
        stylePanel.showHead();
    }

    private void showPreviewerPanels() {
        EMP.v(LOG_TAG, "showPreviewerPanels();");
        View header = findViewById(R.id.note_view_header);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) header.getLayoutParams();
        // Puts the header back at a top margin of 0, the same as moveHeader(true), so preview
        // always starts with the header in place.
        lp.topMargin = 0;
        header.setLayoutParams(lp);
        stylePanel.hideHead();
        // Takes the editor out of edit mode and focus, then turns outer scrolling and touch
        // interception back on and scrolls to the top.
        wv.setEditMode(false);
        wv.clearFocus();
        stylePanel.hideHead();
        scrV.setEnableScrolling(true);
        wv.setInterceptParentTouchEvent(true);
        scrV.fullScroll(View.FOCUS_UP);
        scrV.smoothScrollTo(0, 0);
    }

    @Override
    public void gotoURL(String url) {
        // Link requests from the editor are only logged; nothing is opened.
        EMP.v(LOG_TAG, "gotoURL(" + url + ");");

    }

    @Override
    public void save(EventInfo info) {
        EMP.d(LOG_TAG, "save()");
        // Null info skips the save branch and only closes the editor.
        if (info != null) {
            SPEventLogger.logEvent(this, "Edit text", "Save", null, null);
            EMP.d(LOG_TAG, "save + " + info.toString());
            ((SPApplication) getApplication()).sound.play(this, 0);
            // The edited event is stored on the note, passed to the editor and to the arrow, and
            // only then persisted through updateFromUI.
            note.setEventInfo(info);
            wv.doSave(info);
            eventArrows.setEvent(info);  // TODO важно. Нужно пересмотреть
            note.updateFromUI(getApplicationContext());
        } else {
            wv.doClose();
        }
    }

    @Override
    public void close(EventInfo info) {
        EMP.d(LOG_TAG, "close()");
        // Without info the editor is simply closed. With info, a draft closes the whole screen and
        // a saved note only closes the editor.
        if (info == null) {
            EMP.d(LOG_TAG, "close. info == null, !draft");
            wv.doClose();
        } else {
            EMP.d(LOG_TAG, "close + " + info.toString());
            if (note.isDraft) {
                finish();
            } else {
                /*
                 * Note isn't draft and info is normal
				 */
                wv.doClose();
            }
        }
    }

    @Override
    public void smartNoteResult(EventInfo info) {
        EMP.v(LOG_TAG, "smartNoteResult(info.sn = " + info.snEnabled + ", note sn = " + note.smart.enabled + ");");
        // Only the arrow gets the smart-note result; the note itself is not changed or saved here.
        eventArrows.setEvent(info);
    }

    @Override
    public void completeChanged(EventInfo info) {
        EMP.v(LOG_TAG, "completeChanged(" + info.toString() + ");");
        // A completion toggle writes the flag and message straight into the note and persists it
        // at once, without leaving the current mode.
        note.complete = info.complete;
        note.message = info.message;
        note.updateFromUI(SPNoteView.this);
    }

    /**
     * Show AlertDialog for confirm save action
     *
     * @param info
     */
    private void showSaveDialog(final EventInfo info) {
        EMP.v(LOG_TAG, "showSaveDialog();");
        AlertDialog.Builder builder = new AlertDialog.Builder(SPNoteView.this);
        final Resources res = getResources();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes saves through save(info). No closes the screen for a draft, otherwise it
                // closes the editor. Cancel only dismisses the dialog.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        save(info);
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        if (note.isDraft) {
                            dialog.dismiss();
                            finish();
                        } else {
                            wv.doClose();
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        dialog.dismiss();
                        break;
                    default:
                        break;
                }
            }
        };
        builder
                // текст сообщения
                .setMessage(res.getString(R.string.edit_text_dialog_message))
                        // кнопка ок
                .setPositiveButton(res.getString(R.string.yes), listener)
                        // кнопка выхода
                .setNegativeButton(res.getString(R.string.no), listener)
                        // кнопка отмены
                .setNeutralButton(res.getString(R.string.cancel), listener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void style(EditorWebView.EditorStyles st) {
        EMP.v(LOG_TAG, "style();");
        stylePanel.applyStyle(st);
    }

    @Override
    public void setEditMode(final boolean mode) {
        EMP.v(LOG_TAG, "mode " + mode);
        // setMode touches views, so the editor's edit-state change is run on the UI thread: false
        // goes to preview, true to text editing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!mode) {
                    setMode(MODE.PREVIEW, true);
                } else {
                    setMode(MODE.EDIT_TEXT, true);
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
        EMP.v(LOG_TAG, "onBackPressed();");
		/*
		 * Если мы в режим редактировании текста - вызываем метод закрытия эдитора.
		 */
        if (mode == MODE.EDIT_TEXT) {
            SPEventLogger.logEvent(this, "Edit text", "Back", null, null);
            wv.requestClose();
        } else if (mode == MODE.EDIT_EVENT) {
            SPEventLogger.logEvent(this, "Edit event", "Back", null, null);
            eventFragment.onBackPressed();
        } else if (mode == MODE.EDIT_ATTACHMENT) {
            // The gallery fragment handles Back first; when it returns false, the screen goes back
            // to preview.
            if (!attachmentPanelFragment.onBackPressed()) {
                setMode(MODE.PREVIEW, true);
            }
        } else {
            // Only in preview or UNDEFINED does Back fall through to the default handling that
            // closes the activity.
            SPEventLogger.logEvent(this, "Note view", "Back", null, null);
            super.onBackPressed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        SPLog.d(LOG_TAG, "SPNoteView.onStart()", false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EMP.d(LOG_TAG, "onActivityResult(" + requestCode + ", " + resultCode + ");");
        // A result of 0 (RESULT_CANCELED) closes the screen when the note is still a draft.
        if (resultCode == 0) {
            if (note.isDraft) {
                finish();
            }
        }
        // For request code 10 the mode is set back to the one before the last switch.
        if (requestCode == 10) {
            setMode(oldMode, true);
        }
        // In gallery mode the attachment controls are shown again after any returned result.
        if (mode == MODE.EDIT_ATTACHMENT) {
            controlPanel.show(true);
        }
    }

    @Override
    public void requestClose() {
        EMP.v(LOG_TAG, "requestClose(); " + note.isDraft);
        // While the editor is still editing, the event is rebuilt from the note and text editing
        // is entered again.
        if (wv.isInEdit()) {
            EMP.v(LOG_TAG, "requestClose(); 1");
            event = new EventInfo(note);
            eventArrows.setEvent(event);
            wv.setEvent(event);
            setMode(MODE.EDIT_TEXT, true);
        } else if (note.isDraft) {
            EMP.v(LOG_TAG, "requestClose(); 2");
            finish();
        } else {
            EMP.v(LOG_TAG, "requestClose(); 3");
            event = new EventInfo(note);
            eventArrows.setEvent(event);
            wv.setEvent(event);
            // Otherwise unsaved event changes are dropped by rebuilding from the note. The screen
            // returns to the previous mode when leaving the event editor, and to preview in every
            // other case; for example preview, then event editor, then close lands back in
            // preview.
            setMode((mode == MODE.EDIT_EVENT) ? oldMode : MODE.PREVIEW, true);
        }
    }

    @Override
    public void requestSave(EventInfo event) {
        EMP.v(LOG_TAG, "requestSave(" + event.toString() + ");");
        // Persists the event on the note first, then closes through requestClose.
        note.setEventInfo(event);
        note.updateFromUI(this);
        requestClose();
    }

    @Override
    public void requestSave(ArrayList<SPAttach> attachments) {
        EMP.v(LOG_TAG, "requestSave(" + attachments.size() + ");");
        // Replaces the whole attachment list, persists it and redraws the panel. If gallery mode
        // ends up with no attachments, it falls back to preview.
        note.attachments = attachments;
        note.updateFromUI(this);
        controlPanel.setNote(note);
        if ((mode == MODE.EDIT_ATTACHMENT) && (note.attachments.size() == 0)) {
            setMode(MODE.PREVIEW, true);
        }
    }

    @Override
    public void requestCloseByFatal() {
        EMP.e(LOG_TAG, "requestCloseByFatal()");
        finish();
    }

    private void initEventFragment(boolean hide) {
        EMP.v(LOG_TAG, "initEventFragment();");
        // The event fragment is created and attached only once; later calls do nothing. It is
        // linked to the arrow right after commit.
        if (eventFragment == null) {
            eventFragment = new SP_EditEventFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    attach(eventFragment).
                    commit();
            eventFragment.attachEventArrow(eventArrows);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Each time the window gains focus its background drawable is cleared.
            getWindow().setBackgroundDrawable(null);
        }
    }

    public SPNote getNote() {
        // Null until the first note is loaded or created in onCreate.
        return note;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Outside text editing the screen is kept in portrait. When resuming into text editing,
        // focus is cycled on the editor and the keyboard is asked for again.
        if (mode != MODE.EDIT_TEXT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
            wv.clearFocus();
            wv.requestFocus();
            imm.showSoftInputFromInputMethod(wv.getApplicationWindowToken(), 0);
        }
        if (mode == MODE.PREVIEW) {
        }
        SPLog.d(LOG_TAG, "SPNoteView.onResume()", false);
        // Aligns the first arrow refresh to the next whole minute: at 10:15:42.300 the target is
        // 10:16:00.000, so the delay is 17.7 s.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.MINUTE, 1);
        findViewById(android.R.id.content).postDelayed(arrowUpdateTask, c.getTimeInMillis() - System.currentTimeMillis());
        // Restarts screen timing for the last screen. startScreenLogging does nothing while
        // currentScreen is null.
        if (!isLogging) {
            startScreenLogging(currentScreen);
        }
    }

    @Override
    protected void onPause() {
        // Ends the screen timer and cancels the pending arrow refresh, which was posted on the
        // same content view in onResume.
        if (isLogging) {
            endScreenLogging(currentScreen);
        }
        SPLog.d(LOG_TAG, "SPNoteView.onPause()", false);
        findViewById(android.R.id.content).removeCallbacks(arrowUpdateTask);
        super.onPause();
    }

    /**
     * Update ArrowEvent if time came
     */
    Runnable arrowUpdateTask = new Runnable() {
        @Override
        public void run() {
            // Redraws the arrow, then posts itself again one minute later. The chain stops only
            // through removeCallbacks in onPause, or when eventArrows is null.
            if (eventArrows != null) {
                eventArrows.updateMain();
                findViewById(android.R.id.content).postDelayed(this, TimeUnit.MINUTES.toMillis(1));
            }
        }
    };

    @Override
    protected void onStop() {
        SPLog.d(LOG_TAG, "SPNoteView.onStop()", false);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Ant.d(LOG_TAG, "onSaveInstance");
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Ant.d(LOG_TAG, "onRestoreInstance");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stats row of the note: date, device, sync state and reverse-geocoded address. A looked-up
     * address is written back into the note so later updates skip the lookup.
     */
    private class InfoPanel implements GoogleGeoDecode.GeoDecodeListener {
        private final String LOG_TAG = SPNoteView.LOG_TAG + "/" + InfoPanel.class.getSimpleName();
        private TextView infoTitle;
        private TextView infoDate;
        private TextView infoDevice;
        private TextView infoGeo;
        private ImageView syncIco;
        private ImageView deviceIco;
        private ImageView geoIco;
        private Calendar calendar = Calendar.getInstance();
        /**
         * 0 shows the creation source and 1 the modification source. notepad_sort values 2 and 3
         * choose creation.
         */
        private int type = 0;
        private SPHistoryFragment historyFragment;
        private GoogleGeoDecode.GeoDecodeTask geoDecodeTask;
        private GoogleGeoDecode googleGeoDecode = new GoogleGeoDecode();

        public InfoPanel() {
            googleGeoDecode.setLanguage(SupportedLanguages.getCurrentLocale());
            infoTitle = (TextView) findViewById(R.id.note_view_stat_info);
            infoDate = (TextView) findViewById(R.id.note_view_stat_date);
            infoDevice = (TextView) findViewById(R.id.note_view_stat_device);
            infoGeo = (TextView) findViewById(R.id.note_view_stat_geo_address);
            syncIco = (ImageView) findViewById(R.id.note_view_stat_sync);
            deviceIco = (ImageView) findViewById(R.id.note_view_stat_device_ico);
            geoIco = (ImageView) findViewById(R.id.note_view_stat_geo_ico);
            Settings s = Settings.load(SPNoteView.this);
            type = ((s.notepad_sort == 3) || (s.notepad_sort == 2)) ? 0 : 1;
            // Tapping the stats row creates the history fragment once, added hidden into the
            // attachment root. After that it is shown with a back-stack entry, so Back hides it
            // again.
            findViewById(R.id.note_view_stat_root).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EMP.d(LOG_TAG, " on click");
                    String fragmentTag = SPHistoryFragment.class.getName();
                    if (historyFragment == null) {
                        historyFragment = new SPHistoryFragment(note);
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.
                                setCustomAnimations(R.animator.push_left_in, R.animator.push_left_out, R.animator.push_right_in, R.animator.push_right_out).
                                add(R.id.note_view_attachment_root, historyFragment, fragmentTag).
                                hide(historyFragment);
                        transaction.commit();
                    }
                    historyFragment.setNote(note);
                    if (!historyFragment.isVisible()) {
                        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                        transaction.
                                setCustomAnimations(R.animator.push_left_in, R.animator.push_left_out, R.animator.push_right_in, R.animator.push_right_out).
                                show(historyFragment).
                                addToBackStack(fragmentTag);
                        transaction.commit();
                    }
                }
            });
        }

        public void update(SPNote note) {
            // The date and geo come from the chosen source, but the device name always comes from
            // the modify source.
            SPActionSource actionSource = (type == 0) ? note.create : note.modify;
            calendar.setTimeInMillis(actionSource.getMS());
            infoDate.setText(formatDateInfo.format(calendar.getTime()));
            infoDevice.setText(SPApplication.getApp(getApplicationContext()).getDeviceName(note.modify.deviceID));
            if (note.sync) {
                syncIco.setImageResource(R.drawable.notepad_cell_sync_1); // TODO вынести в параметры темы
            } else {
                syncIco.setImageResource(R.drawable.notepad_cell_sync_0); // TODO вынести в параметры темы
            }
            // Without geo data, both the address text and the geo icon are hidden.
            if (actionSource.geo == null || actionSource.geo.isEmpty()) {
                infoGeo.setVisibility(View.GONE);
                geoIco.setVisibility(View.GONE);
            } else {
                geoIco.setVisibility(View.VISIBLE);
                // Three cases. No address and no running lookup starts one from latitude and
                // longitude. A stored address is shown directly. No address while a lookup is
                // still running stops that lookup.
                if ((actionSource.geo.inf.isEmpty() && (geoDecodeTask == null || geoDecodeTask.isStopped()))) {
                    geoDecodeTask = new GoogleGeoDecode.GeoDecodeTask(googleGeoDecode, this);
                    geoDecodeTask.execute(actionSource.geo.getLatitude(), actionSource.geo.getLongitude());
                } else if (!actionSource.geo.inf.isEmpty()) {
                    fillInfo(actionSource.geo.inf);
                } else {
                    geoDecodeTask.stop();
                }
            }
        }

        @Override
        public void beforeDecodeStarted() {
            infoGeo.setText("");
        }

        public void fillInfo(SPGeoInfo inf) {
            infoGeo.setText(inf.address);
        }

        @Override
        public void onDecodeDone(DecodeResult result) {
            // On OK, the first decoded result is stored in the same source that update chose, and
            // the note is marked unsynced and saved with update. Zero results and every other
            // outcome only clear the text.
            if ((result != null) && (result.getStatusCode() == Result.StatusCode.OK)) {
                SPActionSource create = (type == 0) ? SPNoteView.this.note.create : SPNoteView.this.note.modify;
                GeoAttachment.DecodeInfo di = new GeoAttachment.DecodeInfo((DecodeDetails) result.getDetails().get(0));
                create.geo.inf = new SPGeoInfo(di);
                note.sync = false;
                note.update(SPNoteView.this);
                fillInfo(create.geo.inf);
            } else if ((result != null) && (result.getStatusCode() == Result.StatusCode.ZeroResults)) {
                infoGeo.setText("");
            } else {
                infoGeo.setText("");
            }
        }

        @Override
        public void onSearchDone(DecodeResult result) {

        }

        public void show() {
            // The stats row and the actions row always appear and disappear together.
            findViewById(R.id.note_view_stat_root).setVisibility(View.VISIBLE);
            findViewById(R.id.note_view_actions).setVisibility(View.VISIBLE);
        }

        public void hide() {
            findViewById(R.id.note_view_stat_root).setVisibility(View.GONE);
            findViewById(R.id.note_view_actions).setVisibility(View.GONE);
        }

    }

    /**
     * Formatting bar shown while editing text. Save and close go back to the editor, and each
     * format button sends a javascript: command naming one format to the page in the editor.
     */
    class StylePanel implements View.OnClickListener, View.OnLongClickListener {

        public LinearLayout head;
        public View expander;
        public PopupWindow body;

        public ToggleButton bold;
        public ToggleButton italic;
        public ToggleButton heading;

        public ImageButton listUnordered;
        public ImageButton listOrdered;
        public ImageButton listCheckBox;

        public ImageButton alignLeft;
        public ImageButton alignCenter;
        public ImageButton alignRight;
        public ImageButton alignFill;

        public View bodyView;

        private final String LOG_TAG = SPNoteView.LOG_TAG + "/" + StylePanel.class.getSimpleName();

        private static final boolean RTF_ENABLED = false;

        private int keyBoardHeight = 0;

        public StylePanel() {
            // Starts from the style panel height dimension.
            keyBoardHeight = (int) getResources().getDimension(R.dimen.note_edit_style_panel_height);
            findViewById(R.id.style_panel_control_save).setOnClickListener(this);
            findViewById(R.id.style_panel_control_close).setOnClickListener(this);
            head = (LinearLayout) findViewById(R.id.style_panel);
            // The bar starts hidden until showEditorPanels calls showHead.
            hideHead();
        }

        public void applyStyle(EditorWebView.EditorStyles st) {
            // TODO: Программируем подсвечивание кнопок
        }

        public void setOrientation(boolean isPortrait) {
            RelativeLayout.LayoutParams lp1 = (RelativeLayout.LayoutParams) head.getLayoutParams();
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) scrV.getLayoutParams();
            // Portrait puts the bar full-width above the anchor and reserves its height at the
            // bottom of the scroll view. Landscape pins it top-left at wrap width and removes the
            // reserved space. A rule value of -1 is RelativeLayout.TRUE, and 0 clears the rule.
            if (isPortrait) {
                lp2.bottomMargin = head.getMeasuredHeight();
                lp1.addRule(RelativeLayout.ABOVE, R.id.note_view_anchor);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
                lp1.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            } else {
                lp2.bottomMargin = 0;
                lp1.addRule(RelativeLayout.ABOVE, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP, -1);
                lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                lp1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            }
            head.setLayoutParams(lp1);
            scrV.setLayoutParams(lp2);

			/*
             * TODO fix body layout
			 */
            scrV.postDelayed(new Runnable() {
                @Override
                public void run() {
                    lp2.bottomMargin = isPortrait ? head.getMeasuredHeight() : 0;
                    head.setLayoutParams(lp1);
                    scrV.setLayoutParams(lp2);
                }
            }, 100);
        }

        public void showHead() {
            head.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) scrV.getLayoutParams();
            // The scroll view's bottom margin equals the bar height, so the text is not covered by
            // it.
            lp2.bottomMargin = head.getMeasuredHeight();
            scrV.setLayoutParams(lp2);
        }

        public void hideHead() { // TODO : animator ?
            // INVISIBLE keeps the bar's slot in layout, but the margin is set to 0 so the scroll
            // view extends over it.
            head.setVisibility(View.INVISIBLE);
            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) scrV.getLayoutParams();
            lp2.bottomMargin = 0;
            scrV.setLayoutParams(lp2);
        }

        private void showBody() {

        }

        private void hideBody() {

        }

        public void expand() {
        }

        public void collapse() {
        }

        public void setBodyHeight(int height) {

        }

        @Override
        public void onClick(View v) {
            EMP.d(LOG_TAG, "onClick = " + getResources().getResourceName(v.getId()));
            // Save and close are forwarded to the editor. Each format button sends one
            // sp.execFormat command, for example 'justify' for fill alignment, and then hides the
            // body.
            switch (v.getId()) {
                case R.id.style_panel_control_save:
                    wv.requestSave();
                    break;
                case R.id.style_panel_control_close:
                    wv.requestClose();
                    break;
                case R.id.style_panel_group1_bold:
                    wv.loadUrl("javascript:sp.execFormat('bold');");
                    hideBody();
                    break;
                case R.id.style_panel_group1_italic:
                    wv.loadUrl("javascript:sp.execFormat('italic');");
                    hideBody();
                    break;
                case R.id.style_panel_group1_header:
                    wv.loadUrl("javascript:sp.execFormat('heading');");
                    hideBody();
                    break;
                case R.id.style_panel_group2_unordered:
                    wv.loadUrl("javascript:sp.execFormat('ulist');");
                    hideBody();
                    break;
                case R.id.style_panel_group2_ordered:
                    wv.loadUrl("javascript:sp.execFormat('olist');");
                    hideBody();
                    break;
                case R.id.style_panel_group2_checkbox:
                    wv.loadUrl("javascript:sp.execFormat('clist');");
                    hideBody();
                    break;
                case R.id.style_panel_group3_left:
                    wv.loadUrl("javascript:sp.execFormat('left');");
                    hideBody();
                    break;
                case R.id.style_panel_group3_center:
                    wv.loadUrl("javascript:sp.execFormat('center');");
                    hideBody();
                    break;
                case R.id.style_panel_group3_right:
                    wv.loadUrl("javascript:sp.execFormat('right');");
                    hideBody();
                    break;
                case R.id.style_panel_group3_fill:
                    wv.loadUrl("javascript:sp.execFormat('justify');");
                    hideBody();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // A long press on save also saves and consumes the event. A long press on close is not
            // consumed, so the normal click handling still applies.
            boolean res = false;
            switch (v.getId()) {
                case R.id.style_panel_control_save:
                    wv.requestSave();
                    res = true;
                    break;
                case R.id.style_panel_control_close:
                    break;
                default:
                    break;
            }
            return res;
        }

    }

    /**
     * Arrow showing the note's event. Dragging it right opens the event editor,
     * dragging it left disables the event.
     */
    public class EventArrow implements View.OnTouchListener, View.OnClickListener {
        /**
         * Date and time formats use the app-wide locale from DateTime; the full form is followed
         * by a time-only end, as in day month year hours:minutes - hours:minutes.
         */
        private final String LOG_TAG = SPNoteView.LOG_TAG + "/" + EventArrow.class.getSimpleName();
        private SimpleDateFormat formatDateFull = new SimpleDateFormat("dd MMM yyyy HH:mm", DateTime.getLocale());
        private SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());
        // event time text
        private TextView mainArrowText;
        public View mainArrowRoot;
        // this parent containing some information about event
        private View mainArrowInfoRoot;
        private Calendar mainArrowCalendarStart;
        private Calendar mainArrowCalendarEnd;
        /**
         * During a drag this holds the last raw X, and at ACTION_UP it briefly holds the final
         * delta.
         */
        private float dx = 0;
        /**
         * Total absolute horizontal travel since ACTION_DOWN, used together with touchSlop to tell
         * a tap from a drag.
         */
        private float downX;
        private ImageView mainArrowBackground;
        private ImageView mainArrowNew;
        // it shows if event have alarms
        private View mainArrowAlarm;
        private View mainArrowRepeat;

        private EventInfo event;

        /**
         * Top margin from the layout, captured once. It is the lower limit in moveArrow and is
         * restored when the event fragment closes.
         */
        private int arrowMaxTopMargin;

        public EventArrow() {
            findViewById(R.id.note_view_event_fragment_container).setVisibility(View.VISIBLE);
            mainArrowBackground = (ImageView) findViewById(R.id.note_view_arrow_background);
            mainArrowText = (TextView) findViewById(R.id.note_view_arrow_text);
            mainArrowRoot = findViewById(R.id.note_view_arrow_root);
            mainArrowInfoRoot = findViewById(R.id.note_view_arrow_info);
            mainArrowNew = (ImageView) findViewById(R.id.note_view_arrow_new);
            mainArrowCalendarStart = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
            mainArrowCalendarEnd = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
            mainArrowAlarm = findViewById(R.id.note_view_arrow_alarm);
            mainArrowRepeat = findViewById(R.id.note_view_arrow_repeat);
            mainArrowNew.setOnClickListener(this);
            mainArrowInfoRoot.setOnClickListener(this);
            mainArrowNew.setOnTouchListener(this);
            mainArrowInfoRoot.setOnTouchListener(this);
            arrowMaxTopMargin = ((RelativeLayout.LayoutParams) mainArrowRoot.getLayoutParams()).topMargin;
        }

        /**
         * Set event on view
         *
         * @param evt
         */
        public void setEvent(EventInfo evt) {
            EMP.d(LOG_TAG, "setEvent(" + evt.toString() + ");");
            // A clone is stored, so enabling or moving the start here does not change the caller's
            // EventInfo until it is passed on.
            this.event = evt.clone();
            updateMain();
        }

        private void updateMain() {
            if (event != null) {
                EMP.d(LOG_TAG, "updateMainArrow() + " + event.toString());

                // A start of 0 hides the time text; otherwise it shows start date-time and end
                // time.
                if (event.getEventStartMS() == 0) {
                    mainArrowText.setVisibility(View.INVISIBLE);
                } else {
                    mainArrowText.setVisibility(View.VISIBLE);
                    mainArrowCalendarStart.setTimeInMillis(event.getEventStartMS());
                    mainArrowCalendarEnd.setTimeInMillis(event.getEventEndMS());
                    mainArrowText.setText(formatDateFull.format(mainArrowCalendarStart.getTime())
                            + " - "
                            + formatTime.format(mainArrowCalendarEnd.getTime()));
                }
                // Right padding of the info area follows the event state. An enabled future event
                // or a disabled one gets a quarter of the add button's width; an enabled past
                // event gets half and the past background. For an 80 px button that is 20 or 40
                // px.
                if ((event.enabled) && (event.getEventEndMS() > System.currentTimeMillis())) {
                    mainArrowBackground.setImageResource(R.drawable.editor_note_event_future_bg);
                    mainArrowInfoRoot.setPadding(0, 0, mainArrowNew.getMeasuredWidth() / 4, 0);
                } else if (event.enabled) {
                    mainArrowBackground.setImageResource(R.drawable.editor_note_event_past_bg);
                    mainArrowInfoRoot.setPadding(0, 0, mainArrowNew.getMeasuredWidth() / 2, 0);
                } else {
                    mainArrowBackground.setImageResource(R.drawable.editor_note_event_future_bg);
                    mainArrowInfoRoot.setPadding(0, 0, mainArrowNew.getMeasuredWidth() / 4, 0);
                }
                // The alarm icon appears only when alarms exist and the start is still in the
                // future.
                if ((event.alarms.size() != 0)
                        && (event.getEventStartMS() > System.currentTimeMillis())) {
                    mainArrowAlarm.setVisibility(View.VISIBLE);
                } else {
                    mainArrowAlarm.setVisibility(View.INVISIBLE);
                }
                if (event.repeat.type != SPRepeat.REPEAT_TYPE.NONE) {
                    mainArrowRepeat.setVisibility(View.VISIBLE);
                } else {
                    mainArrowRepeat.setVisibility(View.INVISIBLE);
                }
                // Measured before sliding so that hideMainArrow can compute its offset from
                // current widths.
                mainArrowRoot.measure(View.MeasureSpec.makeMeasureSpec(
                        ViewGroup.LayoutParams.WRAP_CONTENT, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(mainArrowRoot.getLayoutParams().height,
                                View.MeasureSpec.AT_MOST));
                if (event.enabled) {
                    showMainArrow();
                } else {
                    hideMainArrow();
                }
            }
        }

        public void hideMainArrow() {
            EMP.w(LOG_TAG, "hideMainArrow()");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArrowRoot.getLayoutParams();
            // Slides the arrow left until only the add button and the info padding remain visible:
            // width 600, button 80 and padding 20 give a left margin of -500.
            lp.leftMargin = -mainArrowRoot.getMeasuredWidth()
                    + mainArrowNew.getMeasuredWidth() + mainArrowInfoRoot.getPaddingRight();
            mainArrowRoot.setLayoutParams(lp);
        }

        public void showMainArrow() {
            EMP.w(LOG_TAG, "showMainArrow()");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArrowRoot.getLayoutParams();
            lp.leftMargin = 0;
            mainArrowRoot.setLayoutParams(lp);
        }

        @Override
        public void onClick(View v) {
            EMP.d(LOG_TAG, "onClick(" + getResources().getResourceName(v.getId()) + ");" + event.toString());
            switch (v.getId()) {
                case R.id.note_view_arrow_new:
                case R.id.note_view_arrow_info:
                    // Outside event editing, a tap enables a disabled event starting now and opens
                    // the event editor. Inside event editing, it slides the arrow away, passes the
                    // event back in if enabled and closes through requestClose.
                    if (mode != MODE.EDIT_EVENT) {
                        showMainArrow();
                        if (!event.enabled) {
                            SPEventLogger.logEvent(getApplicationContext(), "Note view", "Do event", null, null);
                            event.setEventStartMS(System.currentTimeMillis());
                            event.enabled = true;
                        }
                        eventFragment.setEvent(event);
                        setMode(MODE.EDIT_EVENT, true);
                    } else {
                        hideMainArrow();
                        if (event.enabled) {
                            SPEventLogger.logEvent(getApplicationContext(), "Note view", "Do notes", null, null);
                            setEvent(event);
                        }
                        requestClose();
                    }
                    updateMain();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent e) {
            boolean res = false;
            if (e != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArrowRoot
                        .getLayoutParams();
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        EMP.d(LOG_TAG, "ACTION_DOWN");
                        // A new gesture records the start X and resets the travel counter.
                        dx = e.getRawX();
                        downX = 0;
                        break;
                    case MotionEvent.ACTION_UP:
                        EMP.d(LOG_TAG, "ACTION_UP");
                        dx = e.getRawX() - dx;
                        // The tap check compares the total horizontal movement against touch slop.
                        if (downX + Math.abs(dx) < touchSlop) {
                            v.performClick();
                            return res;
                        } else {
                            dx = e.getRawX();
                            // The release point decides the outcome. Width 600 and button 80 give
                            // a threshold of -300 + 80 = -220. A margin above it opens the event
                            // editor, enabling the event at the current time if needed; at or
                            // below it the arrow snaps fully to -520.
                            if (lp.leftMargin > (-mainArrowRoot.getMeasuredWidth() / 2 + mainArrowNew
                                    .getMeasuredWidth())) {
                                mainArrowRoot.setLayoutParams(lp);
                                if (!event.enabled) {
                                    EMP.d(LOG_TAG, "enabling event by touch");
                                    SPEventLogger.logEvent(getApplicationContext(), "Note view", "Do event", null, null);
                                    event.setEventStartMS(System.currentTimeMillis());
                                    event.enabled = true;
                                }
                                eventFragment.setEvent(event);
                                setMode(MODE.EDIT_EVENT, true);
                            } else if (lp.leftMargin <= (-mainArrowRoot.getMeasuredWidth() / 2 + mainArrowNew
                                    .getMeasuredWidth())) {
                                EMP.d(LOG_TAG, "disabling event by touch");
                                lp.leftMargin = -mainArrowRoot.getMeasuredWidth()
                                        + mainArrowNew.getMeasuredWidth();
                                mainArrowRoot.setLayoutParams(lp);
                                // A draft with its event enabled that is not being text-edited
                                // closes the whole screen when the arrow is swiped away.
                                if (note.isDraft && (note.eventEnabled == 1) && (mode != MODE.EDIT_TEXT)) {
                                    finish();
                                    return res;
                                } else {
                                    // Otherwise, a note whose stored event is on keeps its event
                                    // and closes the editor. An event enabled only here is
                                    // switched off before closing.
                                    if (note.eventEnabled == 1) {
                                        EMP.d(LOG_TAG, "enabling event by touch. note.eventEnabled  : " + "true ");
                                        SPEventLogger.logEvent(getApplicationContext(), "Note view", "Do notes", null, null);
                                        setEvent(event);
                                        requestClose();
                                    } else if (event.enabled) {
                                        EMP.d(LOG_TAG, "enabling event by touch. event.enabled : " + "true ");
                                        event.enabled = false;
                                        requestClose();
                                    }
                                }
                            }
                        }
                        updateMain();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Each move adds the X delta since the last event to the margin and to the
                        // travel total, then clamps the margin to [button width - arrow width, 0];
                        // for 600 and 80 that is [-520, 0].
                        dx = e.getRawX() - dx;
                        lp.leftMargin = (int) (lp.leftMargin + dx);
                        downX += Math.abs(dx);
                        dx = e.getRawX();
                        if (lp.leftMargin > 0) {
                            lp.leftMargin = 0;
                        } else if (lp.leftMargin < -mainArrowRoot.getMeasuredWidth()
                                + mainArrowNew.getMeasuredWidth()) {
                            lp.leftMargin = -mainArrowRoot.getMeasuredWidth()
                                    + mainArrowNew.getMeasuredWidth();
                        }
                        mainArrowRoot.setLayoutParams(lp);
                        break;
                    default:
                        break;
                }
                // Any non-null event except a tap is consumed.
                res = true;
            }
            return res;
        }

        private void hideKeyBoard() {
            EMP.d(LOG_TAG, "hideKeyboard()");
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(wv.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            wv.clearFocus();
        }

        private void showKeyBoard() {
            EMP.d(LOG_TAG, "showKeyboard()");
            // The keyboard is only requested again when the editor is still editing.
            if (wv.isInEdit()) {
                wv.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInputFromInputMethod(wv.getApplicationWindowToken(), InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, InputMethodManager.SHOW_IMPLICIT);
                imm.showSoftInput(wv, 0);
            }
        }

        public void showEventFragment(boolean animation) {
            EMP.d(LOG_TAG, "showEventFragment(" + animation + ");");
            // Skipped when the fragment is already visible. Otherwise it replaces the container
            // contents with a named back-stack entry, loads the arrow's event into the fragment,
            // clears the attachment panel while text editing is active and hides the keyboard.
            if (!eventFragment.isVisible()) {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (animation) {
                    transaction.setCustomAnimations(R.animator.push_down_in,
                            R.animator.push_up_out,
                            R.animator.push_down_in,
                            R.animator.push_up_out);
                }
                transaction.
                        replace(R.id.note_view_event_fragment_container, eventFragment).
                        addToBackStack(eventFragment.getClass().getName()).
                        commit();
                eventFragment.setEvent(event);
                if (wv.isInEdit()) {
                    controlPanel.expand();
                }
                hideKeyBoard();
            }
        }

        public void hideEventFragment(boolean animation) {
            EMP.d(LOG_TAG, "hideEventFragment(" + animation + ");");
            // Pops back to and including the event fragment's named entry, brings the keyboard
            // back if editing, redraws the arrow and restores its original top margin.
            if (!eventFragment.isHidden()) {
                getSupportFragmentManager().
                        popBackStack(eventFragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showKeyBoard();
                updateMain();
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArrowRoot.getLayoutParams();
                lp.topMargin = arrowMaxTopMargin;
                mainArrowRoot.setLayoutParams(lp);
            }
        }

        public void moveArrow(float y) {
            EMP.d(LOG_TAG, "moveArrow(" + y + ");");
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mainArrowRoot.getLayoutParams();
            // The upper bound depends on the pager height and the panel's bottom margin. Max 40,
            // pager 300 and margin 20 clamp the top margin to [-320, 40].
            int t = ((RelativeLayout.LayoutParams) controlPanel.root.getLayoutParams()).bottomMargin;
            lp.topMargin = (int) (lp.topMargin + y);
            if (lp.topMargin > arrowMaxTopMargin) {
                lp.topMargin = arrowMaxTopMargin;
            } else if (lp.topMargin < -controlPanel.attachPager.getMeasuredHeight() - t) {
                lp.topMargin = -controlPanel.attachPager.getMeasuredHeight() - t;
            }
            mainArrowRoot.setLayoutParams(lp);
        }

    }

    public class ControlPanel implements View.OnClickListener, AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

        private final String LOG_TAG = SPNoteView.LOG_TAG + "/" + ControlPanel.class.getSimpleName();

        /**
         * Field initializers run when ControlPanel is constructed inside init, after
         * setContentView, so these lookups find the inflated views.
         */
        public View controlsRoot = findViewById(R.id.note_view_attach_controls);
        public RelativeLayout.LayoutParams controlsRootParams;
        private View root;
        // gallery containers photo panel.
        private View buttonGallery;
        private View buttonPhoto;
        private View buttonGeo;


        private NoteViewPager attachPager; // привью аттачей
        private TextView attachmentNum; // количество аттачей
        private TextView attachmentTitle; // слово аттачи
        private int currPage = 0;

        private int height;

        /**
         * Tracks whether the controls sit at top margin 0. It starts from the layout value, and
         * show and hide use it to avoid repeating an animation.
         */
        private boolean shown = false;

        public ControlPanel(boolean initFragmentHidden) {
            controlsRoot.setVisibility(View.VISIBLE);
            controlsRootParams = (RelativeLayout.LayoutParams) controlsRoot.getLayoutParams();
            shown = controlsRootParams.topMargin == 0;
            buttonGallery = findViewById(R.id.note_view_attach_add_gallery);
            buttonPhoto = findViewById(R.id.note_view_attach_add_photo);
            buttonGeo = findViewById(R.id.note_view_attach_add_geo);

            buttonGeo.setOnClickListener(this);
            buttonPhoto.setOnClickListener(this);
            buttonGallery.setOnClickListener(this);

            root = findViewById(R.id.note_view_attach_root);
            root.setVisibility(View.VISIBLE);

            attachPager = (NoteViewPager) findViewById(R.id.note_view_attach_pager);
            attachPager.setOnItemClickListener(this);
            attachPager.setOnPageChangeListener(this);

            attachmentNum = (TextView) findViewById(R.id.note_view_attachment_num);
            attachmentNum.setOnClickListener(this);

            attachmentTitle = (TextView) findViewById(R.id.note_view_attachment_number);
            attachmentTitle.setOnClickListener(this);

            attachmentPanelFragment = new AttachmentPanelFragment(); // FIXME пересоздается каждый фраграмент
            attachmentPanelFragment.attachControlPanel(this);
            hideAttachmentGalleryFragment(initFragmentHidden);
            // The panel's layout height, captured once. It is the base size for m1 and the target
            // of m2.
            height = root.getLayoutParams().height;
        }

        public void initAttachmentGalleryFragment(boolean hidden) {
            // Only hides the gallery fragment when asked; false does nothing.
            if (hidden) {
                getSupportFragmentManager().
                        beginTransaction().
                        hide(attachmentPanelFragment).
                        commit();
            }

        }

        // animates the attachment panel to 1.75 of its initial height
        public void m1() {
            // Example: a base height of 200 animates to 350 over 600 ms.
            ResizeAnimation a = new ResizeAnimation(root, (int) (1.75 * height));
            a.setDuration(600);
            root.startAnimation(a);
        }

        // animates the attachment panel back to its initial height
        public void m2() {
            ResizeAnimation a = new ResizeAnimation(root, height);
            a.setDuration(600);
            root.startAnimation(a);
        }

        public void showAll(boolean animated) {
            EMP.d(LOG_TAG, "showAll()");
            root.setVisibility(View.VISIBLE);
            attachPager.setVisibility(View.VISIBLE);
            show(animated);
        }

        public void hideAll(boolean animated) {
            EMP.d(LOG_TAG, "hideAll()");
            // GONE removes the panel from layout, while expand uses INVISIBLE and keeps its space.
            root.setVisibility(View.GONE);
            hide(animated);
        }

        public void expand() {
            EMP.d(LOG_TAG, "expandAll()");
            root.setVisibility(View.INVISIBLE);
            attachPager.setVisibility(View.INVISIBLE);
        }


        public void setNote(SPNote n) {
            EMP.w(LOG_TAG, "setNote()");
            if (n != null) {
                if (attachmentPanelFragment != null) {
                    attachmentPanelFragment.setAttachments(n.attachments);
                }
                attachPager.setAttachments(n.attachments);
                // The count is always written; both labels disappear when it is zero.
                attachmentNum.setText(String.valueOf(n.attachments.size()));
                if (n.attachments.size() == 0) {
                    attachmentNum.setVisibility(View.GONE);
                    attachmentTitle.setVisibility(View.GONE);
                } else {
                    attachmentNum.setVisibility(View.VISIBLE);
                    attachmentTitle.setVisibility(View.VISIBLE);
                }
                // Controls are shown in gallery mode, when the last pager item is selected in
                // preview, or whenever there are no attachments; otherwise they are hidden. show
                // and hide apply their own mode guards on top.
                if ((mode == MODE.EDIT_ATTACHMENT) || ((mode == MODE.PREVIEW) && (attachPager.isLastItemSelected()) || (n.attachments.size() == 0))) {
                    controlPanel.show(false);
                } else {
                    controlPanel.hide(false);
                }
            }
        }

        @Override
        public void onClick(View v) {
            EMP.d(LOG_TAG, "onClick(" + getResources().getResourceName(v.getId()) + ");");
            switch (v.getId()) {
                case R.id.note_view_attachment_num:
                case R.id.note_view_attachment_number:
                    // Tapping the attachment count or its label opens the gallery mode.
                    setMode(MODE.EDIT_ATTACHMENT, true);
                    break;
                case R.id.note_view_attach_add_gallery:
                    SPEventLogger.logEvent(SPNoteView.this, "Note view", "Go to Gallery", null, null);
                    SPAttachManager.addFile(SPNoteView.this, note);
                    break;
                case R.id.note_view_attach_add_geo:
                    SPAttachManager.addGeo(SPNoteView.this, note);
                    break;
                case R.id.note_view_attach_add_photo:
                    // Setting oldMode to PREVIEW here means a later onActivityResult with request
                    // code 10 returns to preview.
                    oldMode = MODE.PREVIEW; // FIXME хзачем?
                    SPAttachManager.addPhoto(SPNoteView.this, note);
                    break;
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View cell, int pos, long id) {
            EMP.d(LOG_TAG, "onItemClick(" + pos + ")");
            // A position equal to the attachment count does not match any attachment, so that cell
            // opens nothing; every other cell opens its attachment in the viewer.
            if (pos != note.attachments.size()) {
                SPAttachmentViewer.openMe(SPNoteView.this, note.attachments.get(pos));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int page) {
            // The swipe direction is logged by comparing against currPage.
            if (page > currPage) {
                SPEventLogger.logEvent(getApplicationContext(), "Note view", "Swipe right", null, null);
            } else {
                SPEventLogger.logEvent(getApplicationContext(), "Note view", "Swipe left", null, null);
            }
            EMP.d(LOG_TAG, "page " + page + ". max " + (attachPager.getMaxPages()) + ". " + attachPager.isLastItemSelected());
            if (mode != MODE.EDIT_ATTACHMENT) {
                // Outside gallery mode, with 5 pager items, page 3 hides the controls and page 4
                // (the last) shows them; with no attachments they are always shown.
                if ((note.attachments.size() > 0) && (page == attachPager.getAdapter().getCount() - 2)) {
                    hide(true);
                } else if ((page == attachPager.getAdapter().getCount() - 1) || (note.attachments.size() == 0)) {
                    show(true);
                }
            }

        }

        public void showAttachmentGalleryFragment(boolean animation) {
            EMP.d(LOG_TAG, "showAttachmentGalleryFragment(" + animation + ");");
            // Always pushes a new named back-stack entry, with no visibility check, then loads the
            // current attachments into the fragment.
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (animation) {
                transaction.setCustomAnimations(R.animator.push_down_in,
                        R.animator.push_up_out,
                        R.animator.push_down_in,
                        R.animator.push_up_out);
            }
            transaction.
                    replace(R.id.note_view_attachment_fragment_container, attachmentPanelFragment).
                    addToBackStack(attachmentPanelFragment.getClass().getName()).
                    commit();
            attachmentPanelFragment.setAttachments(note.attachments);
        }

        public void hideAttachmentGalleryFragment(boolean animation) {
            EMP.d(LOG_TAG, "hideAttachmentGalleryFragment(" + animation + ");");
            // Pops by the fragment's class name, inclusive, so the entry added by
            // showAttachmentGalleryFragment is removed along with anything pushed after it.
            getSupportFragmentManager().
                    popBackStack(attachmentPanelFragment.getClass().getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        public void show(boolean animated) {
            EMP.d(LOG_TAG, "show(" + animated + "); " + controlsRootParams.topMargin + " " + String.valueOf(mode) + ". shown = " + shown);
            // Does nothing during text or event editing, in preview unless the last pager item is
            // selected, or when the controls are already shown.
            if ((mode == MODE.EDIT_EVENT) || (mode == MODE.EDIT_TEXT)) {
                EMP.d(LOG_TAG, "show(do nothing);)");
                return;
            } else if ((mode == MODE.PREVIEW) && !attachPager.isLastItemSelected()) {
                EMP.d(LOG_TAG, "show(do nothing);)");
                return;
            } else if (shown) {
                return;
            } else {
                shown = true;
                EMP.d(LOG_TAG, "show(lets make some magic);)");
                if (animated) {
                    TranslateAnimation anim;
                    // Slides in over 300 ms from one panel height above. The margin is parked at
                    // minus the height when the animation starts and set to 0 when it ends.
                    anim = new TranslateAnimation(0, 0, -controlsRoot.getMeasuredHeight(), 0);
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(300);
                    anim.setAnimationListener(new TranslateAnimation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            controlsRootParams.topMargin = -controlsRoot.getMeasuredHeight();
                            controlsRoot.setLayoutParams(controlsRootParams);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            controlsRootParams.topMargin = 0;
                            controlsRoot.setLayoutParams(controlsRootParams);
                        }
                    });
                    controlsRoot.startAnimation(anim);
                } else {
                    controlsRootParams.topMargin = 0;
                    controlsRoot.setLayoutParams(controlsRootParams);
                }
            }
        }

        public void hide(boolean animated) {
            EMP.d(LOG_TAG, "hide(" + animated + "); " + controlsRootParams.topMargin + " " + String.valueOf(mode) + ". shown = " + shown);
            // Does nothing in gallery mode, or in preview when there are no attachments or the
            // last item is selected.
            if (mode == MODE.EDIT_ATTACHMENT) {
                EMP.d(LOG_TAG, "hide(do nothing);)");
                return;
            } else if ((mode == MODE.PREVIEW) && ((note.attachments.size() == 0) || attachPager.isLastItemSelected())) {
                EMP.d(LOG_TAG, "hide(do nothing);)");
                return;
            } else if (!shown) {
                controlsRootParams.topMargin = -controlsRoot.getMeasuredHeight();
                controlsRoot.setLayoutParams(controlsRootParams);
            } else {
                shown = false;
                EMP.d(LOG_TAG, "hide(lets make some magic);)");
                if (animated) {
                    TranslateAnimation anim;
                    // Animates from the current margin to minus the panel height, and sets that
                    // margin once the 300 ms animation ends.
                    anim = new TranslateAnimation(0, 0, controlsRootParams.topMargin, -controlsRoot.getMeasuredHeight());
                    anim.setInterpolator(new AccelerateDecelerateInterpolator());
                    anim.setDuration(300);
                    anim.setAnimationListener(new TranslateAnimation.AnimationListener() {

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            controlsRootParams.topMargin = -controlsRoot.getMeasuredHeight();
                            controlsRoot.setLayoutParams(controlsRootParams);
                        }
                    });
                    controlsRoot.startAnimation(anim);
                } else {
                    controlsRootParams.topMargin = -controlsRoot.getMeasuredHeight();
                    controlsRoot.setLayoutParams(controlsRootParams);
                }
            }
        }

        public void disable() {
            // Hides or shows only the add-controls row, not the pager.
            controlsRoot.setVisibility(View.GONE);
        }

        public void enable() {
            controlsRoot.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Height animation for any view. It interpolates linearly from the measured height taken at
     * construction to the target: start 200, target 350 and time 0.5 give 275.
     */
    public class ResizeAnimation extends Animation {
        final int startHeight;
        final int targetheight;
        View view;

        public ResizeAnimation(View view, int targetHeight) {
            this.view = view;
            this.targetheight = targetHeight;
            startHeight = view.getMeasuredHeight();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            int newHeight = (int) (startHeight + (targetheight - startHeight) * interpolatedTime);
            // Writes straight into the view's current LayoutParams and asks for a new layout on
            // every frame.
            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            // Tells the animation framework that this animation changes the view's size.
            return true;
        }
    }

    /**
     * UNDEFINED exists before the first setMode, and as a route that EDIT_EVENT and
     * EDIT_ATTACHMENT pass through on their way to EDIT_TEXT.
     */
    private enum MODE {UNDEFINED, PREVIEW, EDIT_TEXT, EDIT_EVENT, EDIT_ATTACHMENT}


    /**
     * is logging currently
     */
    public boolean isLogging = false;

    public void startScreenLogging(String screen) {
        // A null screen does nothing. Otherwise the screen show is logged, a timer map is started,
        // and the screen is remembered for onResume.
        if (screen != null) {
            SPEventLogger.logScreenShow(SPNoteView.this, screen);
            timeMap = SPEventLogger.startTimer("View", screen, null);
            currentScreen = screen;
            isLogging = true;
        }
    }

    public void endScreenLogging(String screen) { // TODO : do event if log works
        // Ends only when a timer is running, then clears the map and the logging flag.
        if ((timeMap != null) && (screen != null)) {
            SPEventLogger.endTimer(this, timeMap);
            SPEventLogger.endScreen(SPNoteView.this, screen);
            isLogging = false;
            timeMap = null;
        }
    }

    private void logScreen(String screenFrom, String screenTo) {
        // Null or empty names are skipped on either side, so a null source, as on first entry to
        // preview, only starts the new screen.
        if ((screenFrom != null) && (!"".equals(screenFrom))) {
            endScreenLogging(screenFrom);
        }
        if ((screenTo != null) && (!"".equals(screenTo))) {
            startScreenLogging(screenTo);
        }
    }

    /**
     * for gathering Action Timer
     */
    public Map<String, String> timeMap;

    /**
     * Last screen passed to startScreenLogging. It stays null until the first logged screen, so
     * the resume restart does nothing before then.
     */
    public String currentScreen;
}
