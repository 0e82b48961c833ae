/*
 * Builds the viewer page for each pager position from the held note, picking the fragment class by
 * attachment type. Positions run in reverse list order through getItemPos. With no note the count
 * is 0, and setNote plus POSITION_NONE make every page be built again on each change.
 */
package ru.selrotor.viewer;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import params.Ant;
import params.EMP;

import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.entity.note.SPNote;
import ru.selrotor.filebrowser.FileChecker;

public class ViewerFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private static final String LOG_TAG = ViewerFragmentPagerAdapter.class.getSimpleName();

    private Context context;
    private SPNote note;

    public ViewerFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        EMP.d(LOG_TAG, "getItem(" + position + ")");

        SPAttach attachment = note.attachments.get(getItemPos(position));
        EMP.d(LOG_TAG, "getFragment for attachment: " + attachment.getAttachmentType());
        Fragment fragment = null;

        switch (attachment.getAttachmentType()) {

        case IMAGE:
            fragment = ImageFragment.newInstance(attachment);
            break;

        case GEO:
            fragment = MapFragment.newInstance(attachment);
            break;

        case VIDEO:
            fragment = VideoFragment.getInstance(context, attachment);
            break;

        case AUDIO:
            fragment = AudioFragment.newInstance(attachment);
            break;

        default:
            fragment = UnsupportedFragment.getInstance(attachment);
            break;
        }
        return fragment;
    }

    public void setNote(SPNote newNote) {
        this.note = newNote;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // 0 until setNote supplies a note with an attachment list, so the pager shows nothing
        // before the first load.
        return ((note != null && note.attachments != null) ? note.attachments.size() : 0);
    }

    @Override
    public int getItemPosition(Object object) {
        EMP.d(LOG_TAG, "getItemPosition");
        // Reporting every page as gone makes notifyDataSetChanged drop and recreate all fragments.
        return POSITION_NONE;
    }

    public int getItemPos(int position) {
        // Reverses order: with 4 attachments, position 0 maps to index 3 and position 3 to index
        // 0.
        return getCount() - position - 1;
    }

    public FileChecker.FILE_TYPE getAttachmentType(int position) {
        Ant.d(LOG_TAG, "position = " + position);
        return note.attachments.get(getItemPos(position)).getAttachmentType();
    }
}
