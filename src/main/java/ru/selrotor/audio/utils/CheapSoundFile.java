package ru.selrotor.audio.utils;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Reads the loudness of every frame of an AAC recording in an MP4 container (m4a, mp4, 3gp): the
 * global gain (0..255) of the first channel element of each frame.
 */
public class CheapSoundFile {

	public interface ProgressListener {
		/** Returns false to stop reading. */
		boolean reportProgress(double fractionComplete);
	}

	private int[] frameGains;

	/**
	 * Returns null when the file is not an MP4 container with an AAC track, or when the listener
	 * stopped the reading.
	 */
	public static CheapSoundFile create(String path, ProgressListener listener) throws FileNotFoundException, IOException {
		File file = new File(path);
		if (!file.exists()) {
			throw new FileNotFoundException(path);
		}
		// A file that is not an MP4 container gives null rather than an exception.
		if (!isMp4(file)) {
			return null;
		}
		FileDataSourceImpl source = new FileDataSourceImpl(file);
		try {
			Movie movie = MovieCreator.build(source);
			for (Track track : movie.getTracks()) {
				if ("soun".equals(track.getHandler())
						&& track.getSampleDescriptionBox().getSampleEntry().getType().equals("mp4a")) {
					CheapSoundFile soundFile = new CheapSoundFile();
					// A stopped read gives null even though some gains were already read.
					return soundFile.readGains(track.getSamples(), listener) ? soundFile : null;
				}
			}
			return null;
		} finally {
			source.close();
		}
	}

	private static boolean isMp4(File file) throws IOException {
		byte[] head = new byte[8];
		FileInputStream in = new FileInputStream(file);
		try {
			// Bytes 4..7 of an MP4 file name its first box, "ftyp". A file shorter than 8 bytes is
			// not taken as MP4.
			return in.read(head) == 8 && new String(head, 4, 4, "US-ASCII").equals("ftyp");
		} finally {
			in.close();
		}
	}

	private boolean readGains(List<Sample> samples, ProgressListener listener) {
		int count = samples.size();
		frameGains = new int[count];
		for (int i = 0; i < count; i++) {
			frameGains[i] = globalGain(samples.get(i).asByteBuffer());
			// Progress is reported at frames 0, 100, 200 and so on. The first report is 0.0, and
			// 1.0 is never reported because i stays below count.
			if (listener != null && i % 100 == 0 && !listener.reportProgress((double) i / count)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Global gain of the first single or pair channel element of a raw AAC frame; 0 for frames
	 * that start with another element.
	 */
	static int globalGain(ByteBuffer frame) {
		Bits bits = new Bits(frame);
		// id_syn_ele: 0 is single channel, 1 channel pair, 3 LFE.
		int id = bits.read(3);
		bits.read(4); // element instance tag
		if (id == 0 || id == 3) { // single channel or LFE
			return bits.read(8);
		}
		if (id == 1) { // channel pair
			if (bits.read(1) == 1) { // common window: ics_info and the mid/side mask come first
				// ics_reserved_bit.
				bits.read(1);
				int windowSequence = bits.read(2);
				// window_shape.
				bits.read(1);
				int maxSfb;
				int groups = 1;
				// Each 0 bit among the 7 grouping bits starts a new group, e.g. grouping 0 gives 8
				// groups and 127 gives 1.
				if (windowSequence == 2) { // eight short windows
					maxSfb = bits.read(4);
					int grouping = bits.read(7);
					for (int b = 0; b < 7; b++) {
						if ((grouping & (1 << b)) == 0) {
							groups++;
						}
					}
				} else {
					maxSfb = bits.read(6);
					if (bits.read(1) == 1) { // predictor data is not used by AAC LC
						return 0;
					}
				}
				// ms_mask_present 1 carries one bit per group and band, e.g. 3 groups × 10 bands
				// skip 30 bits. The int returned overflows past 32 bits but is not used.
				if (bits.read(2) == 1) {
					bits.read(groups * maxSfb);
				}
			}
			// Without a common window the global gain follows the tag directly.
			return bits.read(8);
		}
		return 0;
	}

	private static class Bits {
		private final ByteBuffer buffer;
		private long position;

		Bits(ByteBuffer buffer) {
			this.buffer = buffer;
			// Starts at the buffer's current position. Absolute get leaves that position
			// unchanged.
			this.position = buffer.position() * 8L;
		}

		int read(int count) {
			int value = 0;
			for (int i = 0; i < count; i++) {
				int index = (int) (position >> 3);
				// Bits are read most significant first. Reading past the limit yields 0 bits
				// instead of throwing.
				int bit = index < buffer.limit() ? (buffer.get(index) >> (7 - (int) (position & 7))) & 1 : 0;
				value = (value << 1) | bit;
				position++;
			}
			return value;
		}
	}

	/**
	 * frameGains is null until readGains has run, which create does before returning the object.
	 */
	public int getNumFrames() {
		return frameGains.length;
	}

	/**
	 * The array itself is returned, so changes to it show in this object.
	 */
	public int[] getFrameGains() {
		return frameGains;
	}
}
