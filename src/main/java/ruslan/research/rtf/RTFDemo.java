/*
 * Runs a rich-text editing screen: a RichEditText plus a row of image buttons that add or remove
 * spans on the editor's text and show which styles cover the current selection. Two paths meet at
 * selectButtonsIfNeed. Editor selection changes arrive through onSelectionChanged. Button clicks
 * go through one shared MyClickListener, which reads the selection, edits the Editable's spans,
 * and for bold, italic and underline recomputes the style bits from RichStyle. List buttons also
 * set the editor's list field, which the editor's text watcher reads to start the same kind of
 * list on each new line.
 */
package ruslan.research.rtf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AlignmentSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xml.sax.XMLReader;

import ru.bossnote.R;

import ruslan.research.rtf.engine.RichStyle;
import ruslan.research.rtf.engine.SPTagEngine;
import ruslan.research.rtf.engine.SpanInfo;
import ruslan.research.rtf.spans.CheckboxSpan;
import ruslan.research.rtf.spans.OrderSpan;
import ruslan.research.rtf.spans.UnorderSpan;

public class RTFDemo extends Activity implements RichEditText.OnSelectionChangedListener {
    public final static String TAG = RTFDemo.class.getSimpleName();
    private SPTagEngine engine;

    /**
     * Editor whose Editable and selection every click handler reads; this activity registers as
     * its selection listener.
     */
    private RichEditText etRTF;
    private ImageButton btnBold;
    private ImageButton btnItalic;
    private ImageButton btnUnderline;

    /**
     * Each of these toggles one kind of list span on the line holding the cursor.
     */
    private ImageButton btnListUnorder;
    private ImageButton btnListOrder;
    private ImageButton btnListCheckbox;

    private ImageButton btnHeader;

    private ImageButton btnAlignLeft;
    private ImageButton btnAlignCenter;
    private ImageButton btnAlignRight;
    private ImageButton btnAlignFill;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rr_activity_rtf_demo);

        etRTF = (RichEditText) findViewById(R.id.etRTF);
        // Every selection RichEditText accepts without moving it reaches onSelectionChanged here
        // and refreshes the buttons.
        etRTF.addSelectionListener(this);
        // init installs the text watcher that continues a list when a newline is typed; without it
        // the list field set by the list buttons has no effect.
        etRTF.init();
        Log.d(TAG, "etRTF: " + etRTF);

        engine = new SPTagEngine();

        // init must come before setListeners, which dereferences every button field and would
        // throw NullPointerException on still-null fields.
        init();
        setListeners();
    }


    private void init() {
        Log.d(TAG, "init()");
        // text formatters
        btnBold = (ImageButton) findViewById(R.id.btnBold);
        btnItalic = (ImageButton) findViewById(R.id.btnItalic);
        btnUnderline = (ImageButton) findViewById(R.id.btnUnderline);
        // list formatters
        btnListUnorder = (ImageButton) findViewById(R.id.btnListUnorder);
        btnListOrder = (ImageButton) findViewById(R.id.btnListOrder);
        btnListCheckbox = (ImageButton) findViewById(R.id.btnListCheckbox);
        // other
        btnHeader = (ImageButton) findViewById(R.id.btnHeader);
        // aligns
        btnAlignLeft = (ImageButton) findViewById(R.id.btnAlignLeft);
        btnAlignCenter = (ImageButton) findViewById(R.id.btnAlignCenter);
        btnAlignRight = (ImageButton) findViewById(R.id.btnAlignRight);
        btnAlignFill = (ImageButton) findViewById(R.id.btnAlignFill);
    }


    private void setListeners() {
        Log.d(TAG, "setListener()");
        // A single listener instance serves all eleven buttons; onClick tells them apart by view
        // id.
        MyClickListener listener = new MyClickListener();
        btnBold.setOnClickListener(listener);
        btnItalic.setOnClickListener(listener);
        btnUnderline.setOnClickListener(listener);
        btnListUnorder.setOnClickListener(listener);
        btnListOrder.setOnClickListener(listener);
        btnListCheckbox.setOnClickListener(listener);
        btnHeader.setOnClickListener(listener);
        btnAlignLeft.setOnClickListener(listener);
        btnAlignCenter.setOnClickListener(listener);
        btnAlignRight.setOnClickListener(listener);
        btnAlignFill.setOnClickListener(listener);
    }


    /**
     * For aligns: get start end of all full lines, which include selected text from start to end;
     */
    private List<Integer> getIncludeStringBorders(int start, int end, Editable edit) {
        Log.d(TAG, "getStartEndString edit.length = " + edit.length());
        List<Integer> index = new ArrayList<Integer>();

        String text = edit.toString();
        int length = text.length();
        int leftEtr = text.lastIndexOf('\n', start);
        int rightEtr = text.indexOf('\n', end);

        index.add(leftEtr < 0 ? 0 : leftEtr);
        Log.d(TAG, "leftEtr = " + leftEtr + " rightEtr = " + rightEtr);

        length = (rightEtr < 0) ? text.length() - 1 : rightEtr;
        int s = leftEtr;
        while (s < length) {
            if (s == -1) break;
            s = text.indexOf('\n', s + 1);
            Log.d(TAG, "s = " + s);
            index.add(s < 0 ? text.length() - 1 : s);
        }
        Log.d(TAG, "index: " + index);
        return index;
    }


    /**
     * Set aligns for lines between borders (index list).
     */
    private void setAlignsForLines(Editable editable, List<Integer> lines, Layout.Alignment align) {
        for (int i = 0, length = lines.size() - 1; i < length; i++) {
            AlignmentSpan alignSpan = new AlignmentSpan.Standard(align);
            int start = lines.get(i);
            int end = lines.get(i + 1);
            editable.setSpan(alignSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }


    /**
     * Picks span flags from the selection. A real range (start < end) gets exclusive edges so text
     * typed next to it stays unstyled. A bare caret (start == end) gets inclusive edges, because
     * Android rejects zero-length SPAN_EXCLUSIVE_EXCLUSIVE spans and an inclusive empty span grows
     * over text typed at the caret. For example, a caret at 5 gives an empty span 5..5 that
     * becomes 5..8 after three characters are typed.
     */
    private int getTypefaceFlags(int start, int end) {
        int flags = (start < end) ? Spanned.SPAN_EXCLUSIVE_EXCLUSIVE : Spanned.SPAN_INCLUSIVE_INCLUSIVE;
        return flags;
    }


    private void setData() {
    }

    private void getData() {
        Editable outData = etRTF.getText();
        Log.d(TAG, "getData(" + outData + ")");
        String outHtml = Html.toHtml(outData);
        Log.d(TAG, "outHtml: " + outHtml);
    }


    /**
     * Select buttons for text styles which need.
     */
    private void selectButtonsIfNeed(int styles) {
        RichStyle.checkAndSetStyle(styles, 1, btnBold);
        RichStyle.checkAndSetStyle(styles, 2, btnItalic);
        RichStyle.checkAndSetStyle(styles, 4, btnUnderline);
        RichStyle.checkAndSetStyle(styles, 8, btnListUnorder);
        RichStyle.checkAndSetStyle(styles, 16, btnListOrder);
        RichStyle.checkAndSetStyle(styles, 32, btnListCheckbox);
        RichStyle.checkAndSetStyle(styles, 64, btnAlignLeft);
        RichStyle.checkAndSetStyle(styles, 128, btnAlignCenter);
        RichStyle.checkAndSetStyle(styles, 256, btnAlignRight);
        RichStyle.checkAndSetStyle(styles, 512, btnAlignFill);
    }


    @Override
    public void onSelectionChanged(int start, int end) {
        Log.d(TAG, "onSelectionChanged(" + start + ", " + end + ")");
        Editable editable = etRTF.getEditableText();

        int styles = RichStyle.getEnabledStyles(editable, start, end);
        selectButtonsIfNeed(styles);
    }


    private class MyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The cast holds because setListeners attaches this listener only to ImageButtons.
            ImageButton btn = (ImageButton) v;
            boolean selected = btn.isSelected();

            Editable edit = etRTF.getEditableText();
            String content = edit.toString();

            int size = edit.length();
            int start = etRTF.getSelectionStart();
            int end = etRTF.getSelectionEnd();

            Log.d(TAG, "onClick sel=" + selected + " size=" + size + " start=" + start + " end=" + end);

            // get enabled styles and check buttons
            int styles = RichStyle.getEnabledStyles(edit, start, end);

            switch (v.getId()) {
                case R.id.btnBold: {
                    // Bold toggles. If RichStyle reports bold for the selection, every BOLD span
                    // found there is removed and only its parts outside the selection are
                    // re-added; otherwise one new bold span covers the selection.
                    if (RichStyle.isStyleEnabled(styles, 1)) {
                        StyleSpan[] spans = edit.getSpans(start, end, StyleSpan.class);
                        for (StyleSpan ss : spans) {
                            Log.d(TAG, "ss: " + ss);
                            int st = ss.getStyle();
                            Log.d(TAG, "st = " + st);
                            // Only plain BOLD spans are split; BOLD_ITALIC and italic spans are
                            // left in place.
                            if (st == Typeface.BOLD) {
                                int ssStart = edit.getSpanStart(ss);
                                int ssEnd = edit.getSpanEnd(ss);
                                int ssFlags = edit.getSpanFlags(ss);

                                Log.d(TAG, "ssStart = " + ssStart + " ssEnd = " + ssEnd + " ssFlags = " + ssFlags);

                                // The old span is removed first and replaced by up to two new
                                // pieces. Bold over 2..10 with selection 4..6 leaves bold on 2..4
                                // and 6..10, so 4..6 becomes plain; bold over 4..10 with selection
                                // 2..6 leaves only 6..10.
                                edit.removeSpan(ss);

                                if (ssStart < start) {
                                    StyleSpan leftSpan = new StyleSpan(Typeface.BOLD);
                                    // Pieces are always exclusive, whatever ssFlags the removed
                                    // span had.
                                    edit.setSpan(leftSpan, ssStart, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    Log.d(TAG, ssStart + " - " + start);
                                }
                                if (end < ssEnd) {
                                    StyleSpan rightSpan = new StyleSpan(Typeface.BOLD);
                                    edit.setSpan(rightSpan, end, ssEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    Log.d(TAG, end + " - " + ssEnd);
                                }
                            }
                        }
                    } else {
                        // With a bare caret, the inclusive flags from getTypefaceFlags make the
                        // characters typed next bold.
                        edit.setSpan(new StyleSpan(Typeface.BOLD), start, end, getTypefaceFlags(start, end));
                    }

                    // Recomputed after the edit so the buttons match the new spans.
                    styles = RichStyle.getEnabledStyles(edit, start, end);
                    selectButtonsIfNeed(styles);
                    break;
                }
                case R.id.btnItalic: {
                    // Italic and underline only add spans and never remove them; for a bare caret,
                    // INCLUSIVE_EXCLUSIVE keeps the span's start fixed and lets its end grow with
                    // typed text.
                    int flags = (start < end) ? Spanned.SPAN_EXCLUSIVE_EXCLUSIVE : Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
                    edit.setSpan(new StyleSpan(Typeface.ITALIC), start, end, flags);
                    styles = RichStyle.getEnabledStyles(edit, start, end);
                    selectButtonsIfNeed(styles);
                    break;
                }
                case R.id.btnUnderline: {
                    int flags = (start < end) ? Spanned.SPAN_EXCLUSIVE_EXCLUSIVE : Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
                    edit.setSpan(new UnderlineSpan(), start, end, flags);
                    styles = RichStyle.getEnabledStyles(edit, start, end);
                    selectButtonsIfNeed(styles);
                    break;
                }
                case R.id.btnListUnorder: {
                    // Finds the bounds of the line holding the cursor: s is just past the previous
                    // newline or 0, and e is the next newline or the text length. For "ab\ncd" and
                    // start 4, sp = 2, s = 3, ep = -1 and e = 5; at start 0, lastIndexOf with -1
                    // returns -1, so s = 0.
                    int sp = content.lastIndexOf('\n', start - 1);
                    int s = sp == -1 ? 0 : sp + 1;
                    int ep = content.indexOf('\n', start);
                    int e = ep < 0 ? content.length() : ep;
                    // Any UnorderSpan already on that line turns the click into removal; none
                    // means the line gets a new span.
                    UnorderSpan[] lastSpans = edit.getSpans(s, e, UnorderSpan.class);

                    Log.d(TAG, "unorderSpan (" + s + ", " + e + "): " + Arrays.toString(lastSpans));

                    if (lastSpans == null || lastSpans.length <= 0) {
                        UnorderSpan unorderSpan = new UnorderSpan(RTFDemo.this);
                        // The new span is inserted through the editor at the cursor position
                        // start, not at line start s.
                        unorderSpan.insertSpan(etRTF, start);

                        // The editor reads this value after each typed newline and inserts the
                        // same kind of span on the new line.
                        etRTF.list.set(RichEditText.ListType.UNORDER);
                    } else {
                        for (int i = 0; i < lastSpans.length; i++) {
                            lastSpans[i].removeSpan(etRTF);
                        }

                        // NONE stops the editor from continuing the list on later lines.
                        etRTF.list.set(RichEditText.ListType.NONE);
                    }
                    break;
                }

                // Same toggle as the unordered list, with OrderSpan for both the lookup and the
                // insert.
                case R.id.btnListOrder: {
                    int sp = content.lastIndexOf('\n', start - 1);
                    int s = sp == -1 ? 0 : sp + 1;
                    int ep = content.indexOf('\n', start);
                    int e = ep < 0 ? content.length() : ep;
                    OrderSpan[] lastSpans = edit.getSpans(s, e, OrderSpan.class);

                    Log.d(TAG, "orderSpans (" + s + ", " + e + "): " + Arrays.toString(lastSpans));

                    if (lastSpans == null || lastSpans.length <= 0) {
                        OrderSpan unorderSpan = new OrderSpan(RTFDemo.this, 1);
                        unorderSpan.insertSpan(etRTF, start);
                        etRTF.list.set(RichEditText.ListType.ORDER);
                    } else {
                        for (int i = 0; i < lastSpans.length; i++) {
                            lastSpans[i].removeSpan(etRTF);
                        }
                        etRTF.list.set(RichEditText.ListType.NONE);
                    }

                    break;
                }
                // Same toggle again with CheckboxSpan; taps on these spans are handled by
                // RichEditText.dispatchTouchEvent.
                case R.id.btnListCheckbox: {
                    int sp = content.lastIndexOf('\n', start - 1);
                    int s = sp < 0 ? 0 : sp + 1;
                    int ep = content.indexOf('\n', start);
                    int e = ep < 0 ? content.length() : ep;
                    CheckboxSpan[] lastSpans = edit.getSpans(s, e, CheckboxSpan.class);

                    Log.d(TAG, "checkboxSpans (" + s + ", " + e + "): " + Arrays.toString(lastSpans));

                    if (lastSpans == null || lastSpans.length <= 0) {
                        CheckboxSpan checkboxSpan = new CheckboxSpan(RTFDemo.this);
                        checkboxSpan.insertSpan(etRTF, start);
                        etRTF.list.set(RichEditText.ListType.CHECKBOX);
                    } else {
                        for (int i = 0; i < lastSpans.length; i++) {
                            lastSpans[i].removeSpan(etRTF);
                        }
                        etRTF.list.set(RichEditText.ListType.NONE);
                    }
                    break;
                }
                case R.id.btnAlignLeft: {
                    AlignmentSpan alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL);
                    // ALIGN_NORMAL follows the text direction, which is left for left-to-right
                    // text; the flags depend on whether there is a selection, as in
                    // getTypefaceFlags.
                    edit.setSpan(alignSpan, start, end, getTypefaceFlags(start, end));
                    break;
                }
                case R.id.btnAlignCenter: {
                    AlignmentSpan alignSpan = new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER);
                    // Center uses inclusive flags, so text typed at either edge joins the centered
                    // range; the left case is exclusive around a selection.
                    edit.setSpan(alignSpan, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    break;
                }
                case R.id.btnAlignRight: {
                    etRTF.clearFocus();
                    break;
                }
                case R.id.btnAlignFill: {
                    // debug: dump all spans of the text
                    SpanInfo.printSpans(edit, 0, edit.length());
                    break;
                }
                default:
                    break;
            }
        }
    }


    private class MyTagHandler implements Html.TagHandler {

        @Override
        public void handleTag(boolean open, String tag, Editable out, XMLReader xmlReader) {
            Log.d(TAG, "open=" + open + " tag=" + tag + " out: " + out);
            if (tag.equalsIgnoreCase("tag3")) {
            }
            if (open) {
                engine.start(tag, out);
            } else {
                engine.end(tag, out);
            }
        }

    }


    /**
     * Logs the text size; no bitmap is built yet, always returns null.
     */
    private Bitmap getCheckboxBitmap() {
        float textSize = etRTF.getTextSize();
        Log.d(TAG, "textSize = " + textSize);

        return null;
    }

}
