/*
 * Drives the repeat settings of an event being edited, with a chooser popup listing five repeat
 * types and separate edit popups for the daily, weekly and monthly types. The constructor prepares
 * one default SPRepeat per type in allRepeats, replacing the default for the event's current type
 * with event.repeat itself. Picking a chooser row points event.repeat at that type's prepared
 * repeat. The edit icon then dismisses the chooser and opens an edit popup whose clicks change
 * that same object's rules. Dismissing an edit popup shows the chooser again. One shared Calendar
 * is reset before each date calculation.
 */
package ru.selrotor.note.event;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import ru.bossnote.R;
import ru.selrotor.entity.note.SPRepeat;
import ru.selrotor.entity.note.SPRepeat.REPEAT_TYPE;
import ru.selrotor.entity.note.SPRule;
import ru.selrotor.note.view.SPPopUps;
import ru.selrotor.utils.DateTime;

public class SP_RepeatEvents
    implements
        AdapterView.OnItemClickListener, View.OnClickListener, PopupWindow.OnDismissListener {

    private Context        context;

    private SimpleDateFormat formatDate;

    private SimpleDateFormat formatDay;

    private SimpleDateFormat formatTime;

    private SimpleDateFormat formatMonth;

    private SimpleDateFormat formatDayMonth;

    private SimpleDateFormat formatYear;

    private SimpleDateFormat formatWeekday;

    private SimpleDateFormat formatWeekdayShort;

    private PopupWindow    weekRepeatPopup;

    private PopupWindow    monthRepeatPopup;

    private PopupWindow    dayRepeatPopup;

    private PopupWindow    typeChosePopup;

    /**
     * The event being edited; its repeat field is replaced when a chooser row is clicked, and its
     * start and end times feed every label.
     */
    private EventInfo      event;

    private LayoutInflater inflater;

    private View           rootView;

    /**
     * Shared scratch calendar in the app's time zone and locale; every method sets its time before
     * reading it, so no value carries over between calls.
     */
    private Calendar       calendar;

    private View           typeChoseView;

    private RepeatTypeChoseAdapter typeChoseAdapter;

    /**
     * One prepared repeat per REPEAT_TYPE; the chooser, the edit adapters and onItemClick all read
     * and change these same objects, so edits survive switching between types.
     */
    private Hashtable<REPEAT_TYPE, SPRepeat> allRepeats;

    /**
     * Count label of the edit popup most recently created; onItemClick writes to it, so edit-list
     * clicks rely on one of the show methods having run first.
     */
    TextView               count;

    public SP_RepeatEvents(Context context, View rootView, EventInfo event) {
        this.context = context;
        this.rootView = rootView;
        this.event = event;
        this.inflater = LayoutInflater.from(context);
        // Must be created before initRepeats, which reads and changes it.
        this.calendar = Calendar.getInstance(DateTime.getTimeZone(), DateTime.getLocale());
        init();
        // Defaults must exist before the adapter is built, because row descriptions read
        // allRepeats.
        initRepeats();
        // Storing event.repeat under its own type makes the chooser show it and lets the edit
        // popups change the event's repeat directly; for NONE the fresh default stays.
        if (event.repeat.type != REPEAT_TYPE.NONE) {
            allRepeats.put(event.repeat.type, event.repeat);
        }
        initTypeChoosePopup();
    }

    private void init() {
        formatDate = new SimpleDateFormat("dd MMMM yyyy", DateTime.getLocale());
        formatDay = new SimpleDateFormat("dd", DateTime.getLocale());
        formatDayMonth = new SimpleDateFormat("dd MMMM", DateTime.getLocale());
        formatYear = new SimpleDateFormat("yyyy", DateTime.getLocale());
        formatMonth = new SimpleDateFormat("MMM", DateTime.getLocale());
        formatTime = new SimpleDateFormat("HH:mm", DateTime.getLocale());
        formatWeekday = new SimpleDateFormat("EEEE", DateTime.getLocale());
        formatWeekdayShort = new SimpleDateFormat("EEE", DateTime.getLocale());
    }

    /**
     * Init all types of repeats
     */
    private void initRepeats() {
        // Hashtable is keyed by the enum, so each put below replaces any entry of that type.
        allRepeats = new Hashtable<SPRepeat.REPEAT_TYPE, SPRepeat>();
        allRepeats.put(REPEAT_TYPE.NONE, new SPRepeat());
        calendar.setTimeInMillis(event.getEventStartMS());
        // The daily default expires one month after the event start.
        calendar.add(Calendar.MONTH, 1);
        // everyday
        ArrayList<SPRule> rules = new ArrayList<SPRule>();
        SPRule t = new SPRule();
        // Adds days 1 to 7, so the default daily repeat covers the whole week; here 1 is Monday
        // and 7 is Sunday, per getDayOfWeek.
        for (int i = 1; i < 8; i++) {
            SPRule r = new SPRule();
            r.dayOfWeek = i;
            rules.add(r);
        }
        SPRepeat repeat = new SPRepeat();
        repeat.setExpiredDateMS(calendar.getTimeInMillis());
        repeat.type = REPEAT_TYPE.DAY;
        repeat.rules = rules;
        allRepeats.put(REPEAT_TYPE.DAY, repeat);
        // every week
        calendar.setTimeInMillis(event.getEventStartMS());
        ArrayList<SPRule> weekRules = new ArrayList<SPRule>();
        SPRule weekRule = new SPRule();
        weekRule.week = 1;
        // The weekly rule uses the start's weekday, e.g. a start on Wednesday (Calendar value 4)
        // gives dayOfWeek 3.
        weekRule.dayOfWeek = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
        weekRules.add(weekRule);
        repeat = new SPRepeat();
        // Calendar was reset to the start above, so the weekly default expires six months after
        // the start.
        calendar.add(Calendar.MONTH, 6);
        repeat.setExpiredDateMS(calendar.getTimeInMillis());
        repeat.type = REPEAT_TYPE.WEEK;
        repeat.rules = weekRules;
        allRepeats.put(REPEAT_TYPE.WEEK, repeat);
        // every month
        ArrayList<SPRule> monthRules = new ArrayList<SPRule>();
        calendar.setTimeInMillis(event.getEventStartMS());
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);
        // One rule per month numbered 1 to 12, so the monthly default covers every month of the
        // year.
        for (int i = 1; i <= 12; i++) {
            // The rule keeps the start's unclamped day, matching how the editor and onItemClick
            // build month rules so contains finds them.
            SPRule monthRule = new SPRule();
            monthRule.month = i;
            monthRule.dayOfMonth = mDay;
            monthRules.add(monthRule);
        }
        repeat = new SPRepeat();
        // Reset so the twelve-month expiry counts from the start.
        calendar.setTimeInMillis(event.getEventStartMS());
        calendar.add(Calendar.MONTH, 12);
        repeat.setExpiredDateMS(calendar.getTimeInMillis());
        repeat.type = REPEAT_TYPE.MONTH;
        repeat.rules = monthRules;
        allRepeats.put(REPEAT_TYPE.MONTH, repeat);
        // every year
        calendar.setTimeInMillis(event.getEventStartMS());
        ArrayList<SPRule> yearRules = new ArrayList<SPRule>();
        SPRule yearRule = new SPRule();
        // Calendar.MONTH is zero-based, so a start in March stores 2 here, whereas the month rules
        // above use 1 to 12.
        yearRule.month = calendar.get(Calendar.MONTH);
        yearRule.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        yearRules.add(yearRule);
        repeat = new SPRepeat();
        // The yearly default expires five years after the start.
        calendar.add(Calendar.YEAR, 5);
        repeat.setExpiredDateMS(calendar.getTimeInMillis());
        repeat.type = REPEAT_TYPE.YEAR;
        repeat.rules = yearRules;
        allRepeats.put(REPEAT_TYPE.YEAR, repeat);
    }

    public void initTypeChoosePopup() {
        // Inflated once; showTypeChoosePopup reuses this popup and only refreshes its rows.
        typeChoseView = LayoutInflater.from(context).inflate(R.layout.sp_editor_event_repeat_main,
            null);
        ListView list = (ListView)typeChoseView.findViewById(R.id.event_repeat_main_list);
        typeChoseAdapter = new RepeatTypeChoseAdapter(this);
        list.setAdapter(typeChoseAdapter);
        // This object handles clicks for every list, and onItemClick tells them apart by the
        // list's view id.
        list.setOnItemClickListener(this);
        typeChosePopup = SPPopUps.getPopup(context, typeChoseView);
        typeChosePopup.setAnimationStyle(R.style.RepeatsPopupAnimation);
    }

    public PopupWindow showTypeChoosePopup() {
        // Refreshing first makes the radio marks and descriptions reflect the latest edits before
        // the popup appears.
        typeChoseAdapter.notifyDataSetChanged();
        typeChosePopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        return typeChosePopup;
    }

    /**
     * Builds a new list of seven weekday rows over the daily repeat and shows its expiry date.
     */
    private void showDayRepeatsPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_editor_event_repeat_day, null);
        ListView list = (ListView)view.findViewById(R.id.event_repeat_day_list);
        list.setAdapter(new RepeatEditAdapter(REPEAT_TYPE.DAY));
        list.setOnItemClickListener(this);
        calendar.setTimeInMillis(allRepeats.get(REPEAT_TYPE.DAY).getExpiredDateMS());
        TextView expDate = (TextView)view.findViewById(R.id.event_repeat_expired);
        expDate.setText(formatDate.format(calendar.getTime()));
        // If the daily popup is already showing, the freshly inflated view is not shown, and count
        // keeps its old label.
        if (dayRepeatPopup == null || !dayRepeatPopup.isShowing()) {
            dayRepeatPopup = SPPopUps.getPopup(context, view);
            count = (TextView)view.findViewById(R.id.event_repeat_count);
            // Dismissing this popup calls onDismiss, which reopens the chooser.
            dayRepeatPopup.setOnDismissListener(this);
            dayRepeatPopup.setAnimationStyle(R.style.RepeatsPopupAnimation);
            dayRepeatPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Registered only on the three edit popups, so closing an edit popup always returns to the
     * chooser.
     */
    @Override
    public void onDismiss() {
        showTypeChoosePopup();
    }

    /**
     * Same flow as the daily popup, with six interval rows over the weekly repeat.
     */
    private void showWeekRepeatsPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_editor_event_repeat_week, null);
        ListView list = (ListView)view.findViewById(R.id.event_repeat_week_list);
        list.setAdapter(new RepeatEditAdapter(REPEAT_TYPE.WEEK));
        list.setOnItemClickListener(this);
        calendar.setTimeInMillis(allRepeats.get(REPEAT_TYPE.WEEK).getExpiredDateMS());
        TextView expDate = (TextView)view.findViewById(R.id.event_repeat_expired);
        expDate.setText(formatDate.format(calendar.getTime()));
        if (weekRepeatPopup == null || !weekRepeatPopup.isShowing()) {
            weekRepeatPopup = SPPopUps.getPopup(context, view);
            weekRepeatPopup.setOnDismissListener(this);
            count = (TextView)view.findViewById(R.id.event_repeat_count);
            weekRepeatPopup.setAnimationStyle(R.style.RepeatsPopupAnimation);
            weekRepeatPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Same flow as the daily popup, with twelve month rows over the monthly repeat.
     */
    private void showMonthRepeatsPopup() {
        View view = LayoutInflater.from(context).inflate(R.layout.sp_editor_event_repeat_month,
            null);
        ListView list = (ListView)view.findViewById(R.id.event_repeat_month_list);
        list.setAdapter(new RepeatEditAdapter(REPEAT_TYPE.MONTH));
        list.setOnItemClickListener(this);
        calendar.setTimeInMillis(allRepeats.get(REPEAT_TYPE.MONTH).getExpiredDateMS());
        TextView expDate = (TextView)view.findViewById(R.id.event_repeat_expired);
        expDate.setText(formatDate.format(calendar.getTime()));
        if (monthRepeatPopup == null || !monthRepeatPopup.isShowing()) {
            monthRepeatPopup = SPPopUps.getPopup(context, view);
            monthRepeatPopup.setOnDismissListener(this);
            count = (TextView)view.findViewById(R.id.event_repeat_count);
            monthRepeatPopup.setAnimationStyle(R.style.RepeatsPopupAnimation);
            monthRepeatPopup.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        }
    }

    /**
     * Rows for one editable repeat type; each row builds the SPRule it stands for and marks itself
     * checked when the repeat's rules contain an equal rule.
     */
    private class RepeatEditAdapter extends BaseAdapter {

        SPRepeat         repeat;

        REPEAT_TYPE type;

        public RepeatEditAdapter(REPEAT_TYPE type) {
            this.type = type;
            // Holds the same object that onItemClick changes, so notifyDataSetChanged is enough to
            // redraw the marks.
            repeat = allRepeats.get(type);
        }

        @Override
        public int getCount() {
            // Any type other than DAY, WEEK or MONTH gets no rows.
            int i = 0;
            switch (type) {
                case DAY:
                    i = 7;
                    break;
                case WEEK:
                    i = 6;
                    break;
                case MONTH:
                    i = 12;
                    break;
            }
            return i;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int pos, View cell, ViewGroup arg2) {
            if (cell == null) {
                cell = inflater.inflate(R.layout.sp_editor_event_repeat_edit_item, arg2, false);
            }
            // The start time is the base for each row's date, so labels use the event's own week
            // and year.
            calendar.setTimeInMillis(event.getEventStartMS());
            SPRule t = new SPRule();

            switch (type) {
                case DAY:
                    // Row positions 0 to 6 map to Monday to Sunday in the rule's numbering, e.g.
                    // row 0 gives dayOfWeek 1.
                    t.dayOfWeek = pos + 1;
                    if (pos != 6) {
                        // Calendar numbers Monday as 2, so row 0 becomes 2 (Monday) and row 5
                        // becomes 7 (Saturday); row 6 is set to 1 (Sunday).
                        calendar.set(Calendar.DAY_OF_WEEK, pos + 2);
                    } else {
                        calendar.set(Calendar.DAY_OF_WEEK, 1);
                    }
                    ((TextView)cell.findViewById(R.id.event_repeat_edit_item_day))
                        .setText(formatWeekday.format(calendar.getTime()));
                    if (repeat.rules.contains(t)) {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeats_check);
                    } else {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeat_radiobutton_0);
                    }
                    break;
                case WEEK:
                    // Row 0 stands for every week and row 2 for every third week; the day stays
                    // the start's weekday so the rule matches the one onItemClick builds.
                    t.week = pos + 1;
                    t.dayOfWeek = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
                    // Row 0 reads as every week. Other rows show the stored interval in their
                    // label.
                    if (pos == 0) {
                        ((TextView)cell.findViewById(R.id.event_repeat_edit_item_day))
                            .setText("Каждую неделю");
                    } else {
                        ((TextView)cell.findViewById(R.id.event_repeat_edit_item_day))
                            .setText("Каждую " + (pos + 1) + " нед.");
                    }
                    if (repeat.rules.contains(t)) {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeat_radiobutton_1);
                    } else {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeat_radiobutton_0);
                    }
                    Log.v(repeat.rules.get(0).toString(), t.toString());
                    break;
                case MONTH:
                    // The rule's month is 1-based, while Calendar.MONTH below takes the zero-based
                    // pos.
                    t.month = pos + 1;
                    t.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    int mDay = calendar.get(Calendar.DAY_OF_MONTH);
                    // Setting the day to 1 before changing the month keeps a long start day from
                    // rolling into the next month before the maximum is read.
                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                    calendar.set(Calendar.MONTH, pos);
                    int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // The label clamps the day to the month's length, e.g. a start on the 31st
                    // shows 30 for April and 28 or 29 for February.
                    calendar.set(Calendar.DAY_OF_MONTH, (mDay > max ? max : mDay));
                    ((TextView)cell.findViewById(R.id.event_repeat_edit_item_day))
                        .setText(formatDayMonth.format(calendar.getTime()));
                    if (repeat.rules.contains(t)) {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeats_check);
                    } else {
                        ((ImageView)cell.findViewById(R.id.event_repeat_edit_item_check))
                            .setImageResource(R.drawable.repeat_radiobutton_0);
                    }
                    break;
            }
            // Every row ends with the event's start and end times, e.g. "10:00 - 11:30".
            calendar.setTimeInMillis(event.getEventStartMS());
            TextView time = (TextView)(cell.findViewById(R.id.event_repeat_edit_item_time));
            time.setText(formatTime.format(calendar.getTime()) + " - ");
            calendar.setTimeInMillis(event.getEventEndMS());
            time.append(formatTime.format(calendar.getTime()));

            return cell;
        }
    }

    /**
     * Chooser rows, one per REPEAT_TYPE, each with a radio mark, a title, a description and an
     * edit icon.
     */
    private class RepeatTypeChoseAdapter extends BaseAdapter {

        private View.OnClickListener listener;

        private String[]        titles;

        private String          from;

        private String          to;

        public RepeatTypeChoseAdapter(View.OnClickListener listener) {
            this.listener = listener;
            // The titles array is indexed by row position, so it needs at least five entries.
            titles = context.getResources().getStringArray(R.array.event_repeats);
            from = context.getResources().getString(R.string.from);
            to = context.getResources().getString(R.string.to);
        }

        @Override
        public int getCount() {
            // Row positions 0 to 4 are turned into types by REPEAT_TYPE.fromInt.
            return 5;
        }

        @Override
        public Object getItem(int pos) {
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return 0;
        }

        @Override
        public View getView(int pos, View cell, ViewGroup arg2) {
            if (cell == null) {
                cell = inflater.inflate(R.layout.sp_editor_event_repeat_radio, arg2, false);
            }
            REPEAT_TYPE type = REPEAT_TYPE.fromInt(pos);
            ImageView rb = (ImageView)(cell.findViewById(R.id.event_repeat_radiobutton));
            ImageView edit = (ImageView)(cell.findViewById(R.id.event_repeat_edit));
            // The position is stored as an Integer tag and read back in onClick to pick the edit
            // popup.
            edit.setTag(pos);
            edit.setOnClickListener(listener);
            // Hidden by default; recycled cells would otherwise keep an icon shown for an earlier
            // row.
            edit.setVisibility(View.INVISIBLE);
            // Only the row matching the event's current repeat is marked, and only DAY, WEEK and
            // MONTH get a visible edit icon.
            if (event.repeat.type == type) {
                rb.setImageResource(R.drawable.repeat_radiobutton_1);
                if (type == REPEAT_TYPE.DAY || type == REPEAT_TYPE.WEEK
                    || type == REPEAT_TYPE.MONTH) {
                    edit.setVisibility(View.VISIBLE);
                }
            } else {
                rb.setImageResource(R.drawable.repeat_radiobutton_0);
            }
            ((TextView)cell.findViewById(R.id.event_repeat_text_type)).setText(titles[pos]);
            ((TextView)cell.findViewById(R.id.event_repeat_descr)).setText(getDescription(type));
            return cell;
        }

        /**
         * Builds a row's text from the prepared repeat of that type and the event times, moving
         * the shared calendar as it goes.
         */
        public String getDescription(REPEAT_TYPE type) {

            // Start time is the base for every case; only the NONE case later moves to the end
            // time.
            calendar.setTimeInMillis(event.getEventStartMS());
            String s = "";
            switch (type) {
                case DAY:
                    SPRepeat repeat = allRepeats.get(REPEAT_TYPE.DAY);
                    List<SPRule> rules = repeat.rules;
                    int size = rules.size();
                    // All seven days give the every-day text; otherwise weekday names are joined
                    // with commas, e.g. rules 1 and 3 give the names of Monday and Wednesday.
                    if (size == 7) {
                        s = "Каждый день в " + formatTime.format(calendar.getTime());
                    } else {
                        for (int i = 0; i < size; i++) {
                            // Rule days use 1 for Monday, so they are converted to Calendar
                            // numbering before the name is formatted.
                            calendar.set(Calendar.DAY_OF_WEEK, getJavaDayOfWeek(rules.get(i).dayOfWeek));
                            s += formatWeekday.format(calendar.getTime());
                            if (i != size - 1) {
                                s += ", ";
                            }
                        }
                    }
                    break;
                case WEEK:
                    repeat = allRepeats.get(REPEAT_TYPE.WEEK);
                    rules = repeat.rules;
                    size = rules.size();
                    // Reads the first rule before the size check, so the weekly repeat needs at
                    // least one rule.
                    SPRule rule = rules.get(0);
                    // onItemClick always leaves exactly one weekly rule, so the other branch only
                    // logs.
                    if (size == 1) {
                        // Weekly rule at interval 1 uses a prepared text per weekday, 1 for Monday
                        // to 7 for Sunday.
                        if (rule.week == 1) {
                            switch (rule.dayOfWeek) {
                                case 1:
                                    s = context.getResources().getString(R.string.repeats_every_1);
                                    break;
                                case 2:
                                    s = context.getResources().getString(R.string.repeats_every_2);
                                    break;
                                case 3:
                                    s = context.getResources().getString(R.string.repeats_every_3);
                                    break;
                                case 4:
                                    s = context.getResources().getString(R.string.repeats_every_4);
                                    break;
                                case 5:
                                    s = context.getResources().getString(R.string.repeats_every_5);
                                    break;
                                case 6:
                                    s = context.getResources().getString(R.string.repeats_every_6);
                                    break;
                                case 7:
                                    s = context.getResources().getString(R.string.repeats_every_7);
                                    break;
                            }
                            s += " в " + formatTime.format(calendar.getTime());
                        } else {
                            // Other intervals show the number, the start's short weekday name and
                            // the start time, e.g. interval 2 gives "Каждую 2" followed by those.
                            s = "Каждую " + rule.week + " "
                                + formatWeekdayShort.format(calendar.getTime()) + " в "
                                + formatTime.format(calendar.getTime());
                        }
                    } else {
                        Log.e("Repeats", "WTF?");
                    }
                    break;
                case MONTH:
                    repeat = allRepeats.get(REPEAT_TYPE.MONTH);
                    rules = repeat.rules;
                    size = rules.size();
                    // All twelve months give the start's day number followed by every month;
                    // otherwise short month names are listed in rule order.
                    if (size == 12) {
                        s = formatDay.format(calendar.getTimeInMillis())
                            + " числа каждого месяца в " + formatTime.format(calendar.getTime());
                    } else {
                        for (int i = 0; i < size; i++) {
                            // Rule months are 1 to 12, so 1 is subtracted for Calendar.MONTH, e.g.
                            // rule 3 formats March.
                            calendar.set(Calendar.MONTH, rules.get(i).month - 1);
                            s += formatMonth.format(calendar.getTime());
                            if (i != size - 1) {
                                s += ", ";
                            }
                        }
                    }
                    break;
                case NONE:

                    // No repeat shows the start date and year, then the start and end times
                    // between the from and to texts.
                    s = formatDayMonth.format(calendar.getTime()) + " "
                        + formatYear.format(calendar.getTime()) + ", " + from + " "
                        + formatTime.format(calendar.getTime()) + " " + to + " ";
                    // Moves to the end time; the next getDescription call resets the calendar.
                    calendar.setTimeInMillis(event.getEventEndMS());
                    s += formatTime.format(calendar.getTime());
                    break;
                case YEAR:
                    // Yearly text uses the event start date, not the stored year rule.
                    s = "Каждый год " + formatDayMonth.format(calendar.getTime()) + " в "
                        + formatTime.format(calendar.getTime());
                    break;
            }
            return s;
        }
    }

    /**
     * Dispatches on the list's view id: the chooser list sets the event's repeat type, and each
     * edit list changes the rules of its type.
     */
    public void onItemClick(AdapterView<?> parent, View cell, int pos, long id) {
        switch (parent.getId()) {
            case R.id.event_repeat_main_list:
                REPEAT_TYPE type = REPEAT_TYPE.fromInt(pos);
                // Assigns the prepared object itself, so later edits in that type's popup change
                // event.repeat too.
                event.repeat = allRepeats.get(type);
                ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.event_repeat_week_list:
                // Weekly is single choice: the list is emptied and gets only the new rule, so
                // sorting it changes nothing.
                SPRule r = new SPRule();
                SPRepeat repeat = allRepeats.get(REPEAT_TYPE.WEEK);
                List<SPRule> rules = repeat.rules;
                calendar.setTimeInMillis(event.getEventStartMS());
                r.week = pos + 1;
                // Keeps the start's weekday, so only the interval changes, e.g. row 3 gives week 4
                // on the start's day.
                r.dayOfWeek = getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
                rules.clear();
                rules.add(r);
                Log.d("not equals", repeat.toString() + " \n " + r.toString());
                Collections.sort(rules);
                repeat.rules = rules;
                allRepeats.put(REPEAT_TYPE.WEEK, repeat);
                // Recounts occurrences through the event, which only sees this change when its
                // repeat is the weekly one.
                count.setText(SPRepeat.countRepeatNum(event) + "");
                ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.event_repeat_month_list:
                r = new SPRule();
                repeat = allRepeats.get(REPEAT_TYPE.MONTH);
                rules = repeat.rules;
                calendar.setTimeInMillis(event.getEventStartMS());
                // Builds the rule with the start's unclamped day, so it matches the defaults and
                // the adapter rows.
                r.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                r.month = pos + 1;
                // Toggles the month but never removes the last one, e.g. clicking the only
                // selected month leaves it selected.
                if (rules.contains(r) && rules.size() > 1) {
                    rules.remove(r);
                } else if (!rules.contains(r)) {
                    rules.add(r);
                }
                // Kept sorted by SPRule's natural order, so descriptions list months in that
                // order.
                Collections.sort(rules);
                repeat.rules = rules;
                allRepeats.put(REPEAT_TYPE.MONTH, repeat);
                count.setText(SPRepeat.countRepeatNum(event) + "");
                ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
                break;
            case R.id.event_repeat_day_list:
                r = new SPRule();
                repeat = allRepeats.get(REPEAT_TYPE.DAY);
                rules = repeat.rules;
                r.dayOfWeek = pos + 1;
                // Same toggle for weekdays, e.g. with rules 1 and 5, clicking row 0 leaves only
                // rule 5, and a second click on row 4 does nothing.
                if (rules.contains(r) && rules.size() > 1) {
                    rules.remove(r);
                } else if (!rules.contains(r)) {
                    rules.add(r);
                }
                Collections.sort(rules);
                repeat.rules = rules;
                allRepeats.put(REPEAT_TYPE.DAY, repeat);
                count.setText(SPRepeat.countRepeatNum(event) + "");
                ((BaseAdapter)parent.getAdapter()).notifyDataSetChanged();
                break;
        }
    }

    /**
     * Handles only the edit icons; the chooser is dismissed first, and the edit popup's dismiss
     * listener brings it back.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.event_repeat_edit:
                // The tag is the chooser row position, which maps back to the row's type.
                switch (REPEAT_TYPE.fromInt((Integer)v.getTag())) {
                    case DAY:
                        typeChosePopup.dismiss();
                        showDayRepeatsPopup();
                        break;
                    case WEEK:
                        typeChosePopup.dismiss();
                        showWeekRepeatsPopup();
                        break;
                    case MONTH:
                        typeChosePopup.dismiss();
                        showMonthRepeatsPopup();
                        break;
                }
                break;
        }
    }

    /**
     * Convert to java standart day of week
     * 
     * @param day
     *            SPNote.RULE.DAY
     * @return converted day of week
     */
    public int getJavaDayOfWeek(int day) {
        // Rule days run 1 (Monday) to 7 (Sunday), so 7 becomes Calendar.SUNDAY, which is 1.
        if (day == 7) {
            return 1;
        }
        // Days 1 to 6 shift by one, e.g. 1 becomes 2 (Calendar.MONDAY); values above 7 give 0,
        // which is no Calendar day.
        if (day < 7) {
            return day + 1;
        } else {
            return 0;
        }
    }

    /**
     * Convert to SPNote.RULE.DAY
     * 
     * @param javaDayOfWeek
     *            java standart day of week
     * @return converted day of week
     */
    public int getDayOfWeek(int javaDayOfWeek) {
        // Calendar.SUNDAY (1) becomes 7; other days drop by one, e.g. Calendar.MONDAY (2) becomes
        // 1.
        if (javaDayOfWeek == Calendar.SUNDAY) {
            return 7;
        } else {
            return javaDayOfWeek - 1;
        }
    }
}
