/*
 * Encodes a range of recorded camera frames into an MP4 on a pool thread and reports progress
 * through shared static state. The synchronized entry point sets killSwitch and waits until no job
 * is running. It reads the first frame to fix the video size, then hands the frames to a worker.
 * The worker stamps each frame and writes to a temporary file, which it renames when finished.
 * progressStatus is -1 after a failure, cancellation or timeout, 0 when idle or done, and 1 to 100
 * while encoding.
 */
package com.raldabex;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class VideoGenerator {
	
	private final static Executor exec = Executors.newCachedThreadPool();
	/**
	 * 600000 ms, a ten-minute cap measured from generationStartTime and checked before each frame.
	 */
	private static final int GENERATIONTIMEOUTMILLIS = 600_000;
	private static long generationStartTime = 0;
	private static int progressStatus=0;
	private static boolean killSwitch = false;
	private static String requestId = "";
	
	public static synchronized void createVideoFromRecFrames(int camid, int framestart, int frameend) {
		try {
		    // A running worker sees killSwitch and sets the status to -1, or finishes with 0;
		    // either way this loop then ends.
		    while (progressStatus > 0) {
		    	killSwitch = true;
		    	Thread.sleep(1000);
		    }
		    killSwitch = false;
		    // Only the first frame's size is used for the whole video; if the frame cannot be
		    // read, the outer catch sets the status to -1.
		    CameraFrame frame = SystemState.cameraRecGet(camid, framestart, 0, 0);
			ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
			ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frame.data));
			reader.setInput(iis, true);
			BufferedImage image = reader.read(0);
			int w = image.getWidth(null);
			int h = image.getHeight(null);
		    iis.close();
		    if (w < 1 || h < 1) {
		    	progressStatus = -1;
		    	generationStartTime = 0;
		    	return;
		    }
		    requestId = camid + "." + framestart + "." + frameend;
		    progressStatus = 1;
		    generationStartTime = System.currentTimeMillis();
		    final int fcamid = camid;
		    final int ffstart = framestart;
		    final int ffend = frameend;
		    final int width = w;
		    final int height = h;
			Runnable task = new Runnable() {
			    public void run() {
			    	try {
			    		// A refresh of 250 ms gives 4 frames per second; anything of 1000 ms or
			    		// more gives 1.
			    		int frameRate = Configuration.CamerasRefreshMillis >= 1000 ? 1 : (1000 / Configuration.CamerasRefreshMillis);
			    		// Encoding under a temporary name means rec.mp4, which getFile reads, is
			    		// replaced only by a finished video.
			    		File videofile = new File("motion", "~rec.mp4" );
						SequenceEncoder encoder = new SequenceEncoder(videofile, frameRate , width , height);
			    		for (int frameindex=ffstart; frameindex <= ffend; frameindex++) {
			    		    if (killSwitch || System.currentTimeMillis() > generationStartTime + GENERATIONTIMEOUTMILLIS) {
			    		    	progressStatus = -1;
			    		    	generationStartTime = 0;
			    		    	return;
			    		    }
			    			CameraFrame frame = SystemState.cameraRecGet(fcamid, frameindex, 0, 0);
			    			// Missing frames are skipped, so the video can be shorter than the
			    			// requested range.
			    			if (frame != null) {
								ImageReader reader = ImageIO.getImageReadersByFormatName("jpg").next();
								ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(frame.data));
								reader.setInput(iis, true);
								BufferedImage image = reader.read(0);
								Graphics2D g = image.createGraphics();
								// draw timestamp in the image
								g.drawString(frame.date + " - " + frameindex, 10, height - 20);
								encoder.encodeImage(image);
								g.dispose();
				        	    iis.close();
				        	    image.flush();
				        	    reader.dispose();
								// For frames 100 to 200, frame 150 gives 1 + (int)(99*0.5) = 50,
								// and the last frame gives 100.
								progressStatus = 1 + (int)(99 * (double)(frameindex-ffstart) / (ffend-ffstart));
			    			}
			    		}
					    encoder.finish();
			    		new File("motion", "~rec.mp4").renameTo(new File("motion", "rec.mp4"));
					    // Zero marks success and also releases any caller waiting in
					    // createVideoFromRecFrames.
					    progressStatus = 0;
			    	} catch (Exception e) {
				    	progressStatus = -1;
				    	generationStartTime = 0;
			    	}
			    }
			};
			exec.execute(task);
		} catch (Exception e) {
	    	progressStatus = -1;
	    	generationStartTime = 0;
		}
	}

	public static String getProgress() {
		// Example result: "50 3.100.200", meaning 50 percent done for camera 3, frames 100 to 200.
		return progressStatus + " " + requestId;
	}
	
	public static byte[] getFile() {
		return new RaldabexFile("motion", "rec.mp4").getBytes();
	}
	
}
