/*
 * Holds the recording parameters of one quality. The parser fills them in with the setters and
 * clears the unspecified flag, and the recorder reads them back. Two flags choose whether width
 * and height are swapped, one for upright rotations and one for sideways rotations.
 */
package com.obnetra.android.record;

/**
 * Video size, frame rate and bitrate of one recording quality. Unspecified until a video spec is
 * parsed; the defaults are what a quality without a spec records with.
 */
public class VideoInfo {
	private int width = 320;
	private int height = 240;
	private int framerate = 15;
	private int bitrate = 400 * 1024;	// bits per second
	/**
	 * Starts true, so a fresh instance reports itself as unspecified until setUnspecified(false)
	 * is called.
	 */
	private boolean unspecified = true;
	private boolean invertResolutionV = false;
	private boolean invertResolutionH = false;

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFramerate() {
		return framerate;
	}

	public void setFramerate(int framerate) {
		this.framerate = framerate;
	}

	public int getBitrate() {
		return bitrate;
	}

	public void setBitrate(int bitrate) {
		this.bitrate = bitrate;
	}

	public boolean isUnspecified() {
		return unspecified;
	}

	public void setUnspecified(boolean unspecified) {
		this.unspecified = unspecified;
	}

	/**
	 * @param vertical swap width and height when recording at 90 or 270 degrees
	 * @param horizontal swap width and height when recording at 0 or 180 degrees
	 */
	public void setInvertResolution(boolean vertical, boolean horizontal) {
		this.invertResolutionV = vertical;
		this.invertResolutionH = horizontal;
	}

	/**
	 * @param rotationDegrees the recording rotation in degrees
	 */
	public boolean isInvertResolution(int rotationDegrees) {
		// Rotation is normalised first, so negative values and full turns work. For example, -90
		// gives (-90 + 360) % 360 = 270 and 450 gives 90, and both pick the vertical flag.
		// Rotations 0 and 180, and any value that is not a right angle, pick the horizontal flag.
		int rotation = ((rotationDegrees % 360) + 360) % 360;
		return (rotation == 90 || rotation == 270) ? invertResolutionV : invertResolutionH;
	}
}
