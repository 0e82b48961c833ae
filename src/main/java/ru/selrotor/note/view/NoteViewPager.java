/*
 * Shows a note's attachments as swipeable image pages, followed by one blank trailing page. The
 * pager creates a single PreviewPagerAdapter when it is constructed. setAttachments swaps that
 * adapter's list, attaches it again and restores the current page. The adapter maps page positions
 * to list indices in reverse order, reuses page views from a stack before inflating new ones, and
 * sends image loading to the app's shared loader. Image clicks and touches go to the listeners
 * registered on the pager.
 */
package ru.selrotor.note.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Stack;

import params.EMP;

import ru.bossnote.R;
import ru.selrotor.application.SPHelper;
import ru.selrotor.entity.note.SPAttach;
import ru.selrotor.imageloader.SPImageLoader;

public class NoteViewPager extends ViewPager{

	private static final String LOG_TAG = NoteViewPager.class.getSimpleName();

	private PreviewPagerAdapter pagerAdapter;
	
	private SPImageLoader imageLoader;
	private AdapterView.OnItemClickListener listener;
	private OnTouchListener onTouchListener;
	
	public NoteViewPager(Context context) {
		super(context);
		
		init();
	}

	public NoteViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init(){
		// The image loader is fetched only outside the layout editor, so in edit mode it stays
		// null.
		if(!this.isInEditMode())
			imageLoader = SPHelper.getApp(getContext()).getImageLoader();
		
		// Keeps one page on each side of the current one alive.
		this.setOffscreenPageLimit(1);
		
		pagerAdapter = new PreviewPagerAdapter(getContext());
		setAdapter(pagerAdapter);
		setCurrentItem(0);
			
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		
	}

	public class PreviewPagerAdapter extends PagerAdapter{

		private LayoutInflater inflater;
		private ArrayList<SPAttach> attachments;
		private Recycler recycler = new Recycler();
		
		public PreviewPagerAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			// The extra page is the blank one after the last attachment; with no list it is the
			// only page.
			if(attachments == null) return 1;
			
			return attachments.size() + 1;
		}
		
		// Pages are laid out in reverse order
		public int getItemPos(int position){
			return getCount() - position - 1; 
		}
		
		public void setAttachments(ArrayList<SPAttach> attachments){
			this.attachments = attachments;
			notifyDataSetChanged();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			EMP.d(LOG_TAG, position + " " + (attachments == null ? "null" : attachments.size()));
			// Reuse a view pooled by destroyItem when there is one, otherwise inflate a new one.
			View v = recycler.getRecycledView();
			if(v == null)
				v = inflater.inflate(R.layout.sp_editor_attachment_panel_item, container, false);
				 
			ImageView im = (ImageView) v.findViewById(R.id.editor_attachment_panel_item_image);
			// A recycled view may still show its previous picture, so clear it first.
			im.setImageResource(android.R.color.transparent);
			
			if(attachments != null && position < attachments.size()){
				
				// With 3 attachments the count is 4, so page 0 gives 4-0-1-1 = 2 and page 2 gives
				// 0. Attachments appear last-first, and page 3 is the blank one.
				final int pos = getItemPos(position) - 1;
				
				EMP.v(LOG_TAG, position + " show Image");
				final SPAttach attachment = attachments.get(pos);
				
				int w = 1280;
				int h = 1280;
				
				imageLoader.displayImage(attachment.getRelativePath(2), 
				attachment.noteID, 
				attachment.id, 
				2, 
				attachment.prevVer, 
				im,
				w, 
				h);
				
				im.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener receives the attachment index as both position and id.
						listener.onItemClick(null, v, pos, pos);
					}
				});
				// This listener is read when the page is built, so a later setOnImageTouchListener
				// call affects only pages built afterwards.
				im.setOnTouchListener(onTouchListener);
			} else{
				EMP.v(LOG_TAG, position + " show empty view");
				im.setImageResource(R.drawable.rect_transparent);
				// Removes listeners a recycled view may carry from an attachment page.
				im.setOnClickListener(null);
				im.setOnTouchListener(null);
			}

			container.addView(v);
			
			return v;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int pos, Object obj) {
			View view = (View) obj;
			ImageView im = (ImageView) view.findViewById(R.id.editor_attachment_panel_item_image);
			// Drops the image before the view goes into the pool.
			im.setImageDrawable(null);
			((ViewPager) collection).removeView(view);
			recycler.addRecycledView((View) obj);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {}
		
	}
	
	public int getMaxPages(){
		return pagerAdapter.getCount();
	}
	
	public boolean isLastItemSelected(){
		// True on the blank trailing page, since it is always the last page.
		return getCurrentItem() == (pagerAdapter.getCount() - 1);
		
	}
	
	public void setAttachments(ArrayList<SPAttach> attachments){
		// Saved so the same position can be restored after the adapter is reset.
		int page = getCurrentItem();
		if(attachments != null){
			pagerAdapter.setAttachments(attachments);
		}else{
			pagerAdapter.setAttachments(null);
		}
		// Setting the adapter again makes the pager rebuild its pages with the new list.
		setAdapter(pagerAdapter);
		setCurrentItem(page);
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		listener = l;
	}
	
	public void setOnImageTouchListener(OnTouchListener l){
		onTouchListener = l;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    
	    // With wrap_content height, size the pager to the first child's height
	    boolean wrapHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST;
	    if (wrapHeight) {
	        int width = getMeasuredWidth();
	        int height = getMeasuredHeight();
	        // The first child is measured with the pager's exact width and at most its height. If
	        // there are no children, the pager's own measured height is kept.
	        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
	        if (getChildCount() > 0) {
	        	View firstChild = getChildAt(0);
	            firstChild.measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
	            height = firstChild.getMeasuredHeight();
	        }
	        // Measures the pager again with that height made exact.
	        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	    }
	}
	
	/**
	 * Holds views removed by destroyItem. The most recently removed view is reused first, and null
	 * is returned when the pool is empty.
	 */
	private class Recycler{
		
		private Stack<View> stack = new Stack<View>();
		
		public void addRecycledView(View v){
			EMP.d("NoteViewPager","addRecycledView");
			stack.push(v);
		}
		
		public View getRecycledView(){
			EMP.d("NoteViewPager","getRecycledView");
			return stack.size() == 0 ? null : stack.pop();
		}
		
	}

	
}
