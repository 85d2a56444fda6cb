/*
 * Spins a view once around its vertical axis with a 3D Camera, turning about the view's centre
 * rather than its left edge.
 */
package app.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * One full turn of the view around its vertical axis in one second.
 */
public class RotateAnimation extends Animation {

	private final Camera camera = new Camera();
	private float centerX;
	private float centerY;

	public RotateAnimation() {
		setDuration(1000);
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// initialize receives the view's own size, which fixes the pivot used on every frame.
		centerX = width / 2f;
		centerY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		Matrix matrix = t.getMatrix();
		// rotateY adds to the camera's current state, so save and restore leave it unrotated for
		// the next frame.
		camera.save();
		// interpolatedTime runs from 0 to 1, so halfway through the view stands at 180 degrees.
		camera.rotateY(360 * interpolatedTime);
		camera.getMatrix(matrix);
		camera.restore();
		// Moves the pivot to the centre: the view is shifted so its centre sits at the origin,
		// rotated, then shifted back.
		matrix.preTranslate(-centerX, -centerY);
		matrix.postTranslate(centerX, centerY);
	}
}
