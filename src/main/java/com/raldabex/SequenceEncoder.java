/*
 * Encodes a series of images into an H.264 MP4 file with jcodec. The constructor opens the file
 * and a video track; encodeImage scales and converts each image and appends it as one frame;
 * finish writes the sample entry and the MP4 header and closes the file. encodeImage is called for
 * each image, then finish once. The SPS and PPS taken from the last encoded frame go into the
 * sample entry.
 */
package com.raldabex;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.MP4Packet;
import org.jcodec.containers.mp4.TrackType;
import org.jcodec.containers.mp4.muxer.FramesMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.AWTUtil;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

/**
 * H.264 MP4 video from a sequence of images (jcodec): one frame per image at frameRate frames per second,
 * every image drawn at width x height.
 */
class SequenceEncoder {

	private final SeekableByteChannel ch;
	private final MP4Muxer muxer;
	private final FramesMP4MuxerTrack track;
	private final H264Encoder encoder = new H264Encoder();
	private final Transform transform;
	private final ByteBuffer out;
	private final ArrayList<ByteBuffer> spsList = new ArrayList<ByteBuffer>();
	private final ArrayList<ByteBuffer> ppsList = new ArrayList<ByteBuffer>();
	private final int frameRate;
	private final int width;
	private final int height;
	/**
	 * Reused picture in the encoder's colour space, created on the first frame.
	 */
	private Picture toEncode = null;
	private int frameNo = 0;

	SequenceEncoder(File videofile, int frameRate, int width, int height) throws IOException {
		// A rate of zero or below becomes 1; it is also the track timescale, so one unit lasts
		// 1/frameRate s.
		this.frameRate = frameRate > 0 ? frameRate : 1;
		this.width = width;
		this.height = height;
		ch = NIOUtils.writableFileChannel(videofile);
		muxer = new MP4Muxer(ch, Brand.MP4);
		track = muxer.addTrack(TrackType.VIDEO, this.frameRate);
		// Six bytes per pixel with a 64 KiB floor, e.g. 640x480 gives 1,843,200 bytes.
		out = ByteBuffer.allocate(Math.max(width * height * 6, 65536));
		transform = ColorUtil.getTransform(ColorSpace.RGB, encoder.getSupportedColorSpaces()[0]);
	}

	void encodeImage(BufferedImage image) throws IOException {
		// Other sizes or pixel types are redrawn bilinearly into a BGR image of the target size,
		// stretched without keeping the aspect ratio.
		if (image.getWidth() != width || image.getHeight() != height || image.getType() != BufferedImage.TYPE_3BYTE_BGR) {
			BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = bi.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
			image = bi;
		}
		Picture rgb = AWTUtil.fromBufferedImage(image);
		if (toEncode == null) toEncode = Picture.create(width, height, encoder.getSupportedColorSpaces()[0]);
		transform.transform(rgb, toEncode);
		out.clear();
		ByteBuffer frame = encoder.encodeFrame(toEncode, out);
		spsList.clear();
		ppsList.clear();
		// The lists are cleared first so they only hold the parameter sets taken from this frame.
		H264Utils.wipePS(frame, spsList, ppsList);
		H264Utils.encodeMOVPacket(frame);
		// Each frame is a key frame with pts frameNo and duration 1, e.g. at 10 fps frame 25
		// starts at 2.5 s.
		track.addFrame(new MP4Packet(frame, frameNo, frameRate, 1, frameNo, true, null, frameNo, 0));
		frameNo++;
	}

	void finish() throws IOException {
		try {
			track.addSampleEntry(H264Utils.createMOVSampleEntry(spsList, ppsList, 4));
			muxer.writeHeader();
		} finally {
			// The channel is closed even when writing the header fails.
			NIOUtils.closeQuietly(ch);
		}
	}
}
