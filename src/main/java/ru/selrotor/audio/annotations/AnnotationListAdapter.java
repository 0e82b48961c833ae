/*
 * Supplies a ListView with annotation rows, each showing the printable time and the text. It keeps
 * the list it is given by reference and redraws when a new list is set or an element is removed
 * through it. Row views are recycled, with a Holder in each view's tag, so the two text views are
 * looked up once per view.
 */
package ru.selrotor.audio.annotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.bossnote.R;

public class AnnotationListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private List<Annotation> annotations;
	
	public AnnotationListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}
	
	public void setAnnotations(List<Annotation> annotations) {
		// Keeps the caller's list instead of copying it, so later changes to that list appear
		// after notifyDataSetChanged.
		this.annotations = annotations;
		notifyDataSetChanged();
	}

	public List<Annotation> getAnnotations() {
		return annotations;
	}

	public Annotation getAnnotation(int pos) {
		return annotations.get(pos);
	}

	public void removeAnnotation(Annotation annotation) {
		boolean removed = annotations.remove(annotation);
		if (removed) notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// No list yet counts as zero rows.
		return annotations != null ? annotations.size() : 0;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int pos, View cell, ViewGroup parent) {
		// Only fresh views get a Holder; recycled views already carry theirs in the tag.
		if (cell == null) {
            cell = inflater.inflate(R.layout.sp_audiorecorder_annotation_item, parent, false);
            new Holder(cell);
        }
		Holder.get(cell).fill(annotations.get(pos));
		return cell;
	}

    private static class Holder {

        private TextView time;
        private TextView info;

        public Holder(View cell) {
            time = (TextView) cell.findViewById(R.id.audiorecorder_annotation_item_time);
            info = (TextView) cell.findViewById(R.id.audiorecorder_annotation_item_info);
            // Storing the holder on the view is what lets get find it for recycled rows.
            cell.setTag(this);
        }

        public void fill(Annotation annotation) {
            time.setText(annotation.getPrintableTime());
            info.setText(annotation.info);
        }

        public static Holder get(View cell) {
            return (Holder) cell.getTag();
        }

    }

}
