/*
 * Stand-in for ML Kit's FaceDetection (com.google.mlkit:face-detection is not served here): hands
 * out the face detector stand-in.
 */
package com.google.mlkit.vision.face;

public class FaceDetection {
	public static FaceDetector getClient(FaceDetectorOptions options) {
		return new FaceDetector(options);
	}
}
