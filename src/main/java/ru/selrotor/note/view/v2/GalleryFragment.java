/*
 * Shows a note's attachments in a grid in reverse list order. A tap opens the attachment, and a
 * long press enters multiselect, where items can be all-selected, cleared or deleted after a
 * confirmation dialog. The fragment keeps the list it is given, and the inner adapter works on its
 * own cloned copy. Selection flags and deletions therefore change only the copies, and after a
 * delete the trimmed copy goes to editorCallback.requestSave. Entering multiselect disables the
 * control panel and shows the multiselect panel; leaving it re-enables the panel and clears every
 * selection flag.
 */
package ru.selrotor.note.view.v2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.note.view.AttachmentPanelFragment;
import ru.selrotor.viewer.SPAttachmentViewer;

public class GalleryFragment extends RootFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener,
        DialogInterface.OnClickListener, View.OnKeyListener {
    private static final String LOG_TAG = Editor.LOG_TAG + "/"
            + AttachmentPanelFragment.class.getSimpleName();
    private static boolean DEV = false;

    private AttachmentsAdapter adapter;
    private GridView grid;
    private View view;
    private ControlPanel controlPanel;
    private SPImageLoader imageLoader;
    private View multiselectPanel;
    private ImageButton selectAll;
    private ImageButton selectNone;
    private AlertDialog deleteDialog;

    /**
     * Holds the list last passed to setAttachments, so a list set before the view exists is handed
     * to the adapter in onCreateView.
     */
    private ArrayList<SPAttach> attachments = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EMP.d(LOG_TAG, DEV, "onCreate()");
        // The adapter and the confirmation dialog are built once per fragment instance and outlive
        // view recreation; the dialog routes both buttons back to this fragment's dialog onClick.
        adapter = new AttachmentsAdapter(getActivity());
        imageLoader = SPHelper.getApp(getActivity()).getImageLoader();
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.attachments_gallery_delete_msg)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.yes, this).create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        EMP.d(LOG_TAG, DEV, "onCreateView()");
        long t = -System.nanoTime();
        view = inflater.inflate(R.layout.sp_attachment_gallery, container,
                false);
        t += System.nanoTime();
        EMP.d(LOG_TAG, DEV, "time to inflate View: "
                + TimeUnit.NANOSECONDS.toMillis(t) + " millis. " + t
                + " nanos.");
        view.setOnKeyListener(this);
        grid = (GridView) view.findViewById(R.id.attachment_gallery_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);

        multiselectPanel = view
                .findViewById(R.id.attachment_gallery_multiselect_root);
        selectAll = (ImageButton) view
                .findViewById(R.id.attachment_gallery_multiselect_select_all);
        selectNone = (ImageButton) view
                .findViewById(R.id.attachment_gallery_multiselect_select_none);
        setListeners();
        // Applies any list stored by setAttachments before the grid existed.
        adapter.setAttachments(attachments);
        // Replaces whatever attachControlPanel stored with the result of getControlPanel.
        controlPanel = getControlPanel();
        return view;
    }

    public void update(SPNote note) {
        setAttachments(note.attachments);
    }

    public void setState(EditorCallbacks.State s) {
    }

    private void setListeners() {
        view.findViewById(R.id.attachment_gallery_multiselect_cancel)
                .setOnClickListener(this);
        view.findViewById(R.id.attachment_gallery_multiselect_delete)
                .setOnClickListener(this);
        view.findViewById(R.id.attachment_gallery_multiselect_share)
                .setOnClickListener(this);
        selectAll.setOnClickListener(this);
        selectNone.setOnClickListener(this);
    }

    public void setAttachments(ArrayList<SPAttach> list) {
        EMP.d(LOG_TAG, DEV, "setAttachements()");
        attachments = list;
        // The adapter is null until onCreate has run, so early calls only store the list for
        // onCreateView to apply.
        if (adapter != null)
            adapter.setAttachments(attachments);
    }

    public void attachControlPanel(ControlPanel cp) {
        EMP.d(LOG_TAG, DEV, "attachControlPanel()");
        controlPanel = cp;
    }

    /**
     * Back first leaves multiselect, and only outside it asks the editor to close. It always
     * reports the event as handled.
     */
    public boolean onBackPressed() {
        EMP.d(LOG_TAG, DEV, "onBackPressed()");
        if (adapter.multiselect) {
            toggleMultiselect();
        } else {
            editorCallback.requestClose();
        }
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Every back key event is consumed: the down event does nothing and returns true, the up
        // event runs onBackPressed, which returns true. Other keys return false.
        return keyCode == KeyEvent.KEYCODE_BACK
                ? (event.getAction() != KeyEvent.ACTION_UP || onBackPressed()) : false;
    }

    private void toggleMultiselect() {
        EMP.d(LOG_TAG, DEV, "toggleMultiselect()");
        // The adapter state is flipped first, so the branch below reads the new mode.
        adapter.toggleMultiselectState();
        if (adapter.multiselect) {
            controlPanel.disable();
            multiselectPanel.setVisibility(View.VISIBLE);
        } else {
            controlPanel.enable(true);
            multiselectPanel.setVisibility(View.GONE);
            // Leaving multiselect clears the flags, so the next entry starts with nothing
            // selected; the notifyDataSetChanged inside toggleMultiselectState redraws the
            // borders.
            for (SPAttach a : adapter.attachments) {
                if (a.isSelected) {
                    a.isSelected = false;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        EMP.d(LOG_TAG, DEV,
                "onClick("
                        + getActivity().getResources().getResourceName(v.getId())
                        + ");");
        switch (v.getId()) {
        case R.id.attachment_gallery_multiselect_select_all:
            for (SPAttach a : adapter.attachments) {
                a.isSelected = true;
            }
            adapter.notifyDataSetChanged();
            // Only one of the select-all and select-none buttons is visible at a time, swapped
            // after each use.
            selectNone.setVisibility(View.VISIBLE);
            selectAll.setVisibility(View.GONE);
            break;
        case R.id.attachment_gallery_multiselect_select_none:
            for (SPAttach a : adapter.attachments) {
                a.isSelected = false;
            }
            adapter.notifyDataSetChanged();
            selectAll.setVisibility(View.VISIBLE);
            selectNone.setVisibility(View.GONE);
            break;
        case R.id.attachment_gallery_multiselect_delete:
            // The confirmation dialog opens only if at least one attachment is selected; otherwise
            // a long toast is shown.
            boolean b = false;
            for (SPAttach a : adapter.attachments) {
                if (a.isSelected) {
                    b = true;
                    break;
                }
            }
            if (b) {
                deleteDialog.show();
            } else {
                Toast.makeText(getActivity(), "Нет выделенных вложений",
                        Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.attachment_gallery_multiselect_cancel:
            toggleMultiselect();
            break;
        default:
            break;
        }

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
            dialog.dismiss();
            break;
        case DialogInterface.BUTTON_POSITIVE:
            // The positive button acts only for the delete dialog.
            if (deleteDialog == dialog) {
                // Selected items are collected first and removed afterwards, because removing from
                // the list while the for-each loop runs over it would throw
                // ConcurrentModificationException.
                ArrayList<SPAttach> toRemove = new ArrayList<SPAttach>();
                for (SPAttach a : adapter.attachments) {
                    if (a.isSelected) {
                        toRemove.add(a);
                    }
                }
                adapter.attachments.removeAll(toRemove);
                editorCallback.requestSave(adapter.attachments);
                // Here multiselect is still on, so this call leaves it, clears flags on the
                // remaining items and refreshes the grid.
                toggleMultiselect();
            }

            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View cell, int position,
            long id) {
        EMP.d(LOG_TAG, DEV, "onItemClick(" + position + ");");
        if (adapter.multiselect) {
            adapter.select(position);
        } else {
            // Grid positions are reversed. With 5 attachments, tapping position 0 opens the list
            // item at index 4.
            SPAttachmentViewer.openMe(getActivity(),
                    adapter.attachments.get(adapter.getItemPos(position)));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View cell,
            int position, long id) {
        EMP.d(LOG_TAG, DEV, "onItemLongClick(" + position + ");");
        // Outside multiselect, the pressed cell is selected and multiselect is then entered.
        // Inside it, a long press only leaves multiselect and does not toggle the cell. Returning
        // true consumes the long press, so no item click follows.
        if (!adapter.multiselect) {
            adapter.select(position);
        }
        toggleMultiselect();
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        EMP.d(LOG_TAG, DEV, "onHiddenChanged " + hidden);
    }

    /**
     * Per-cell view holder stored as the recycled view's tag. It binds the title, preview image
     * and selection border for one attachment.
     */
    private class GalleryCell {

        /**
         * Id of the attachment whose preview was last requested for this cell.
         */
        private String attachmentID = "";
        private Context context;
        private TextView title;
        private ImageView image;
        private ImageView border;
        private SPImageLoader imageLoader;
        BitmapFactory.Options options;

        public GalleryCell(View view, SPImageLoader imageLoader) {
            context = view.getContext();
            title = (TextView) view.findViewById(R.id.attachment_gallery_item_name);
            image = (ImageView) view
                    .findViewById(R.id.attachment_gallery_item_image);
            border = (ImageView) view
                    .findViewById(R.id.attachment_gallery_item_select);
            this.imageLoader = imageLoader;
            options = new BitmapFactory.Options();
        }

        public void fill(SPAttach attachment, boolean multiselectState) {
            // Falls back to the file name when the title is null or empty.
            title.setText((attachment.title != null && !"".equals(attachment.title)) ? attachment.title
                    : attachment.fileName);
            // The preview is requested only when the cell last showed a different attachment id.
            // Rebinding the same attachment after notifyDataSetChanged therefore does not reload
            // the image.
            if (!attachmentID.equals(attachment.id)) {
                int w = (int) context.getResources().getDimension(
                        R.dimen.attach_gallery_preview_width);
                int h = (int) context.getResources().getDimension(
                        R.dimen.attach_gallery_preview_height);
                imageLoader.displayImage(attachment
                        .getRelativePath(4), attachment.noteID,
                        attachment.id, 4, attachment.prevVer,
                        image, options, w, h);
                attachmentID = attachment.id;
            }
            // The border is coloured only when multiselect is on and the item is selected. The
            // other drawable has a zero alpha byte, so it is fully transparent.
            if (multiselectState && attachment.isSelected) {
                border.setImageDrawable(new ColorDrawable(0xFF445AFF));
            } else {
                border.setImageDrawable(new ColorDrawable(0x000505CC));
            }
        }
    }

    private class AttachmentsAdapter extends BaseAdapter {

        /**
         * The adapter's own copy of the attachments. Selection flags and deletions act on this
         * list, never on the list passed in.
         */
        private ArrayList<SPAttach> attachments;
        private boolean multiselect = false;
        private LayoutInflater inflater;

        public AttachmentsAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        public void setAttachments(ArrayList<SPAttach> attachments) {
            // A null argument leaves an empty list, so getCount returns 0 and the grid is empty.
            this.attachments = new ArrayList<SPAttach>();
            if (attachments != null) {
                for (SPAttach attach : attachments) {
                    this.attachments.add(attach.clone());
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Takes a grid position, not a list index, and flips the selection flag of the mapped
         * item.
         */
        public void select(int index) {
            int i = getItemPos(index);
            attachments.get(i).isSelected = !attachments.get(i).isSelected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return attachments == null ? 0 : attachments.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns no item; callers read the attachments list directly through getItemPos.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // Grid shows the list in reverse order
        public int getItemPos(int position) {
            // Maps a grid position to a list index. With a count of 5, position 0 gives index 4
            // and position 4 gives index 0. The same mapping works in both directions.
            return getCount() - position - 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                // New cells get a GalleryCell holder using the fragment's image loader from
                // onCreate; recycled cells reuse their tag.
                convertView = inflater.inflate(
                        R.layout.sp_attachment_gallery_item, parent, false);
                convertView.setTag(new GalleryCell(convertView, imageLoader));
            }
            ((GalleryCell) convertView.getTag()).fill(attachments.get(getItemPos(position)), multiselect);
            return convertView;
        }

        public void toggleMultiselectState() {
            // Notifying the grid redraws every cell, so borders follow the new mode at once.
            multiselect = !multiselect;
            EMP.d(LOG_TAG, DEV, "toggleMultiselect(" + multiselect + ");");
            notifyDataSetChanged();
        }
    }

}
