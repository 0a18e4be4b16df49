/*
 * Draws the remote PC's bitmap, scaled and panned, and turns finger gestures into mouse events
 * that it sends through the owning session activity. Every touch goes first to a pinch detector
 * and then to a gesture detector. Taps, double taps and long presses become clicks at the point
 * computed by pc_x and pc_y. A scroll either moves the pointer in hover mode or pans the view, and
 * a pinch changes zoom_factor while keeping the focus point still. The public fields are shared
 * with the session activity, which flips the modes and the lock. rewrite_screen posts a redraw
 * and, once per view, may choose a starting zoom that fits the bitmap's width.
 */
package dk.zalnonia.rdp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows the PC's screen, xvt.realbmp, and turns touches into mouse events at the PC point under
 * the finger. zoom_factor is in eighths: 8 draws one PC pixel per screen pixel. x_offset and
 * y_offset pan in screen pixels, and the screen is drawn extra_y pixels down, below an open key
 * banner.
 */
public class DotView extends View {

	/** How far above the finger the pointer goes when param_mouse_offset is set. */
	private static final int MOUSE_OFFSET = 40;

	/**
	 * For example, 16 draws each PC pixel as a 2x2 block and 4 halves the picture. The code keeps
	 * it at least 1, so the divisions by it in pc_x, pc_y and onScale never divide by zero.
	 */
	public int zoom_factor = 8;
	/**
	 * Added to touch coordinates before scaling and subtracted when drawing. Nothing in this class
	 * bounds them, so panning can go past the bitmap's edges.
	 */
	public float x_offset = 0;
	public float y_offset = 0;
	public int extra_y = 0;
	/**
	 * Set after each pinch step so the next onDraw first paints black; onDraw clears it after that
	 * one fill.
	 */
	public boolean clear_window = false;
	/**
	 * When set, a scroll moves the PC pointer instead of panning, and a single tap turns it off if
	 * param_hover_auto_off is on.
	 */
	public boolean hover_mode = false;
	/**
	 * Makes the next single tap a right click, then clears itself.
	 */
	public boolean next_right_click = false;
	/**
	 * While set, onTouchEvent swallows every touch before either detector sees it.
	 */
	public boolean lock_mode = false;
	public boolean show_keyboard_flag = false;

	private final MySessionActivity mother;
	private final vncxvt xvt;
	private final GestureDetector gestures;
	private final ScaleGestureDetector pinch;
	/**
	 * Set by the first rewrite_screen that has both a bitmap and a width, so the start zoom is
	 * applied once and later pinches are not undone.
	 */
	private boolean zoom_started = false;
	/**
	 * Keeps the pinch's zoom unrounded. If each small step were applied to the int directly, 8 ×
	 * 1.05 = 8.4 would round back to 8 every time.
	 */
	private float pinch_zoom;

	public DotView(Context context, MySessionActivity mother, vncxvt xvt) {
		super(context);
		this.mother = mother;
		this.xvt = xvt;
		setFocusable(false);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// This callback fires only after the double-tap timeout passes without a second
				// tap, so a double tap never also sends a single click.
				if (hover_mode && myconfig.param_hover_auto_off) {
					hover_mode = false;
					DotView.this.mother.update_ctrl_shift_alt();
				}
				if (next_right_click) {
					next_right_click = false;
					right_click(e);
				} else {
					// A click is a press with B_DOWN, then a release at the same point; the button
					// flags are combined with OR.
					DotView.this.mother.a_mouse_event(pc_x(e), pc_y(e), DotView.this.mother.B_LEFT | DotView.this.mother.B_DOWN);
					DotView.this.mother.a_mouse_event(pc_x(e), pc_y(e), DotView.this.mother.B_LEFT);
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				DotView.this.mother.do_mouse_left_button2click(pc_x(e), pc_y(e));
				rewrite_screen();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				right_click(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// While a second finger is down or a pinch runs, scrolls are ignored, so only the
				// pinch moves the picture.
				if (e2.getPointerCount() > 1 || pinch.isInProgress()) {
					return true;
				}
				if (hover_mode) {
					DotView.this.mother.a_mouse_event(pc_x(e2), pc_y(e2), DotView.this.mother.B_MOVE);
				} else {
					// dx and dy are the distance since the previous scroll event and are positive
					// when the finger moves left or up, so adding them moves the picture with the
					// finger.
					x_offset += dx;
					y_offset += dy;
					rewrite_screen();
				}
				return true;
			}
		});
		pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector d) {
				// Each pinch starts from the current zoom, including a start zoom set by
				// rewrite_screen.
				pinch_zoom = zoom_factor;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector d) {
				int old = zoom_factor;
				pinch_zoom *= d.getScaleFactor();
				zoom_factor = Math.max(1, Math.round(pinch_zoom));
				// the PC point under the fingers stays where it is
				x_offset = ((d.getFocusX() + x_offset) * zoom_factor / old - d.getFocusX());
				// Focus 100, offset 0, zoom 8 to 16: the new offset is 100·16/8 − 100 = 100, and
				// pc_x then gives (100+100)·8/16 = 100, the same PC x as before. For y, extra_y is
				// removed first because the picture starts that far down.
				y_offset = ((d.getFocusY() - extra_y + y_offset) * zoom_factor / old - (d.getFocusY() - extra_y));
				clear_window = true;
				rewrite_screen();
				return true;
			}
		});
	}

	private void right_click(MotionEvent e) {
		mother.a_mouse_event(pc_x(e), pc_y(e), mother.B_RIGHT | mother.B_DOWN);
		mother.a_mouse_event(pc_x(e), pc_y(e), mother.B_RIGHT);
	}

	int pc_x(MotionEvent e) {
		// For example, x 50, offset 30 and zoom 16 give (50+30)·8/16 = 40; the cast truncates.
		return (int) ((e.getX() + x_offset) * 8 / zoom_factor);
	}

	int pc_y(MotionEvent e) {
		float y = e.getY() - extra_y;
		if (myconfig.param_mouse_offset) {
			y -= MOUSE_OFFSET;
		}
		// Clamped at 0, so a touch above the picture's top, or within the pointer offset of it,
		// maps to row 0.
		return Math.max(0, (int) ((y + y_offset) * 8 / zoom_factor));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (lock_mode) {
			return true;
		}
		// The pinch detector sees the event first, so isInProgress is already current when
		// onScroll checks it.
		pinch.onTouchEvent(event);
		gestures.onTouchEvent(event);
		return true;
	}

	/** Redraws; safe from any thread. The first screen of a session sets the start zoom. */
	public void rewrite_screen() {
		// Before layout getWidth is 0, so the fit waits until there is both a width and a first
		// bitmap.
		if (!zoom_started && xvt.realbmp != null && getWidth() > 0) {
			zoom_started = true;
			if (myconfig.param_zoomstart) {
				// A 1080-pixel-wide view and a 1920-pixel bitmap give 1080·8/1920 = 4, which is
				// half size.
				zoom_factor = Math.max(1, getWidth() * 8 / xvt.realbmp.getWidth());
			}
		}
		// postInvalidate lets the network threads call this method.
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (clear_window) {
			clear_window = false;
			canvas.drawColor(Color.BLACK);
		}
		if (xvt.realbmp == null) {
			return;
		}
		// Translating before scaling keeps the offsets in screen pixels while the bitmap is drawn
		// in PC pixels; restore undoes both.
		canvas.save();
		canvas.translate(-x_offset, extra_y - y_offset);
		canvas.scale(zoom_factor / 8f, zoom_factor / 8f);
		canvas.drawBitmap(xvt.realbmp, 0, 0, null);
		canvas.restore();
	}
}
