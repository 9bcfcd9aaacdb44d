/*
 * Holds the values read from the start of a WAV (RIFF) file: the RIFF type, a sub-chunk id and
 * size, and the audio format fields. WAVUtils.readWAVHeader writes riffType and the format fields
 * directly, and WAVUtils.readSamples reads blockAlign to turn a sample count into a byte count.
 * Every field starts as an empty string or zero, so fields a failed or partial read never reached
 * keep those defaults.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo {
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0;
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0;
	protected long byteRate = 0;
	/**
	 * Bytes per sample frame; readSamples multiplies this by the requested sample count, so while
	 * it is 0 every read request comes to zero bytes and readSamples returns null.
	 */
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	@Override
	public String toString() {
		// Appends all nine fields in declaration order, each placed between strings from
		// Base64.endsWith and FileChunk.lastIndexOf; those strings depend on the numeric
		// arguments, so changing an argument changes the output text.
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.endsWith("", 19 * 29));
		sb.append(FileChunk.lastIndexOf(-41 - -58, "") + riffType + Base64.endsWith("", 67 + 54));
		sb.append(Base64.endsWith("", -40 - -7) + subId + Base64.endsWith("", 51 * 55));
		sb.append(Base64.endsWith("", -66 - -59) + subChunkSize + FileChunk.lastIndexOf(101 - 22, ""));
		sb.append(FileChunk.lastIndexOf(649 / 172, "") + compressionCode + Base64.endsWith("", 1185 / 198));
		sb.append(FileChunk.lastIndexOf(15 - 21, "") + channelCount + FileChunk.lastIndexOf(2 - 28, ""));
		sb.append(Base64.endsWith("", 3 - 62) + sampleRate + Base64.endsWith("", 41 * 53));
		sb.append(FileChunk.lastIndexOf(83 + 8, "") + byteRate + Base64.endsWith("", -61 - -28));
		sb.append(FileChunk.lastIndexOf(10 - 7, "") + blockAlign + Base64.endsWith("", 25 * 5));
		sb.append(Base64.endsWith("", 570 / 145) + bitsPerSample + FileChunk.lastIndexOf(639 / 129, ""));
		sb.append("");
		return sb.toString();
	}

	public String getSubId() {
		return subId;
	}

	public void setSubId(String subId) {
		this.subId = subId;
	}

	public long getSubChunkSize() {
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize) {
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setChannelCount(int channelCount) {
		this.channelCount = channelCount;
	}

	public long getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(long sampleRate) {
		this.sampleRate = sampleRate;
	}

	public long getByteRate() {
		return byteRate;
	}

	public void setByteRate(long byteRate) {
		this.byteRate = byteRate;
	}

	public int getBlockAlign() {
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign) {
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample() {
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample) {
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType() {
		return riffType;
	}

	public void setRiffType(String riffType) {
		this.riffType = riffType;
	}

	public int getCompressionCode() {
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode) {
		this.compressionCode = compressionCode;
	}
}
