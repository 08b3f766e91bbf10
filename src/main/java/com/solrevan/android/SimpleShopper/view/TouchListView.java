package com.solrevan.android.SimpleShopper.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solrevan.android.SimpleShopper.R;

/**
 * ListView whose rows can be dragged by their grabber and dropped on another row. A press on the
 * grabber starts the drag; releasing it over a row hands both positions to the DropListener.
 *
 */
public class TouchListView extends ListView {

	private DropListener mDropListener;
	// Id of the view in each row that starts a drag, from the grabber attribute
	private int mGrabberId;
	// Position of the row being dragged, or INVALID_POSITION when no drag is going on
	private int mDragPos = INVALID_POSITION;

	public TouchListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TouchListView);
		mGrabberId = a.getResourceId(R.styleable.TouchListView_grabber, -1);
		a.recycle();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View grabber = getChildAt(pos - getFirstVisiblePosition()).findViewById(mGrabberId);
				if (grabber != null && grabber.isShown()) {
					Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
					offsetDescendantRectToMyCoords(grabber, r);
					if (r.contains(x, y)) {
						mDragPos = pos;
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragPos == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION) {
				mDropListener.drop(mDragPos, to);
			}
			mDragPos = INVALID_POSITION;
		}
		return true;
	}

	public interface DropListener {
		void drop(int from, int to);
	}
}
