/*
 * Builds a movie from each input file, takes its first sound track and writes one new file whose
 * single track plays the two tracks end to end; copyFile streams one file into another over
 * channels. Both data sources are closed only after writeContainer has run, since the tracks read
 * their samples through them while the file is written.
 */
package ru.selrotor.audio.recorder;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Joins two m4a recordings into one file (the audio of the second plays after the first) with
 * mp4parser, and copies files.
 */
public class Mp4ParserWrapper {

	public static void append(File first, File second, File out) throws IOException {
		FileDataSourceImpl firstSource = new FileDataSourceImpl(first);
		FileDataSourceImpl secondSource = new FileDataSourceImpl(second);
		try {
			// Either file without a sound track throws here; the outer finally still closes both
			// sources.
			Track firstTrack = audioTrack(MovieCreator.build(firstSource), first);
			Track secondTrack = audioTrack(MovieCreator.build(secondSource), second);
			Movie movie = new Movie();
			movie.addTrack(new AppendTrack(firstTrack, secondTrack));
			Container container = new DefaultMp4Builder().build(movie);
			// The output file is opened only after the container is built, so a failure while
			// building leaves out untouched.
			FileOutputStream fos = new FileOutputStream(out);
			try {
				container.writeContainer(fos.getChannel());
			} finally {
				fos.close();
			}
		} finally {
			firstSource.close();
			secondSource.close();
		}
	}

	/**
	 * Returns the first track whose handler is "soun"; a movie with no such track gives an
	 * IOException naming the file.
	 */
	private static Track audioTrack(Movie movie, File file) throws IOException {
		for (Track track : movie.getTracks()) {
			if ("soun".equals(track.getHandler())) {
				return track;
			}
		}
		throw new IOException("no audio track in " + file);
	}

	public static void copyFile(File src, File dst) throws IOException {
		FileChannel in = new FileInputStream(src).getChannel();
		FileChannel out = new FileOutputStream(dst).getChannel();
		try {
			in.transferTo(0, in.size(), out);
		} finally {
			in.close();
			out.close();
		}
	}
}
