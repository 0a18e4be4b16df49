package dk.zalnonia.rdp;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

/**
 * The session's root layout. It holds the screen container and the hidden input field, and lays
 * the key banner's buttons in one row across the top, over the screen. A sideways swipe over the
 * row scrolls it; the repeating task carries the scroll out in steps sized by the banner speed.
 */
public class layoutwrap extends FrameLayout {

	private static final int TASK_INTERVAL = 30;

	private MySessionActivity mother;
	private int scroll_x = 0;
	private int pending_scroll = 0;
	private float last_x;
	private boolean swipe_in_row = false;
	private final Handler mHandler = new Handler();

	public layoutwrap(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void set_mother(MySessionActivity m) {
		mother = m;
	}

	/** Buttons added without layout parameters keep their own size. */
	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/** The height of the banner's row. */
	public int gethoejde() {
		int h = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Button) {
				if (v.getMeasuredHeight() == 0) {
					v.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				}
				h = Math.max(h, v.getMeasuredHeight());
			}
		}
		return h;
	}

	private int row_width() {
		int w = 0;
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof Button) {
				w += getChildAt(i).getMeasuredWidth();
			}
		}
		return w;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int x = -scroll_x;
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v instanceof Button) {
				v.layout(x, 0, x + v.getMeasuredWidth(), v.getMeasuredHeight());
				x += v.getMeasuredWidth();
			}
		}
	}

	/** Watches swipes over the row; the buttons still get their touches. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			swipe_in_row = ev.getY() < gethoejde();
			last_x = ev.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			if (swipe_in_row) {
				pending_scroll += (int) (last_x - ev.getX());
				last_x = ev.getX();
			}
			break;
		}
		return false;
	}

	private int step() {
		if ("Slow".equals(myconfig.param_banner_speed)) return 10;
		if ("Fast".equals(myconfig.param_banner_speed)) return 60;
		return 25;
	}

	private final Runnable scroll_task = new Runnable() {
		@Override
		public void run() {
			if (pending_scroll != 0) {
				int move = Math.max(-step(), Math.min(step(), pending_scroll));
				pending_scroll -= move;
				int max = Math.max(0, row_width() - getWidth());
				scroll_x = Math.max(0, Math.min(max, scroll_x + move));
				requestLayout();
			}
			mHandler.postDelayed(this, TASK_INTERVAL);
		}
	};

	public void startRepeatingTask() {
		pending_scroll = 0;
		mHandler.removeCallbacks(scroll_task);
		scroll_task.run();
	}

	public void stopRepeatingTask() {
		mHandler.removeCallbacks(scroll_task);
	}
}
