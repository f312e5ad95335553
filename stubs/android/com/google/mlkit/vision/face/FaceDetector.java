/*
 * Stand-in for ML Kit's FaceDetector (com.google.mlkit:face-detection is not served here). It
 * can't detect faces: for every image it reports facesFound faces, each the size of the whole
 * image, so that a photo passes the app's one-face check (its own brightness check still runs).
 * Only tests change facesFound, to see how the app takes no face or several.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public class FaceDetector {
	/** Set only by tests: how many faces every image is reported to show. */
	public static int facesFound = 1;

	final FaceDetectorOptions options;

	FaceDetector(FaceDetectorOptions options) {
		this.options = options;
	}

	public Task<List<Face>> process(InputImage image) {
		List<Face> faces = new ArrayList<Face>();
		for (int i = 0; i < facesFound; i++) faces.add(new Face(new Rect(0, 0, image.getWidth(), image.getHeight())));
		return Tasks.forResult(faces);
	}

	public void close() {
	}
}
