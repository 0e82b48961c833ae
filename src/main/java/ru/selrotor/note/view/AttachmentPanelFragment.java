/*
 * Shows a note's attachments in a grid in reverse list order and lets the user open one or select
 * several for deletion. The adapter builds its own list from the clone() of each supplied
 * attachment, so removals change only that list until it is handed to the hosting activity's
 * requestSave. A long press enters multiselect mode, which disables the control panel given to
 * attachControlPanel and shows the multiselect bar. Cancel, back or another long press leaves the
 * mode and clears every selection. The hosting activity must implement
 * AttachmentPanelFragmentCallbackListener, which is checked in onAttach.
 */
package ru.selrotor.note.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.imageloader.SPImageLoader;
import ru.selrotor.viewer.SPAttachmentViewer;

public class AttachmentPanelFragment extends Fragment
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        View.OnClickListener, DialogInterface.OnClickListener, View.OnKeyListener
{
    private View view;
    private static final String LOG_TAG = SPNoteView.LOG_TAG + "/" + AttachmentPanelFragment.class.getSimpleName();
    /**
     * Confirmation dialog built once in onCreate; both of its buttons are handled by
     * onClick(DialogInterface, int).
     */
    private AlertDialog deleteDialog;
    private AttachmentsAdapter adapter;
    private GridView grid;
    /**
     * Must be set through attachControlPanel before multiselect is toggled, because
     * toggleMultiselect calls it without a null check.
     */
    private SPNoteView.ControlPanel controlPanel;
    private View multiselectPanel;
    private ImageButton selectAll, selectNone;
    private SPImageLoader imageLoader;
    /**
     * Last list given to setAttachments, kept so that onCreateView can pass it to the adapter when
     * the list arrived before the view existed.
     */
    private ArrayList<SPAttach> attachments;
    private AttachmentPanelFragmentCallbackListener callbackListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EMP.d(LOG_TAG, "onCreate()");
        // The adapter is built in onCreate, so setAttachments calls made after onCreate reach it
        // even before the view exists.
        adapter = new AttachmentsAdapter(getActivity());
        imageLoader = SPHelper.getApp(getActivity()).getImageLoader();
        deleteDialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.attachments_gallery_delete_msg)
                .setNegativeButton(R.string.cancel, this)
                .setPositiveButton(R.string.yes, this)
                .create();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EMP.d(LOG_TAG, "onCreateView()");
        view = inflater.inflate(R.layout.sp_attachment_gallery, container, false);
        // Back key events that reach the root view go to onKey, which leaves multiselect mode.
        view.setOnKeyListener(this);
        grid = (GridView) view.findViewById(R.id.attachment_gallery_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        grid.setOnItemLongClickListener(this);
        multiselectPanel = view.findViewById(R.id.attachment_gallery_multiselect_root);
        selectAll = (ImageButton) view.findViewById(R.id.attachment_gallery_multiselect_select_all);
        selectNone = (ImageButton) view.findViewById(R.id.attachment_gallery_multiselect_select_none);
        setListeners();
        // Loads whatever list was stored before the view was created; when nothing was stored, the
        // adapter starts with an empty list.
        adapter.setAttachments(attachments);
        return view;
    }

    private void setListeners()
    {
        view.findViewById(R.id.attachment_gallery_multiselect_cancel).setOnClickListener(this);
        view.findViewById(R.id.attachment_gallery_multiselect_delete).setOnClickListener(this);
        view.findViewById(R.id.attachment_gallery_multiselect_share).setOnClickListener(this);
        selectAll.setOnClickListener(this);
        selectNone.setOnClickListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EMP.d(LOG_TAG, "onAttach");
        try {
            // Fails immediately if the activity does not implement the callback; the rethrown
            // exception carries only the activity's text.
            callbackListener = (AttachmentPanelFragmentCallbackListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " ");
        }
    }

    public void setAttachments(ArrayList<SPAttach> attachments)
    {
        EMP.d(LOG_TAG, "setAttachements()");
        this.attachments = attachments;
        // Before onCreate the adapter is null, so the list is only stored and is applied later in
        // onCreateView.
        if (adapter != null)
            adapter.setAttachments(attachments);
    }

    public void attachControlPanel(SPNoteView.ControlPanel cp)
    {
        EMP.d(LOG_TAG, "attachControlPanel()");
        this.controlPanel = cp;
    }

    public boolean onBackPressed()
    {
        EMP.d(LOG_TAG, "onBackPressed()");
        // Returns true when the press was used to leave multiselect mode, and false so that the
        // caller can handle back as usual.
        if (adapter != null && adapter.multiselect)
        {
            toggleMultiselect();
            return true;
        }
        else
            return false;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            return onBackPressed();
        return false;
    }

    private void toggleMultiselect()
    {
        EMP.d(LOG_TAG, "toggleMultiselect()");
        // Flips the adapter's mode first; the adapter refreshes the grid, and the branch below
        // follows the new state.
        adapter.toggleMultiselectState();
        if (adapter.multiselect)
        {
            controlPanel.disable();
            multiselectPanel.setVisibility(View.VISIBLE);
        }
        else
        {
            controlPanel.enable();
            multiselectPanel.setVisibility(View.GONE);
            // Leaving the mode clears every selection flag, so the next selection session starts
            // empty.
            for(SPAttach attachment : adapter.attachments)
                if (attachment.isSelected)
                    attachment.isSelected = false;
        }
    }

    @Override
    public void onClick(View view) {
        EMP.d(LOG_TAG, "onClick(" + getActivity().getResources().getResourceName(view.getId()) + ");");
        switch (view.getId()) {
            // Select all and select none swap which of the two buttons is visible, so only the
            // opposite action is offered.
            case R.id.attachment_gallery_multiselect_select_all:
                for(SPAttach attachment : adapter.attachments)
                    attachment.isSelected = true;
                adapter.notifyDataSetChanged();
                selectNone.setVisibility(View.VISIBLE);
                selectAll.setVisibility(View.GONE);
                    break;
            case R.id.attachment_gallery_multiselect_select_none:
                for(SPAttach attachment : adapter.attachments)
                    attachment.isSelected = false;
                adapter.notifyDataSetChanged();
                selectAll.setVisibility(View.VISIBLE);
                selectNone.setVisibility(View.GONE);
                break;
            case R.id.attachment_gallery_multiselect_delete:
                // The dialog opens only if at least one item is selected; otherwise a long toast
                // is shown.
                boolean hasSelected = false;
                for(SPAttach attachment : adapter.attachments)
                    if (attachment.isSelected)
                    {
                        hasSelected = true;
                        break;
                    }
                if (hasSelected)
                    deleteDialog.show();
                else
                    Toast.makeText(getActivity(), "Нет выделенных вложений", Toast.LENGTH_LONG).show();
                    break;
            case R.id.attachment_gallery_multiselect_cancel:
                toggleMultiselect();
                break;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        switch (i) {
            case DialogInterface.BUTTON_NEGATIVE:
                dialogInterface.dismiss();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                // Only the delete dialog's positive button deletes. Selected items are collected
                // first and removed afterwards, because removing inside the for-each loop would
                // throw ConcurrentModificationException.
                if (deleteDialog == dialogInterface)
                {
                    ArrayList<SPAttach> toRemove = new ArrayList<SPAttach>();
                    for(SPAttach attachment : adapter.attachments)
                        if (attachment.isSelected)
                            toRemove.add(attachment);
                    adapter.attachments.removeAll(toRemove);
                    // The activity receives the adapter's list without the deleted items; the grid
                    // is then refreshed by toggleMultiselect as it leaves the mode.
                    callbackListener.requestSave(adapter.attachments);
                    toggleMultiselect();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        EMP.d(LOG_TAG, "onItemClick(" + i + ");");
        // i is a grid position, so getItemPos converts it to a list index before the list is read.
        if (adapter.multiselect)
            adapter.select(i);
        else
            SPAttachmentViewer.openMe(getActivity(), adapter.attachments.get(adapter.getItemPos(i)));
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        EMP.d(LOG_TAG, "onItemLongClick(" + i + ");");
        // Outside multiselect the pressed item is selected before the mode turns on; inside it, a
        // long press only leaves the mode. Returning true stops a normal click from firing as
        // well.
        if (!adapter.multiselect)
            adapter.select(i);
        toggleMultiselect();
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        EMP.d(LOG_TAG, "onHiddenChanged " + hidden);
    }

    private class AttachmentsAdapter extends BaseAdapter
    {
        private ArrayList<SPAttach> attachments;
        private LayoutInflater inflater;
        private boolean multiselect = false;

        public AttachmentsAdapter(Context context)
        {
            inflater = LayoutInflater.from(context);
        }

        public void setAttachments(ArrayList<SPAttach> attachments)
        {
            // A null argument gives an empty list, so the grid shows nothing.
            this.attachments = new ArrayList<SPAttach>();
            if (attachments != null)
                for(SPAttach attach : attachments)
                    this.attachments.add((SPAttach) attach.clone());
            notifyDataSetChanged();
        }

        public void select(int pos)
        {
            // Converts the grid position to a list index and flips that item's selection.
            pos = getItemPos(pos);
            attachments.get(pos).isSelected = !attachments.get(pos).isSelected;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return (attachments == null) ? 0 : attachments.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        public int getItemPos(int pos)
        {
            // Reverses the order: with 5 attachments, grid position 0 maps to list index 4 and
            // position 4 maps to index 0.
            return getCount() - pos - 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled views reuse the GalleryCell stored in their tag, so views are looked up
            // only once per cell.
            if (view == null)
            {
                view = inflater.inflate(R.layout.sp_attachment_gallery_item, viewGroup, false);
                view.setTag(new GalleryCell(view, imageLoader));
            }
            ((GalleryCell)view.getTag()).fill(attachments.get(getItemPos(i)), multiselect);
            return view;
        }

        public void toggleMultiselectState() {
            multiselect = !multiselect;
            EMP.d(LOG_TAG, "toggleMultiselect(" + multiselect + ");");
            notifyDataSetChanged();
        }
    }

    private class GalleryCell
    {
        private SPImageLoader imageLoader;
        private TextView title;
        private ImageView image, border;
        private Context context;
        /**
         * Id of the attachment whose preview this cell last requested.
         */
        private String attachmentID = "";
        BitmapFactory.Options options;

        public GalleryCell(View view, SPImageLoader imageLoader)
        {
            context = view.getContext();
            title = (TextView) view.findViewById(R.id.attachment_gallery_item_name);
            image = (ImageView) view.findViewById(R.id.attachment_gallery_item_image);
            border = (ImageView) view.findViewById(R.id.attachment_gallery_item_select);
            this.imageLoader = imageLoader;
            options = new BitmapFactory.Options();
        }

        public void fill(SPAttach attach, boolean multiselectState)
        {
            title.setText(attach.fileName);
            // The preview is requested only when the cell now shows a different attachment, so
            // refreshing a recycled cell with the same item does not restart loading. The preview
            // width and height come from dimension resources in pixels.
            if (!attachmentID.equals(attach.id))
            {
                int w = (int) context.getResources().getDimension(R.dimen.attach_gallery_preview_width),
                    h = (int) context.getResources().getDimension(R.dimen.attach_gallery_preview_height);
                imageLoader.displayImage(attach.getRelativePath(4), attach.noteID,
                        attach.id, 4, attach.prevVer, image, options, w, h);
                attachmentID = attach.id;
            }
            // The highlight colour is used only for a selected item in multiselect mode; in every
            // other case the other colour drawable replaces it.
            if (multiselectState && attach.isSelected)
                border.setImageDrawable(new ColorDrawable(0xFF445AFF));
            else
                border.setImageDrawable(new ColorDrawable(0x0505CC));
        }
    }

    /**
     * Implemented by the hosting activity; after a delete it receives the complete remaining list.
     */
    public interface AttachmentPanelFragmentCallbackListener
    {
        public void requestSave(ArrayList<SPAttach> attachments);
    }
}
