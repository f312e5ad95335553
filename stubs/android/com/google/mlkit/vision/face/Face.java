/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served here): a face that
 * the face detector stand-in reports, with its bounding box and the head's turn.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public class Face {
	private final Rect boundingBox;

	Face(Rect boundingBox) {
		this.boundingBox = boundingBox;
	}

	public Rect getBoundingBox() {
		return boundingBox;
	}

	public float getHeadEulerAngleY() {
		return 0f;
	}

	public float getHeadEulerAngleZ() {
		return 0f;
	}
}
