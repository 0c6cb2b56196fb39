/*
 * Zooms by pinching. Every touch goes to a ScaleGestureDetector, and its callback multiplies the
 * kept scale, clamps it and scales the whole view about the gesture's focus point.
 */
package ir.nornelor.goblin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView whose picture zooms with a pinch (1x to 4x) around the fingers. */
public class TouchImageView extends ImageView {
	private float scale = 1f;
	private final ScaleGestureDetector detector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Clamped at each step: at 3.5, a factor of 1.5 gives 5.25, which is held to 4.
				// Because the view itself is scaled, its drawn bounds grow with it.
				scale = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				setPivotX(d.getFocusX());
				setPivotY(d.getFocusY());
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		return true;
	}
}
