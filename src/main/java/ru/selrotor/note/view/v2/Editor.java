/*
 * Hosts the note and event editor as one activity that swaps fragments. The static starters put an
 * open type (and an id, times or attachment type) into an intent. onCreate checks the login,
 * builds the control panel and event arrow, and passes the launch intent to onNewIntent.
 * onNewIntent resets the loader and fragments, creates a stored draft or loads a note by id,
 * clears history, and lets firstAction pick the first screen. moveToState runs a state machine,
 * keeping earlier states on a stack that PREVIOUS pops. Loader results and update broadcasts reach
 * setNote, which diffs the old and new note and refreshes only the affected parts.
 */
package ru.selrotor.note.view.v2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPApplication;
import ru.selrotor.application.SPRootActivity;
import ru.selrotor.auth.SPAuthManager;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.entry.SPLaunch;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.note.view.SPAttachManager;
import ru.selrotor.provider.Contract;

/**
 * Its fragments call it through EditorCallbacks, its loader, receiver, arrow and back stack call
 * it through the other interfaces, and nearly every entry point ends in moveToState or setNote.
 */
public class Editor extends SPRootActivity implements EditorCallbacks, LoaderManager.LoaderCallbacks<Cursor>,
        NotesUpdateReceiver.OnNoteUpdateReceivedListener, View.OnClickListener, EventArrow.OnArrowActionListener,
        FragmentManager.OnBackStackChangedListener {
    public static final String LOG_TAG = Editor.class.getSimpleName();
    /**
     * DEV is passed to the EMP calls and is checked by printInfo, so the on-screen state readout
     * is written only when it is true.
     */
    private static boolean DEV = false;
    /**
     * Only one loader exists. onNewIntent destroys it first because initLoader would otherwise
     * keep the existing loader and ignore the new id in its arguments.
     */
    private static final int NOTE_LOADER_ID = 1;

    // -------------------------- EXTRA keys --------------------------
    public static final String KEY_NOTEID = "noteID"; // Для открытия заметок
    /**
     * For NEW_ATTACH this key holds an int attachment type, but openAttachment puts a String
     * attachment id under the same key.
     */
    public static final String KEY_ATTACH = "attachmentType"; // для добавления сложений к новой заметке
    public static final String KEY_EVENT_START_MS = "eventStartMS";
    public static final String KEY_TYPE = "type";
    public static final String KEY_EVENT_END_MS = "eventEndMS";
    /**
     * Broadcast action registered in onStart; matching broadcasts reach onUpdate through the
     * receiver.
     */
    private static final String RECEIVER_ID = "note_EDITOR_NOTE_UPDATE";
    public static final String KEY_EXTRA_FLAG = "extraFlag";

    // -------------------------- Types Begin --------------------------
    /**
     * Открывает редактор для создания заметки с последующим добавлением контента
     */
    public static final int NEW_NOTE = 0;
    /**
     * Открывает заметку для просмотра.
     */
    public static final int OPEN_NOTE = 1;
    /**
     * Запускает редактор для создания события.
     */
    public static final int NEW_EVENT = 2;
    /**
     * Указывает, что нужно открыть экран редактирования события.
     */
    public static final int OPEN_EVENT = 3;
    /**
     * Создание заметки, которая будет содержать вложение. 'attachmentType' указывает на тип создаваемого вложения.
     */
    public static final int NEW_ATTACH = 4;
    /**
     * Администрирование вложений. Открывает галерею вложений заметки.
     */
    public static final int OPEN_ATTACH = 5;

    // -------------------------- Types End --------------------------

    // -------------------------- Attachment Types begin --------------------------
    public static final int KEY_ATTACH_TYPE_PHOTO = 0;
    /**
     * firstAction compares KEY_ATTACH against these values; any other value adds nothing but still
     * opens EDIT_TEXT.
     */
    public static final int KEY_ATTACH_TYPE_FILES = 1;
    public static final int KEY_ATTACH_TYPE_AUDIORECORD = 2;
    public static final int KEY_ATTACH_TYPE_GEO = 3;
    // -------------------------- Attachment Types end --------------------------

    // -------------------------- fields --------------------------
    private Stack<EditorCallbacks.State> states; // стек последовательности состояний
    /**
     * currentState is never on the stack itself, and UNDEFINED is never pushed, so the stack holds
     * only real screens to return to.
     */
    private EditorCallbacks.State currentState = EditorCallbacks.State.UNDEFINED; // активное состояние
    private SPNote note;
    private FragmentManager fragmentManager;
    /**
     * Read from KEY_TYPE on every intent. It sets the first stack layout, and onArrowHide and
     * setNote check it again for NEW_EVENT and OPEN_EVENT behaviour.
     */
    private int open_type;
    // -------------------------- fragments --------------------------
    private RootFragment historyFrgament;
    private RootFragment galleryFragment;
    private RootFragment eventFragment;
    private RootFragment textFragment;
    private EventArrow eventArrow;
    private ControlPanel controlPanel;
    private NotesUpdateReceiver updatesReceiver;
    private boolean firstActionDone = false;
    /**
     * Last fragment passed to replaceFragment; onBackPressed offers it the back press first.
     */
    private RootFragment visibleFragment;
    /**
     * Holds the text fragment, which has its own container. Gallery, event and history fragments
     * go to editor_fragment_container, so the text can stay visible beneath the gallery.
     */
    private View textContainer;
    /**
     * Shown only when a note is opened by id, and dismissed when the loader delivers.
     */
    ProgressDialog progressDialog;

    /**
     * Starts a blank draft that opens in EDIT_TEXT with PREVIEW under it.
     */
    public static void newNote(Context ctx) {
        EMP.d(LOG_TAG, DEV, "newNote()");
        Intent itn = new Intent(ctx, Editor.class);
        itn.putExtra(KEY_TYPE, NEW_NOTE);
        ctx.startActivity(itn);
    }

    /**
     * The draft also gets an event at eventStartMS, and smart is switched off.
     */
    public static void newNote(Context ctx, long eventStartMS) {
        EMP.d(LOG_TAG, DEV, "newNote()");
        Intent itn = new Intent(ctx, Editor.class);
        itn.putExtra(KEY_TYPE, NEW_NOTE);
        itn.putExtra(KEY_EVENT_START_MS, eventStartMS);
        ctx.startActivity(itn);
    }

    /**
     * The draft gets an event at eventStartMS and opens straight on EDIT_EVENT, with PREVIEW and
     * EDIT_TEXT stacked under it.
     */
    public static void newEvent(Context ctx, long eventStartMS) {
        EMP.d(LOG_TAG, DEV, "newEvent()");
        Intent itn = new Intent(ctx, Editor.class);
        itn.putExtra(KEY_TYPE, NEW_EVENT);
        itn.putExtra(KEY_EVENT_START_MS, eventStartMS);
        ctx.startActivity(itn);
    }

    /**
     * Same as above, and the draft's event end is also set from eventStopMS.
     */
    public static void newEvent(Context ctx, long eventStartMS, long eventStopMS) {
        EMP.d(LOG_TAG, DEV, "newEvent()");
        Intent itn = new Intent(ctx, Editor.class);
        itn.putExtra(KEY_TYPE, NEW_EVENT);
        itn.putExtra(KEY_EVENT_START_MS, eventStartMS);
        itn.putExtra(KEY_EVENT_END_MS, eventStopMS);
        ctx.startActivity(itn);
    }

    /**
     * The draft opens in EDIT_TEXT, and firstAction starts the SPAttachManager add call that
     * matches attachType.
     */
    public static void newAttachment(Context context, int attachType) {
        EMP.d(LOG_TAG, DEV, "newAttachment()");
        Intent itn = new Intent(context, Editor.class);
        itn.putExtra(KEY_TYPE, NEW_ATTACH);
        itn.putExtra(KEY_ATTACH, attachType);
        context.startActivity(itn);
    }

    /**
     * Opened notes start on PREVIEW with an empty stack, so going back from there closes the
     * editor.
     */
    public static void openNote(Context context, String noteID) {
        EMP.d(LOG_TAG, DEV, "openNote()");
        Intent itn = new Intent(context, Editor.class);
        itn.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        itn.putExtra(KEY_TYPE, OPEN_NOTE);
        itn.putExtra(KEY_NOTEID, noteID);
        EMP.d("alarmstester", "openNote(" + noteID + ")");
        context.startActivity(itn);
    }

    /**
     * The screen waits in UNDEFINED until the note loads; then setNote posts the move to
     * EDIT_EVENT.
     */
    public static void openEvent(Context context, String noteID) {
        EMP.d(LOG_TAG, DEV, "openEvent()");
        Intent itn = new Intent(context, Editor.class);
        itn.putExtra(KEY_TYPE, OPEN_EVENT);
        itn.putExtra(KEY_NOTEID, noteID);
        itn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(itn);
    }

    /**
     * Opens GALLERY above PREVIEW for an existing note.
     */
    public static void openAttachment(Context context, String noteID, String attachmentID) {
        EMP.d(LOG_TAG, DEV, "openAttachment()");
        Intent itn = new Intent(context, Editor.class);
        itn.putExtra(KEY_TYPE, OPEN_ATTACH);
        itn.putExtra(KEY_NOTEID, noteID);
        itn.putExtra(KEY_ATTACH, attachmentID);
        itn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(itn);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A user who is not logged in goes to SPLaunch. Because finish() is called inside
        // onCreate, onStart and onStop are skipped, so the null receiver is never registered or
        // unregistered.
        if (!SPAuthManager.isAuth(this)) {
            Intent itn = new Intent(this, SPLaunch.class);
            startActivity(itn);
            finish();
        } else {
            // Starts locked to portrait; after this, moveToState sets the orientation for each
            // state.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            EMP.i(LOG_TAG, DEV, "onCreate()");

            updatesReceiver = new NotesUpdateReceiver(this);

            setContentView(R.layout.sp_editor_root);
            textContainer = findViewById(R.id.editor_text_fragment_container);
            // Below Jelly Bean, layout transitions are removed from the root and its direct child
            // groups only, so container visibility changes there are not animated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                ViewGroup root = (ViewGroup) findViewById(R.id.editor_root);
                for (int i = 0; i < root.getChildCount(); i++) {
                    View child = root.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        ((ViewGroup) child).setLayoutTransition(null);
                    }
                }
                root.setLayoutTransition(null);
            }
            controlPanel = new ControlPanel(this, findViewById(R.id.editor_root));
            eventArrow = new EventArrow(this, findViewById(R.id.editor_root), this);

            fragmentManager = getSupportFragmentManager();
            // Lets onBackStackChanged reapply portrait when pops finish while in PREVIEW.
            fragmentManager.addOnBackStackChangedListener(this);
            progressDialog = new ProgressDialog(this);
            ((SPApplication) getApplication()).sound.play(this, 2);
            // The first launch goes through the same setup path as any later intent.
            onNewIntent(getIntent());
        }
    }

    /**
     * Each intent gets new fragment instances, so no fragment keeps the previous note's views or
     * data.
     */
    private void createFragments() {
        eventArrow.setArrowListener(this);
        textFragment = new TextEditorFragment();
        galleryFragment = new GalleryFragment();
        eventFragment = new EventEditorFragment();
        historyFrgament = new HistoryFragment();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {

            getSupportLoaderManager().destroyLoader(NOTE_LOADER_ID);

            // уничтожаем view у старого
            if (textFragment != null) {
                // Only the text fragment is removed directly; the other fragments leave when
                // clearBackStack pops the back stack.
                fragmentManager.beginTransaction().remove(textFragment).commit();
            }

            createFragments();
            // The fresh fragments have no note yet, so the next setNote must treat every part as changed.
            note = null;

            Bundle extras = intent.getExtras();
            open_type = extras.getInt(KEY_TYPE);

            // All three new types create a draft here, even NEW_NOTE without event data.
            if (open_type == NEW_NOTE || open_type == NEW_EVENT || open_type == NEW_ATTACH) {
                SPNote tmpNote = new SPNote(this);
                tmpNote.isDraft = true;

                // A given start time wins. NEW_EVENT without one uses the current time, and
                // NEW_NOTE without one gets no event; both event cases switch smart off.
                if(extras.containsKey(KEY_EVENT_START_MS)) {
                    tmpNote.initEvent(extras.getLong(KEY_EVENT_START_MS));
                    tmpNote.smart.enabled = false;
                } else if(open_type == NEW_EVENT) {
                    tmpNote.initEvent(System.currentTimeMillis());
                    tmpNote.smart.enabled = false;
                }

                // The end time is applied on its own, whether or not a start time was given.
                if(extras.containsKey(KEY_EVENT_END_MS)) {
                    tmpNote.setEventEndMS(extras.getLong(KEY_EVENT_END_MS));
                }

                // note was just set to null, so this first setNote pushes the draft into every
                // fragment before any loader result arrives.
                setNote(tmpNote);
                // The draft is stored and then loaded by its id like an opened note, so what is
                // saved to it elsewhere (attachments) reaches the editor.
                tmpNote.saveToMainDB(this);
                Bundle args = new Bundle();
                args.putString("ID", tmpNote.id);
                // The stored row then comes back through onLoadFinished into setNote and is diffed
                // against the draft already shown.
                getSupportLoaderManager().initLoader(NOTE_LOADER_ID, args, this);

            } else if (extras.containsKey(KEY_NOTEID)) {
                Bundle args = new Bundle();
                String noteID = intent.getExtras().getString(KEY_NOTEID);
                args.putString("ID", noteID);
                progressDialog.show();
                getSupportLoaderManager().initLoader(NOTE_LOADER_ID, args, this);
            }

            // Must run before firstAction, because it creates the states stack that firstAction
            // pushes onto; on the first launch states is still null before this.
            clearBackStack();
            firstAction(intent);
        }
    }

    /**
     * Вызывается при каждом новом интенте, задает начальное состояние редактора
     *
     * @see #onNewIntent(android.content.Intent)
     */
    private void firstAction(Intent intent) {
        open_type = intent.getExtras().getInt(KEY_TYPE);
        currentState = EditorCallbacks.State.UNDEFINED;
        firstActionDone = true;

        // The text fragment goes into its own container without a back-stack entry, so popping the
        // back stack never removes it.
        fragmentManager.beginTransaction().replace(R.id.editor_text_fragment_container, textFragment, textFragment.getClass().getName()).commit();

        EditorCallbacks.State nextState = EditorCallbacks.State.UNDEFINED;
        // Example for NEW_EVENT: the stack becomes [PREVIEW, EDIT_TEXT] and the screen is
        // EDIT_EVENT. While the note is a draft, the first PREVIOUS pops EDIT_TEXT and shows it,
        // and the second pops PREVIEW and closes the editor.
        switch (open_type) {
            case NEW_NOTE:
                states.add(EditorCallbacks.State.PREVIEW);
                nextState = EditorCallbacks.State.EDIT_TEXT;
                break;
            case OPEN_NOTE:
                // Nothing is stacked here, so PREVIOUS from PREVIEW finds an empty stack and
                // finishes.
                nextState = EditorCallbacks.State.PREVIEW;
                break;
            case NEW_EVENT:
                states.add(EditorCallbacks.State.PREVIEW);
                states.add(EditorCallbacks.State.EDIT_TEXT);
                nextState = EditorCallbacks.State.EDIT_EVENT;
                break;
            case OPEN_EVENT:
                states.add(EditorCallbacks.State.PREVIEW);
                // A note opened by id is not loaded yet: setNote moves to the event screen.
                nextState = note != null ? EditorCallbacks.State.EDIT_EVENT : EditorCallbacks.State.UNDEFINED;
                break;
            case NEW_ATTACH:
                states.add(EditorCallbacks.State.PREVIEW);
                nextState = EditorCallbacks.State.EDIT_TEXT;
                int attachType = intent.getExtras().getInt(KEY_ATTACH);
                // The draft from onNewIntent is already in note when the add call starts, and the
                // add results come back through onActivityResult.
                if(attachType == KEY_ATTACH_TYPE_PHOTO) {
                    SPAttachManager.addPhoto(this, note);
                } else if(attachType == KEY_ATTACH_TYPE_GEO) {
                    SPAttachManager.addGeo(this, note);
                } else if(attachType == KEY_ATTACH_TYPE_FILES) {
                    SPAttachManager.addFile(this, note);
                } else if(attachType == KEY_ATTACH_TYPE_AUDIORECORD) {
                    SPAttachManager.addAudioRecord(this, note);
                }
                break;
            case OPEN_ATTACH:
                states.add(EditorCallbacks.State.PREVIEW);
                nextState = EditorCallbacks.State.GALLERY;
                break;
        }

        moveToState(nextState);
    }

    /**
     * Resets both the state machine and the fragment back stack, so a new intent starts with no
     * history.
     */
    private void clearBackStack() {
        currentState = EditorCallbacks.State.UNDEFINED;
        states = new Stack<>();

        // чистка бэкстэка
        if (fragmentManager == null) {
            fragmentManager = getSupportFragmentManager();
        }

        // Popping the first entry with POP_BACK_STACK_INCLUSIVE also removes every entry above it,
        // which empties the stack.
        if (fragmentManager.getBackStackEntryCount() != 0) {
            FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(0);

            if (entry != null) {
                getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onStart() {
        EMP.i(LOG_TAG, DEV, "onStart()");
        super.onStart();

        // Registered only between onStart and onStop, so update broadcasts restart the loader only
        // while the editor is visible.
        registerReceiver(updatesReceiver, new IntentFilter(RECEIVER_ID));
    }

    @Override
    protected void onResume() {
        EMP.i(LOG_TAG, DEV, "onResume()");
        super.onResume();
    }

    @Override
    protected void onPause() {
        EMP.i(LOG_TAG, DEV, "onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        EMP.i(LOG_TAG, DEV, "onStop()");
        super.onStop();

        unregisterReceiver(updatesReceiver);
    }

    @Override
    public void requestSave(EventInfo info) {
        EMP.d(LOG_TAG, DEV, "requestSave(" + info.toString() + ");");

        boolean refreshSync = false;
        if (currentState == State.EDIT_TEXT && info.snEnabled) {
            refreshSync = note.setEventInfo(info);

            // отключаем smart
            note.smart.enabled = false;
        } else if (currentState == State.EDIT_TEXT) {
                // изменили сообщение -- требуется синхронизация
            refreshSync = !note.message.equals(info.message);
            note.message = info.message;
        } else if (currentState != State.EDIT_TEXT) {
            refreshSync = note.setEventInfo(info);
        }

        if(refreshSync || note.isDraft) {
            note.updateFromUI(this);
        }
        moveToState(EditorCallbacks.State.PREVIOUS);
    }

    @Override
    public void requestSave(ArrayList<SPAttach> attachments) {
        EMP.d(LOG_TAG, DEV, "requestSave(attachments num:" + (attachments != null ? attachments.size() : 0) + ");");
        ((SPApplication) getApplication()).sound.play(this, 0);
        note.attachments = attachments;
        note.updateFromUI(this);

        setNote(note);

        // An emptied gallery has nothing to show, so the editor steps back from it.
        if (currentState == State.GALLERY && note.attachments.size() == 0) {
            moveToState(EditorCallbacks.State.PREVIOUS);
        }
    }

    @Override
    public void requestClose(EventInfo info) {

    }

    /**
     * For a draft in EDIT_EVENT, onArrowHide decides whether to close or step back. For a draft in
     * EDIT_TEXT, the activity closes without saving here. Everything else steps back.
     */
    @Override
    public void requestClose() {
        EMP.d(LOG_TAG, DEV, "requestClose()");

        if (currentState == EditorCallbacks.State.EDIT_EVENT && note.isDraft) {
            this.onArrowHide();
        } else if (currentState == EditorCallbacks.State.EDIT_TEXT && note.isDraft) {
            this.finish();
            return;
        } else {
            moveToState(EditorCallbacks.State.PREVIOUS);
        }
    }

    @Override
    public ControlPanel getControlPanel() {
        EMP.d(LOG_TAG, DEV, "getControlPanel()");
        return this.controlPanel;
    }

    @Override
    public EventArrow getEventArrow() {
        EMP.d(LOG_TAG, DEV, "getEventArrow()");
        return this.eventArrow;
    }

    @Override
    public void onArrowClick() {
        EMP.d(LOG_TAG, DEV, "onArrowClick()");

        // переключаем режим работы стрелки
        if (currentState != EditorCallbacks.State.EDIT_EVENT) {
            moveToState(EditorCallbacks.State.EDIT_EVENT);
        }
    }

    @Override
    public void onArrowHide() {
        EMP.d(LOG_TAG, DEV, "onArrowHide()");

        if (note.isDraft && open_type == Editor.NEW_EVENT && currentState == EditorCallbacks.State.EDIT_EVENT) {
            this.finish();
        } else if(currentState == EditorCallbacks.State.EDIT_EVENT && note.eventEnabled == 1) {
            note.eventEnabled = 0;
            note.updateFromUI(this);
            eventArrow.update(note);
            moveToState(EditorCallbacks.State.PREVIOUS);
        }
        else if(currentState == EditorCallbacks.State.EDIT_EVENT){
            eventArrow.update(note);
            moveToState(EditorCallbacks.State.PREVIOUS);
        } else if(note.eventEnabled == 1){
            note.eventEnabled = 0;
            note.updateFromUI(this);
        }

    }

    @Override
    public void onArrowShow() {
        EMP.d(LOG_TAG, DEV, "onArrowShow()");
        moveToState(EditorCallbacks.State.EDIT_EVENT);
    }

    /**
     * Основной метод, на основе которого происходит изменение состояния фрагментов, перемещение
     * и обновление содержимого заметки
     *
     * @param newState состояние, которого нужно достичь
     */
    @Override
    public void moveToState(State newState) {
        EMP.d(LOG_TAG, DEV, "moveToState(ns:" + newState + ", cs:" + currentState + ");");

        // игнорируем одинаковые состояния
        if (newState == currentState) {
            return;
        }

        // возврат к предыдущему значению
        if (newState == State.PREVIOUS) {
            // An empty history means there is nowhere to go back to, so the activity closes.
            if (states.size() == 0) {
                EMP.e(LOG_TAG, "finish()");
                finish();
            } else {
                State prevState = states.pop();

                // A draft may only return to EDIT_TEXT; popping any other state closes the editor,
                // so a draft never goes back to PREVIEW.
                if (note.isDraft && prevState != State.EDIT_TEXT) {
                    finish();
                } else {
                    // Clearing currentState first means the recursive call does not push the
                    // screen being left (UNDEFINED is never pushed), and the same-state check
                    // cannot skip the popped state.
                    currentState = State.UNDEFINED;
                    printInfo();
                    moveToState(prevState);
                }
            }
            return;
        }

        // игнорируем неопределенное состояние
        if (currentState != State.UNDEFINED) {
            // Example: going from PREVIEW to EDIT_TEXT pushes PREVIEW, so a later PREVIOUS returns
            // to it.
            states.push(currentState);
        }

        EMP.e(LOG_TAG, "pushed state:" + newState);

        // Установка состояний в блоках UI
        eventArrow.setState(newState);
        controlPanel.setState(newState);

        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
        textFragment.setState(newState);
        switch (newState) {
            case EDIT_TEXT:
                showTextFragment();

                // From any state except PREVIEW, the top back-stack entry (gallery, event or
                // history) is popped. PREVIEW and EDIT_TEXT add no entry between them, and a pop
                // on an empty stack has no effect.
                if (currentState != State.PREVIEW) {
                    fragmentManager.popBackStack();
                }
                textFragment.setState(newState);
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                eventArrow.update(note);
                break;
            case PREVIEW:
                showTextFragment();

                // Same rule as EDIT_TEXT, with EDIT_TEXT as the state that pushed no entry.
                if (currentState != State.EDIT_TEXT) {
                    fragmentManager.popBackStack();
                }
                textFragment.setState(newState);
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                eventArrow.update(note);
                break;
            case GALLERY:
                // The gallery sits over a visible text container, unlike the event and history
                // screens.
                showTextFragment();
                replaceFragment(galleryFragment, true, true);
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                break;
            case EDIT_EVENT:
                // The event fragment is updated before it is shown, so it opens with the current
                // note.
                eventFragment.update(note);
                replaceFragment(eventFragment, true, true);
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                hideTextFragment();
                break;
            case HISTORY:
                replaceFragment(historyFrgament, true, true);
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                hideTextFragment();
                break;
        }
        // Each transition sets the orientation once: portrait for PREVIEW and EDIT_EVENT, user
        // choice for the rest.
        setRequestedOrientation(requestedOrientation);
        // Updated last, so the checks above compare against the state being left.
        currentState = newState;
        printInfo();
    }

    /**
     * Clears the animation before and after hiding, so a running animation cannot override the
     * GONE visibility.
     */
    Runnable hidder = new Runnable() {
        @Override
        public void run() {
            textContainer.clearAnimation();
            textContainer.setVisibility(View.GONE);
            textContainer.clearAnimation();
        }
    };
    private void hideTextFragment() {
        // The hide runs 50 ms later rather than at once. A showTextFragment in that window cancels
        // it, so a quick return to a text state leaves the container visible.
        textContainer.postDelayed(hidder, 50);
    }

    private void showTextFragment() {
        textContainer.removeCallbacks(hidder);
        textContainer.setVisibility(View.VISIBLE);
    }

    private void printInfo() {
        // Example: with stack [PREVIEW, EDIT_TEXT] and EDIT_EVENT current, it shows EDIT_EVENT,
        // then 1. EDIT_TEXT, then 0. PREVIEW, top of the stack first.
        if (states.size() > 0 && DEV) {
            StringBuilder stb = new StringBuilder();
            if (note != null && note.isDraft) {
                stb.append("draft\n");
            }
            stb.append(currentState);
            stb.append("\n");
            int s = states.size();
            for (int i = s - 1; i >= 0; i--) {
                stb.append(i);
                stb.append(". ");
                stb.append(states.elementAt(i).toString());
                stb.append("\n");

            }
            ((TextView) findViewById(R.id.editor_state)).setText(stb.toString());
        }
    }

    private void replaceFragment(RootFragment fragment, boolean addToBackStack, boolean animated) {
        // The class name serves as both the tag and the back-stack name, so each fragment class
        // has at most one entry to return to.
        String backStateName = fragment.getClass().getName();
        String fragmentTag = backStateName;

        Map<String, String> params = new HashMap<>();
        params.put("from", visibleFragment != null ? visibleFragment.getClass().getSimpleName() : " first transition ");
        params.put("to", fragment.getClass().getSimpleName());


        // If an entry with this name exists, it pops everything above it and returns true, and
        // that fragment is reused with no new transaction.
        boolean fragmentPopped = fragmentManager.popBackStackImmediate(backStateName, 0);
        EMP.d(LOG_TAG, DEV, backStateName + ": fragmentPopped ?= " + fragmentPopped + ". isInFragmentManager = " + (fragmentManager.findFragmentByTag(fragmentTag) == null));

        if (!fragmentPopped) { //fragment not in back stack, create it.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (animated) {
                // The four animations are, in order: enter, exit, enter on pop, and exit on pop.
                ft.setCustomAnimations(
                        R.animator.push_down_in,
                        R.animator.push_down_out,
                        R.animator.push_up_in,
                        R.animator.push_up_out);
            }
            ft.replace(R.id.editor_fragment_container, fragment, fragmentTag);
            if (addToBackStack) {
                ft.addToBackStack(backStateName);
            }
            ft.commit();
        }

        // Set whether the fragment was reused or newly added.
        visibleFragment = fragment;
    }

    @Override
    public void onBackStackChanged() {
        EMP.d(LOG_TAG, "onBackStackChanged()");
        // Back-stack pops may finish after moveToState has set the orientation, so portrait is
        // applied again while in PREVIEW.
        if (currentState == State.PREVIEW) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onBackPressed() {
        EMP.d(LOG_TAG, DEV, "ec = " + fragmentManager.getBackStackEntryCount());
        // The visible fragment can handle back itself by returning true. Otherwise the editor
        // closes when at most one state is stacked, and the default back handling runs when more
        // are.
        if(!(visibleFragment != null && visibleFragment.onBackPressed())) {
            if (states.size() <= 1) {
                this.finish();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        EMP.d(LOG_TAG, DEV, "onActivityResult(" + requestCode + ", " + resultCode + ");");
        // Any cancelled result closes the editor while there is no note or it is still a draft.
        if (resultCode == RESULT_CANCELED && (this.note == null || this.note.isDraft)) {
            this.finish();
        } else if((requestCode == 10 || requestCode == 13) && note.isDraft) {
            // переключаемся в EDIT_TEXT и прыгаем в обработку добавления
            moveToState(State.EDIT_TEXT);
        }
    }

    /**
     * Closes the editor when both notes are null, when a loaded note disappears (old set, new
     * null), or when the current note's status is 100. Otherwise it diffs and swaps in newNote.
     * The first load, with note null, only reaches the diff path.
     */
    private void setNote(SPNote newNote) {
        if (note == null && newNote == null) {
            this.finish();
        } else {
            if (note == null) {
                EMP.d(LOG_TAG, "new empty note");
            } else if (newNote == null) {
                EMP.d(LOG_TAG, "loader. newNote == null. DS don't have any note with this ID");
                this.finish();
                return;
            }

            if(note != null && note.status == 100) {
                this.finish();
            } else {
                Set<String> refreshSyncSet = SPNote.compareNotesForEditor(note, newNote);
                EMP.d(LOG_TAG, "diff:"+ Arrays.toString(refreshSyncSet.toArray()));
                note = newNote;

                if(refreshSyncSet.size() != 0) {
                    // The arrow is left as it is while on the event screen.
                    if (currentState != EditorCallbacks.State.EDIT_EVENT) {
                        eventArrow.update(note);
                    }

                    // event была затронута -- обновляем фрагмент события
                    if (refreshSyncSet.contains("event")) {
                        eventFragment.update(note);
                    }

                    // The gallery refreshes when attachments changed, and also whenever the new
                    // list is empty.
                    if (refreshSyncSet.contains("attachments") || note.attachments.size() == 0) {
                        galleryFragment.update(note);
                    }

                    textFragment.update(note);
                    historyFrgament.update(note);
                    controlPanel.update(note);
                }
                // OPEN_EVENT waits here for its first loaded note before it leaves UNDEFINED.
                if (open_type == OPEN_EVENT && currentState == EditorCallbacks.State.UNDEFINED) {
                    // Posted: fragments may not change inside onLoadFinished.
                    textContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            moveToState(EditorCallbacks.State.EDIT_EVENT);
                        }
                    });
                }
            }

        }

    }

    // ------------------------------ Интерфейс для обновления данных ------------------------------
    @Override
    public void onUpdate(String noteId) {
        // Broadcasts for other notes are ignored. The reload goes through onLoadFinished into
        // setNote, which diffs it against what is shown.
        if (note != null && noteId.equals(note.id)) {
            Bundle args = new Bundle();

            args.putString("ID", note.id);
            getSupportLoaderManager().restartLoader(NOTE_LOADER_ID, args, this);
        }
    }

    // -------------------------- LOADER --------------------------
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Without an ID it returns no loader. Otherwise it queries the notes provider for the row
        // whose ID matches the bound argument.
        return (args == null || !args.containsKey("ID")) ? null
                : new CursorLoader(this, Contract.Notes.CONTENT_URI, null,
                "ID = ?", new String[]{args.getString("ID")},
                null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // No row means the note is not in the provider: setNote(null) closes the editor.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            // This local name hides the field, so setNote compares the shown note with this
            // freshly parsed one.
            SPNote note = SPNote.parse(cursor);
            setNote(note);
        } else {
            setNote(null);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
