/*
 * Value holding the codec type, frame rate and latency of the decoder the native engine picked;
 * all three are fixed in the constructor.
 */
package com.obnetra.qikky;

/**
 * The decoder the native engine chose, sent to the call screen with QikEngine.DECODER_TYPE.
 */
public class DecoderType {

	private final int codecType;
	private final int fps;
	private final int latency;

	public DecoderType(int codecType, int fps, int latency) {
		this.codecType = codecType;
		this.fps = fps;
		this.latency = latency;
	}

	public int getCodecType() {
		return codecType;
	}

	public int getFps() {
		return fps;
	}

	public int getLatency() {
		return latency;
	}
}
