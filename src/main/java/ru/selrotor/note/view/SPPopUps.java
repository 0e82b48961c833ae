/*
 * Builds the note editor's popups and dialogs: a full-screen PopupWindow base that closes on tap,
 * a delete confirmation (as a popup or an alert) that reports to an OnNoteDeleteConfirmListener,
 * and a bottom popup with two horizontal wheels for picking an event's notification offsets. Each
 * wheel is backed by a NotificationWheelAdapter, which holds an ordered list of offsets in seconds
 * with -1 first. When one wheel moves, its old offset is put back into the other wheel's list and
 * its new offset is taken out, so neither wheel offers the offset the other has selected, apart
 * from -1, which both keep. The popup edits cloned alarms and writes them back to the event only
 * on dismiss, dropping the -1 entries first. NotificationListAdapter applies the same exchange to
 * one wheel per alarm row in a list.
 */
package ru.selrotor.note.view;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelHorizontalView;
import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.analytics.SPEventLogger;
import ru.selrotor.analytics.consts.Action;
import ru.selrotor.entity.note.SPAlarm;
import ru.selrotor.note.event.EventInfo;
import ru.selrotor.utils.DateTime;

public class SPPopUps {

    private static final String LOG_TAG = SPPopUps.class.getSimpleName();

    /**
     * Returns a focusable popup that fills its parent over a transparent background; the caller
     * shows it. Tapping the content view dismisses it, but that listener is not set on an
     * AbsListView, because AdapterView subclasses throw when setOnClickListener is called on them.
     */
    public static PopupWindow getPopup(final Context context, View layout) {
        final PopupWindow popup = new PopupWindow(context);
        popup.setWidth(LayoutParams.MATCH_PARENT);
        popup.setHeight(LayoutParams.MATCH_PARENT);
        popup.setBackgroundDrawable(context.getResources().getDrawable(
                R.drawable.background_transparent));
        popup.setFocusable(true);
        popup.setContentView(layout);

        if (!(layout instanceof AbsListView))
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.dismiss();
                }
            });

        return popup;
    }

    /**
     * Callback run once the user confirms a deletion; both delete helpers below call it.
     */
    public interface OnNoteDeleteConfirmListener {
        public void onConfirm();
    }

    public static PopupWindow getNoteDeletePopup(Context context,
            final OnNoteDeleteConfirmListener listener) {
        View layout = LayoutInflater.from(context).inflate(
                R.layout.sp_editor_remove, null);
        final PopupWindow popup = getPopup(context, layout);
        // The root area and the delete button both dismiss the popup, but only the delete button
        // shows the removal toast and then calls onConfirm.
        layout.findViewById(R.id.popup_root).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                    }
                });
        layout.findViewById(R.id.popup_note_delete).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.dismiss();
                        Toast.makeText(context, R.string.note_removed,
                                Toast.LENGTH_LONG).show();

                        listener.onConfirm();
                    }
                });

        return popup;
    }

    /**
     * Creates the dialog without showing it. The dialog can be cancelled; the positive button
     * calls onConfirm before dismissing, and the negative button only dismisses.
     */
    public static AlertDialog getNoteDeleteAlert(Context context,
            final OnNoteDeleteConfirmListener listener, String title) {
        Builder builder = new Builder(context);
        builder.setCancelable(true)
                .setMessage(title)
                .setPositiveButton(R.string.yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                listener.onConfirm();
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(R.string.no,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        AlertDialog alert = builder.create();

        return alert;
    }

    /**
     * Inflates the notification picker, shows it at the bottom centre of root, and returns the
     * popup. Edits go to clones of event.alarms, which are stored back in onDismiss, after which
     * onDismissListener is called.
     */
    public static PopupWindow getNotifficationPopup(View root,
            final Context context, final EventInfo event,
            OnDismissListener onDismissListener) {
        final View layout = LayoutInflater.from(context).inflate(
                R.layout.sp_editor_event_notiffication_v2, null);
        final PopupWindow popup = getPopup(context, layout);
        // Replaces the MATCH_PARENT height set by getPopup, so the popup only takes the height of
        // its content.
        popup.setHeight(LayoutParams.WRAP_CONTENT);

        final ArrayList<SPAlarm> alarms = new ArrayList<SPAlarm>();
        for (SPAlarm alarm : event.alarms)
            alarms.add(alarm.clone());
        // Pads the list to exactly two entries with -1 placeholders so both wheels have an alarm
        // to bind; extra alarms stay in the list but get no wheel.
        if (alarms.size() == 0) {
            alarms.add(new SPAlarm(-1));
            alarms.add(new SPAlarm(-1));
        } else if (alarms.size() == 1)
            alarms.add(new SPAlarm(-1));

        final NotificationWheelAdapter adapter1 = new NotificationWheelAdapter(
                context, alarms.get(0), event.getEventStartMS());
        final NotificationWheelAdapter adapter2 = new NotificationWheelAdapter(
                context, alarms.get(1), event.getEventStartMS());
        final WheelHorizontalView wheel1 = (WheelHorizontalView) layout
                .findViewById(R.id.popup_set_notif_wheel_1);
        final WheelHorizontalView wheel2 = (WheelHorizontalView) layout
                .findViewById(R.id.popup_set_notif_wheel_2);

        // Each adapter drops the offset held by the other alarm. For deltas 300 and 900 on the
        // full default list [-1, 0, 300, 900, 1800, 3600, 7200], wheel 1 is left with [-1, 0, 300,
        // 1800, ...] and wheel 2 with [-1, 0, 900, 1800, ...]. removeDeltaS ignores -1, so two
        // placeholders leave both lists whole.
        adapter1.removeDeltaS(alarms.get(1).delta);
        adapter2.removeDeltaS(alarms.get(0).delta);

        wheel1.setViewAdapter(adapter1);
        wheel2.setViewAdapter(adapter2);

        // Selection is by position in each adapter's own list, so it must be set after the
        // removals above.
        wheel1.setCurrentItem(adapter1.getIndex(alarms.get(0).delta));
        wheel2.setCurrentItem(adapter2.getIndex(alarms.get(1).delta));

        EMP.d(LOG_TAG, "before. " + alarms.get(0).delta + "||"
                + alarms.get(1).delta);

        TextView titleView = (TextView) layout
                .findViewById(R.id.popup_set_notif_title_1);
        titleView.setText("1 "
                + context.getResources().getString(
                        R.string.popup_set_notif_item_title));

        wheel1.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue,
                    int newValue) {
                alarms.get(0).delta = adapter1.getDeltaS(newValue);

                EMP.d(LOG_TAG, "onChanged. 1 " + alarms.get(0).delta
                        + ". ov : " + oldValue + ". nv : " + newValue);

                // Exchanges offsets between the lists. Continuing the example, moving wheel 1 from
                // 300 to 1800 first adds 300 to adapter2, giving [-1, 0, 300, 900, 1800, ...],
                // then removes 1800, giving [-1, 0, 300, 900, 3600, 7200].
                long ms2 = alarms.get(1).delta;
                long ms1_before = adapter1.getDeltaS(oldValue);
                long ms1 = adapter1.getDeltaS(newValue);

                EMP.d(LOG_TAG, "od = " + ms1_before + ", nd = " + ms1
                        + ", 1d = " + alarms.get(0).delta + ", 2d = " + ms2);

                adapter2.addDeltaS(ms1_before);
                adapter2.removeDeltaS(ms1);

                adapter2.notifyDataSetChanged();

                // Wheel 2 is reselected by its own stored delta, because the insert and removal
                // can shift its position; in the example, 900 moves from index 2 to index 3.
                wheel2.setCurrentItem(adapter2.getIndex(ms2), false, false);
            }
        });

        titleView = (TextView) layout.findViewById(R.id.popup_set_notif_title_2);
        titleView.setText("2 "
                + context.getResources().getString(
                        R.string.popup_set_notif_item_title));

        wheel2.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue,
                    int newValue) {
                alarms.get(1).delta = adapter2.getDeltaS(newValue);

                EMP.d(LOG_TAG, "onChanged. 2 " + alarms.get(1).delta
                        + ". ov : " + oldValue + ". nv : " + newValue);

                long ms1 = alarms.get(0).delta;
                long ms2_before = adapter2.getDeltaS(oldValue);
                long ms2 = adapter2.getDeltaS(newValue);

                EMP.d(LOG_TAG, "od = " + ms2_before + ", nd = " + ms2
                        + ", 2d = " + alarms.get(1).delta + ", 1d = " + ms1);

                // Mirrors wheel 1's listener with the roles swapped: adapter1 gets back wheel 2's
                // old offset and loses its new one, then wheel 1 is reselected by its own delta.
                adapter1.addDeltaS(ms2_before);
                adapter1.removeDeltaS(ms2);

                adapter1.notifyDataSetChanged();

                wheel1.setCurrentItem(adapter1.getIndex(ms1), false, false);
            }
        });

        EMP.d(LOG_TAG, "before showing. " + alarms.get(0).delta + "||"
                + alarms.get(1).delta);

        popup.setAnimationStyle(R.style.NotificationPopupAnimation);
        popup.showAtLocation(root, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

        EMP.d(LOG_TAG,
                "1: " + wheel1.getCurrentItem() + ". 2: "
                        + wheel2.getCurrentItem());

        popup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Stops both wheels so that no scroll still running fires a change after the
                // alarms are collected.
                wheel1.stopScrolling();
                wheel2.stopScrolling();

                if (alarms.size() == 0) {
                    return;
                }

                // Removes every -1 placeholder before writing back, so an event with no chosen
                // offset ends up with an empty alarm list.
                Set<SPAlarm> rAlarms = new HashSet<SPAlarm>();
                for (SPAlarm n : alarms) {
                    if (n.delta == -1)
                        rAlarms.add(n);
                }
                for (SPAlarm n : rAlarms)
                    alarms.remove(n);
                
                // In the default list, index 0 holds the -1 entry, so a non-zero index means the
                // wheel shows a real offset and an analytics event is logged.
                if (wheel1.getCurrentItem() != 0) {
                    SPEventLogger.logEvent(context, 
                    		"Edit event", 
                    		"Add 1 notification", 
                    		null, 
                    		null);
                    SPEventLogger.logEvent(context, 
                    		"Edit event", 
                    		Action.getActionForTime(alarms.get(0).delta), 
                    		null, 
                    		null);
                }
                
                if (wheel2.getCurrentItem() != 0)
                	SPEventLogger.logEvent(context, 
                    		"Edit event", 
                    		"Add 2 notification", 
                    		null, 
                    		null);
            	 	
                
                // Assigns the edited list object itself to the event; until this point,
                // event.alarms still holds its earlier entries.
                event.alarms = alarms;

                onDismissListener.onDismiss();
            }
        });

        return popup;
    }

    /**
     * Supplies one wheel's choices: offsets in seconds before startMS, in ascending order with -1
     * first. The list is built from the minute table, stops at the first offset already in the
     * past, and contains the given alarm's delta after construction.
     */
    public static class NotificationWheelAdapter extends AbstractWheelAdapter {
        private Context context;
        private LayoutInflater inflater;
        /**
         * Event start in epoch milliseconds, compared with System.currentTimeMillis() to cut off
         * offsets that are already past.
         */
        private long startMS;
        /**
         * The wheel's items in seconds. The field is null until the constructor runs setAlarm, and
         * it is the same list object that setNotificationTime receives.
         */
        private ArrayList<Long> deltaSs;

        // in minutes
        private static final int time[] = { -1, 0, 5, 15, 30, 60, 2 * 60 };

        public NotificationWheelAdapter(Context context, SPAlarm alarm,
                long startMS) {

            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.startMS = startMS;

            setAlarm(alarm);
        }

        /**
         * Walks the minute table in order, keeps -1, and converts each other entry to seconds. It
         * stops at the first offset whose alarm time, startMS minus the offset, is not after now:
         * an event 20 minutes away yields [-1, 0, 300, 900], and one already started yields only
         * [-1].
         */
        public void setDefaultNotificationTime() {
            deltaSs = new ArrayList<Long>();
            for (int t : time) {
                if (t == -1)
                    deltaSs.add((long) -1);
                else if (startMS - TimeUnit.MINUTES.toMillis(t) <= System
                        .currentTimeMillis())
                    break;
                else
                    deltaSs.add((long) (t * 60));
            }

            setNotificationTime(deltaSs);
        }

        /**
         * Adopts the given list object itself and tells the wheel its data changed.
         */
        public void setNotificationTime(ArrayList<Long> deltaMSs) {
            deltaSs = deltaMSs;
            notifyDataChangedEvent();
        }

        /**
         * The alarm's own delta is inserted in sorted position if it is missing, so an existing
         * alarm stays selectable even after its time has passed. A list holding only the -1
         * entry gets the delta appended after it.
         */
        public void setAlarm(SPAlarm alarm) {
            // The constructor reaches this point with deltaSs still null, so the default list is
            // built first.
            if (deltaSs == null)
                setDefaultNotificationTime();
            if (!deltaSs.contains(alarm.delta)) {
                // For example, with [-1, 0, 300, 900], a delta of 600 passes the first two checks,
                // and the scan inserts it at index 3, between 300 and 900.
                if (deltaSs.size() < 2 || alarm.delta < deltaSs.get(1))
                    deltaSs.add(1, alarm.delta);
                else if (alarm.delta > deltaSs.get(deltaSs.size() - 1))
                    deltaSs.add(alarm.delta);
                else
                    for (int i = 2; i < deltaSs.size(); i++)
                        if (alarm.delta > deltaSs.get(i - 1)
                                && alarm.delta < deltaSs.get(i)) {
                            deltaSs.add(i, alarm.delta);
                            break;
                        }
            }
            setNotificationTime(deltaSs);
        }

        /**
         * Returns -2 instead of a list value when index is at or past the end of the list.
         */
        public long getDeltaS(int index) {
            long deltaS = -2;
            if (index < deltaSs.size())
                deltaS = deltaSs.get(index);
            EMP.d(LOG_TAG, "getDeltaS( index = " + index + "); deltaS = "
                    + deltaS);
            return deltaS;
        }

        /**
         * indexOf gives -1 when the delta is not in the list.
         */
        public int getIndex(long deltaS) {
            int index = deltaSs.indexOf(deltaS);
            EMP.d(LOG_TAG, "getIndex(deltaS = " + deltaS + "); index = "
                    + index);
            return index;
        }

        public void notifyDataSetChanged() {
            notifyDataChangedEvent();
        }

        /**
         * The cast to Long selects List.remove(Object), so the value is removed rather than the
         * element at that index. -1 is never removed, so every wheel keeps its placeholder entry.
         */
        public void removeDeltaS(long deltaS) {
            if (deltaS != -1) {
                boolean removed = deltaSs.remove((Long) deltaS);
                EMP.d(LOG_TAG, "removeDeltaS( deltaS = " + deltaS + "); "
                        + removed);
            }
        }

        /**
         * Inserts deltaS in ascending position, assuming the list is already ordered and not
         * empty. -1 is skipped, and a value already present matches none of the strict
         * comparisons, so no duplicate is added. For example, adding 300 to [-1, 0, 900] inserts
         * it at index 2, and a value below the first entry goes to the front.
         */
        public void addDeltaS(long deltaS) {
            EMP.d(LOG_TAG, "addDeltaS( index = " + deltaS + "); deltaS = "
                    + deltaS);
            if (deltaS != -1) {
                if (deltaS < deltaSs.get(0)) {
                    deltaSs.add(0, deltaS);
                    return;
                } else if (deltaS > deltaSs.get(deltaSs.size() - 1))
                    deltaSs.add(deltaS);
                else
                    for (int i = 1; i < deltaSs.size(); i++)
                        if (deltaS > deltaSs.get(i - 1)
                                && deltaS < deltaSs.get(i)) {
                            deltaSs.add(i, deltaS);
                            break;
                        }
            }
            EMP.d(LOG_TAG, "removeDeltaS( deltaS = " + deltaS + "); ");
        }

        @Override
        public int getItemsCount() {
            // Reports zero items while deltaSs is still null.
            return deltaSs == null ? 0 : deltaSs.size();
        }

        /**
         * Reuses convertView when given and labels it with the text
         * DateTime.getEventNotificationTitles returns for the offset at that index.
         */
        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = inflater.inflate(
                        R.layout.sp_editor_event_notiffication_wheel_item,
                        parent, false);

            ((TextView) convertView.findViewById(R.id.popup_set_notif_period))
                    .setText(DateTime.getEventNotificationTitles(deltaSs.get(index),
                            context));

            return convertView;
        }
    }

    /**
     * List-based version of the picker: one row per alarm (at least two after padding), each with
     * its own wheel and NotificationWheelAdapter, and this adapter listening to every wheel.
     * Unlike getNotifficationPopup, the constructor does not remove the other alarms' offsets from
     * each adapter.
     */
    private static class NotificationListAdapter extends BaseAdapter implements
            OnWheelChangedListener {

        private ArrayList<SPAlarm> alarms;

        private ArrayList<NotificationWheelAdapter> adapters;

        private Context context;

        private Resources resources;

        /**
         * Holds the wheel bound to each position; an entry stays null until getView binds that
         * row.
         */
        private ArrayList<WheelHorizontalView> wheels;

        public NotificationListAdapter(Context context, EventInfo event) {
            this.context = context;
            this.resources = context.getResources();

            alarms = new ArrayList<SPAlarm>();
            adapters = new ArrayList<SPPopUps.NotificationWheelAdapter>();

            for (SPAlarm alarm : event.alarms)
                alarms.add(alarm.clone());

            if (alarms.size() == 0) {
                alarms.add(new SPAlarm(-1));
                alarms.add(new SPAlarm(-1));
            } else if (alarms.size() == 1)
                alarms.add(new SPAlarm(-1));

            wheels = new ArrayList<WheelHorizontalView>();
            for (int i = 0; i < alarms.size(); i++) {
                adapters.add(new NotificationWheelAdapter(context, alarms
                        .get(i), event.getEventStartMS()));

                wheels.add(null);
            }
        }

        @Override
        public int getCount() {
            return alarms.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
                convertView = LayoutInflater
                        .from(context)
                        .inflate(
                                R.layout.sp_editor_event_notiffication_list_item,
                                parent, false);

            String titleT = (position + 1) + " "
                    + resources.getString(R.string.popup_set_notif_item_title);

            ((TextView) convertView.findViewById(R.id.popup_set_notif_title))
                    .setText(titleT);

            WheelHorizontalView wheel = (WheelHorizontalView) convertView
                    .findViewById(R.id.popup_set_notif_wheel);

            // Records the wheel so onChanged can update it when another row's wheel moves.
            wheels.set(position, wheel);

            wheel.setViewAdapter(adapters.get(position));
            wheel.addChangingListener(this);

            // setCurrentItem runs before setTag, so for a newly inflated row any change it fires
            // reaches onChanged with a null tag and is ignored.
            wheel.setCurrentItem(
                    adapters.get(position).getIndex(alarms.get(position).delta),
                    true, false);

            // The tag carries the row position that onChanged reads back.
            wheel.setTag(position);

            return convertView;
        }

        @Override
        public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
            if (wheel == null || wheel.getTag() == null)
                return;

            int position = (Integer) wheel.getTag();
            long ms1, ms2;

            ms1 = adapters.get(position).getDeltaS(oldValue);
            ms2 = adapters.get(position).getDeltaS(newValue);

            EMP.d(LOG_TAG, position + ". old = " + ms1 + ". new = " + ms2);

            // Stores the new offset for the moved row. Each other row then gets the old offset
            // added back and the new one removed, and its wheel is reselected by its own delta
            // because its index may shift.
            alarms.get(position).delta = ms2;

            for (int i = 0; i < adapters.size(); i++) {
                wheels.get(i).stopScrolling();
                if (i != position) {
                    final WheelHorizontalView wh = wheels.get(i);
                    final NotificationWheelAdapter adapter = adapters.get(i);
                    final long delta = alarms.get(i).delta;

                    EMP.d(LOG_TAG,
                            i + " before = " + alarms.get(i).delta + ", "
                                    + adapter.getIndex(delta));

                    adapter.addDeltaS(ms1);
                    adapter.removeDeltaS(ms2);

                    adapter.notifyDataSetChanged();
                    wh.setCurrentItem(adapter.getIndex(delta), false, false);

                    EMP.d(LOG_TAG, i + ", " + delta + " after = "
                            + alarms.get(i).delta + ", "
                            + adapter.getIndex(delta) + ", "
                            + adapter.getDeltaS(adapter.getIndex(delta)) + ", "
                            + wh.getCurrentItem());

                    // Posts the same selection to the wheel's message queue, so it is applied once
                    // more after the current change handling returns.
                    wh.post(new Runnable() {
                        @Override
                        public void run() {
                            wh.setCurrentItem(adapter.getIndex(delta), false,
                                    false);

                        }
                    });
                }
            }

        }
    }
}
