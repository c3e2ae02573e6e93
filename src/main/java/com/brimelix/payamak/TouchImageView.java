/*
 * Scales the picture to fit the view, centred, and lets a pinch zoom it about the gesture's focus
 * between the fitted size and four times that size. A new drawable or a new view size resets it to
 * the fit.
 */
package com.brimelix.payamak;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/** An ImageView that fits its picture and lets the user zoom it (1x to 4x) by pinching. */
public class TouchImageView extends ImageView {
	Matrix matrix = new Matrix();
	/**
	 * Current zoom relative to the fitted size. fit resets it to 1, and onScale keeps it between 1
	 * and 4.
	 */
	float scale = 1f;
	ScaleGestureDetector detector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// Example: at scale 3.5 with a factor of 1.5 the product is 5.25, which is clamped
				// to 4. The matrix is then scaled by 4 / 3.5 ≈ 1.14 about the focus point.
				float next = Math.max(1f, Math.min(4f, scale * d.getScaleFactor()));
				matrix.postScale(next / scale, next / scale, d.getFocusX(), d.getFocusY());
				scale = next;
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Always consumes the event so the detector receives the whole gesture.
		return true;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	void fit() {
		Drawable d = getDrawable();
		// the super constructor may set a drawable before this class's fields exist
		if (matrix == null || d == null || getWidth() == 0)
			return;
		matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		scale = 1f;
		setImageMatrix(matrix);
	}
}
