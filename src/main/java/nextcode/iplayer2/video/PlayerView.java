/*
 * Shows video in a TextureView scaled to keep its aspect ratio, and lets the user pinch-zoom
 * between 1x and 4x and drag the zoomed picture, while passing swipes, vertical drags, taps and
 * finger-lifts to optional listeners. Each touch event goes first to a GestureDetector and a
 * ScaleGestureDetector, then onTouchEvent tracks the active pointer to pan. scaleFactor,
 * focusX/focusY and translateX/translateY are shared by the pinch listener and the pan code, and
 * applyTransform rebuilds the matrix from them on every change. Both video dimensions must be set
 * before a transform is built, since the fit divides by the width.
 */
package nextcode.iplayer2.video;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.ViewConfiguration;

public class PlayerView extends TextureView {

	private GestureDetector gestureDetector;
	private PlayerGestureListener gestureListener;
	private PlayerTouchListener touchListener;
	protected int activePointerId = MotionEvent.INVALID_POINTER_ID;
	private int videoWidth, videoHeight;
	private int minFlingVelocity;
	/**
	 * focusX/focusY hold the latest pinch centre; translateX/translateY are the pan offset in
	 * unzoomed units, later multiplied by scaleFactor; lastTouchX/lastTouchY give each move's
	 * delta.
	 */
	private float focusX, focusY, scaleFactor = 1.f, translateX, translateY, lastTouchX, lastTouchY;

	private ScaleGestureDetector scaleDetector;

	protected boolean panEnabled = true;
	protected boolean zoomEnabled = true;


	public PlayerView(Context context) {
		super(context);
		initGestures(context);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGestures(context);
	}

	public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initGestures(context);
	}

	private void initGestures(Context context) {
		minFlingVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}

	/**
	 * TextureView stretches content over the whole view, so scaling by the fitted size over the
	 * view size restores the aspect ratio. View 1000x1000 with 1920x1080 video: factor 0.5625,
	 * 1000 > 562, so 1000x562, yOffset 219, scaleY 0.562.
	 */
	private void fitVideoToMatrix(Matrix matrix) {
		int width = getWidth();
		int height = getHeight();

		double factor = (double) videoHeight / (double) videoWidth;
		int newWidth, newHeight;

		// if there are unused bars top/bottom
		if (height > (int) (width * factor)) {
			newWidth = width;
			newHeight = (int) (width * factor);
		} else {
			newHeight = height;
			newWidth = (int) (height / factor);
		}

		int xOffset = (width - newWidth) / 2;
		int yOffset = (height - newHeight) / 2;
		float scaleX = (float) newWidth / (float) width;
		float scaleY = (float) newHeight / (float) height;
		matrix.setScale(scaleX, scaleY);
		matrix.postTranslate(xOffset, yOffset);
	}

	/**
	 * setScale in fitVideoToMatrix replaces what getTransform returned, so each call starts from
	 * the plain fit and earlier zoom never compounds.
	 */
	private void applyTransform() {
		Matrix matrix = new Matrix();
		getTransform(matrix);

		fitVideoToMatrix(matrix);

		if (panEnabled && zoomEnabled) {
			if (scaleDetector.isInProgress()) {
				// zoom around the pinch focus and remember the resulting offset
				matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

				// Stores the offset produced by zooming about the focus so later pans continue
				// from it: the pan branch scales it too, so it is f·(1 - s)/s. Width 1000, scale
				// 2, focusX 500 gives -250.
				translateX = focusX * (1 - scaleFactor) / scaleFactor;
				translateY = focusY * (1 - scaleFactor) / scaleFactor;
			} else {
				// Translating before scaling about the origin multiplies the stored offset by
				// scaleFactor.
				matrix.postTranslate(translateX, translateY);
				matrix.postScale(scaleFactor, scaleFactor);
			}
		}

		// invalidate follows setTransform so the new matrix is drawn.
		setTransform(matrix);
		invalidate();
	}

	/**
	 * Returning scaleFactor to 1 also stops panning in onTouchEvent and allows fling and scroll
	 * handling again; translateX/translateY are left as they are.
	 */
	void resetZoom() {
		scaleFactor = 1.0f;
		Matrix matrix = new Matrix();
		getTransform(matrix);
		fitVideoToMatrix(matrix);
		setTransform(matrix);
		invalidate();
	}

	float getScaleFactor() {
		return scaleFactor;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Swipes are reported only at 1x and outside a pinch, so they never compete with
			// panning.
			if (scaleFactor != 1.f || scaleDetector.isInProgress()) {
				return false;
			}

			float diffY = e2.getY() - e1.getY();
			float diffX = e2.getX() - e1.getX();
			if (Math.abs(diffX) > Math.abs(diffY)) {
				// Needs over 50 px of mainly horizontal travel and the system's minimum fling
				// speed; returning true marks the fling as consumed.
				if (Math.abs(diffX) > 50 && Math.abs(velocityX) > minFlingVelocity) {
					if (gestureListener != null) {
						if (diffX > 0) {
							gestureListener.onSwipeRight();
						} else {
							gestureListener.onSwipeLeft();
						}
					}

					return true;
				}
			}

			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (scaleFactor != 1.f || scaleDetector.isInProgress()) {
				return false;
			}

			float diffY = e2.getY() - e1.getY();
			// The 50 px is measured from the down event, so onScrollStart fires on every scroll
			// event past that point, not once. Android's distanceY is previous minus current
			// position.
			if (Math.abs(diffY) > 50) {
				if (gestureListener != null) {
					gestureListener.onScrollStart(e2.getX(), e2.getY());

					if (diffY > 0) {
						gestureListener.onScrollDown(distanceY, e2.getX());
					} else {
						gestureListener.onScrollUp(distanceY, e2.getX());
					}
				}
			}

			// Returns true even below the threshold.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (touchListener != null) {
				touchListener.onSingleTap(e);
				return true;
			}

			return false;
		}
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// The pinch step multiplies in, then clamps: 3.5 × 1.2 = 4.2 becomes 4, and a pinch
			// below 1 stays at 1.
			scaleFactor *= detector.getScaleFactor();
			scaleFactor = Math.max(1, Math.min(scaleFactor, 4.0f));

			focusX = detector.getFocusX();
			focusY = detector.getFocusY();

			applyTransform();
			return true;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event before the manual pointer tracking below.
		gestureDetector.onTouchEvent(ev);
		scaleDetector.onTouchEvent(ev);

		final int action = ev.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: {
				final float x = ev.getX();
				final float y = ev.getY();
				lastTouchX = x;
				lastTouchY = y;
				activePointerId = ev.getPointerId(0);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// At 1x there is nothing to pan.
				if (scaleFactor == 1.0d) {
					break;
				}

				final int pointerIndex = ev.findPointerIndex(activePointerId);
				if (activePointerId == MotionEvent.INVALID_POINTER_ID || pointerIndex >= ev.getPointerCount()) {
					break;
				}

				final float x = ev.getX(pointerIndex);
				final float y = ev.getY(pointerIndex);
				final float deltaX = x - lastTouchX;
				final float deltaY = y - lastTouchY;

				if (!scaleDetector.isInProgress()) {
					if (translateX > 5) {
						translateX = 3;
					}
				}

				if (translateY > 5) {
					translateY = 3;
				}

				// The left/top limit is -(w - w/s), minus 5 px slack; width 1000 at scale 2 gives
				// -500, so below -505 the offset is set to -502.
				if (translateX < ((getWidth() - getWidth() / scaleFactor) * -1) - 5) {
					translateX = ((((getWidth() - (getWidth() / scaleFactor)) * -1)) - 2);
				}

				if (translateY < ((getHeight() - getHeight() / scaleFactor) * -1) - 5) {
					translateY = ((((getHeight() - (getHeight() / scaleFactor)) * -1)) - 2);
				}

				// If both axes would cross the 5 px edge, the offset is held at 3, 3; if only the
				// top edge would be crossed, only X moves.
				if (translateX + deltaX > 5 && translateY + deltaY > 5) {
					translateX = 3;
					translateY = 3;
				} else if (translateY + deltaY > 5 && translateX + deltaX < 5 && translateX + deltaX > ((getWidth() - (getWidth() / scaleFactor)) * -1) - 5) {
					translateY = 3;
					translateX += deltaX;
				} else {
					translateX += deltaX;
					translateY += deltaY;
				}

				applyTransform();

				// Updated after the transform so the next move's delta is relative to this
				// position.
				lastTouchX = x;
				lastTouchY = y;
				break;
			}
			case MotionEvent.ACTION_UP: {
				activePointerId = MotionEvent.INVALID_POINTER_ID;

				if (touchListener != null) {
					touchListener.onTouchUp(ev);
				}

				break;
			}
			case MotionEvent.ACTION_CANCEL: {
				activePointerId = MotionEvent.INVALID_POINTER_ID;
				break;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				// When the tracked finger lifts, tracking moves to the other of the first two
				// pointers and lastTouch is reset to it, so the next delta does not jump.
				final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				final int pointerId = ev.getPointerId(pointerIndex);
				if (pointerId == activePointerId) {
					final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
					lastTouchX = ev.getX(newPointerIndex);
					lastTouchY = ev.getY(newPointerIndex);
					activePointerId = ev.getPointerId(newPointerIndex);
				}

				break;
			}
		}

		// Always consumes the event so later events in the gesture keep arriving.
		return true;
	}

	public void setPlayerGestureListener(PlayerGestureListener gestureListener) {
		this.gestureListener = gestureListener;
	}

	public void setPlayerTouchListener(PlayerTouchListener touchListener) {
		this.touchListener = touchListener;
	}

	/**
	 * Read by fitVideoToMatrix as the divisor of the aspect ratio.
	 */
	void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public interface PlayerGestureListener {
		void onSwipeRight();

		void onSwipeLeft();

		void onScrollUp(float speed, float positionX);

		void onScrollDown(float speed, float positionX);

		void onScrollStart(float x, float y);
	}

	public interface PlayerTouchListener {
		void onTouchUp(MotionEvent e);

		void onSingleTap(MotionEvent e);
	}
}
