package dk.zalnonia.rdp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. Pressing a row, moving up or down and
 * releasing over another row hands both positions to the DropListener. A press that does not
 * move is an ordinary tap for the list's OnItemClickListener.
 */
public class TouchInterceptor extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private int mDragPos = INVALID_POSITION;
	private float mStartY;
	private boolean mDragging = false;
	private final int mTouchSlop;

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDropListener == null) {
			return super.onTouchEvent(ev);
		}
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDragPos = pointToPosition((int) ev.getX(), y);
			mStartY = y;
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragPos != INVALID_POSITION && Math.abs(y - mStartY) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				mDragging = false;
				// The pending press of the list is cancelled, so the drag gives no click.
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				int to = pointToPosition((int) ev.getX(), y);
				if (to == INVALID_POSITION) {
					to = y < 0 ? 0 : getCount() - 1;
				}
				mDropListener.drop(mDragPos, to);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
