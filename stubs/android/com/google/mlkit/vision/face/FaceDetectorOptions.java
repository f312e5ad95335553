/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served here):
 * the detector's settings, which the face detector stand-in keeps and doesn't need.
 */
package com.google.mlkit.vision.face;

public class FaceDetectorOptions {
	public static final int PERFORMANCE_MODE_FAST = 1;
	public static final int PERFORMANCE_MODE_ACCURATE = 2;

	final int performanceMode;

	private FaceDetectorOptions(int performanceMode) {
		this.performanceMode = performanceMode;
	}

	public static class Builder {
		private int performanceMode = PERFORMANCE_MODE_FAST;

		public Builder setPerformanceMode(int performanceMode) {
			this.performanceMode = performanceMode;
			return this;
		}

		public FaceDetectorOptions build() {
			return new FaceDetectorOptions(performanceMode);
		}
	}
}
