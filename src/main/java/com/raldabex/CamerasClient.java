package com.raldabex;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Background thread to communicate with MJPEG cameras
 */
class CamerasClient extends Thread {
	/**
	 * Refreshed once per loop pass; the gap to the previous value is stored as the polling
	 * performance indicator.
	 */
	public long heartbeat = 0;
	/**
	 * Checked at the top of each pass and inside readContent; once set, the thread drains and
	 * closes its stream and reports a camera error.
	 */
	public boolean quit = false;
	private int camIndex = -1;
	private String camName = null;
	private int recDropFrames = 0;
	/**
	 * Zero means the next frame may go to recording; non-zero means frames are being dropped.
	 */
	private int recDropCounter = 0;
	private boolean thumbnail;
	int camBufferSize = 0;
	/**
	 * Ring buffer of camBufferSize frames with their times; camBufferIndex always points at the
	 * oldest slot, the next one to be replaced.
	 */
	byte[][] camData = null;
	long[] camTime = null;
	int camBufferIndex = 0;
	CAMObject camo = null;

	public CamerasClient(int camIndex, boolean thumbnail) {
		this.camIndex = camIndex;
		this.recDropFrames = ((Integer)Configuration.CamerasRecordingDroppedFrames.elementAt(camIndex)).intValue();
		this.heartbeat = System.currentTimeMillis();
		this.thumbnail = thumbnail;
		this.camName = (String)Configuration.Cameras.elementAt(camIndex);
	}

	/*
	 * Extract the image size from the first frame
	 * Set current default framesize to either global or thumbnail camera specific
	 */
	private boolean setFramesSize(byte[] data, String contentType) {
		// Returns false on any failure, so the caller retries with the next frame until the size
		// is known.
		int width = 0;
		int height = 0;

		try {
			String iformat;
			ImageReader reader;

			// image/png
			if (contentType.endsWith("/png"))
				iformat = "png";
			else
				iformat = "jpg";

			// Any type other than "/png", including application/octet-stream, is decoded as JPEG;
			// with no reader, next() throws and the catch returns false.
			Iterator iter = ImageIO.getImageReadersByFormatName(iformat);
			reader = (ImageReader)iter.next();
			ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
			reader.setInput(iis, true);
			BufferedImage image = reader.read(0);
			width = image.getWidth(null);
			height = image.getHeight(null);
			if (width < 1 || height < 1)
				return false;
			iis.close();

			if (this.thumbnail)
				SystemState.cameraSetFramesSize(this.camIndex, -1, -1, width, height);
			else {
				SystemState.cameraSetFramesSize(this.camIndex, width, height, -1, -1);
				// Inclusive last pixel index, e.g. 640x480 gives 639 and 479.
				camo.vptz_xmax = width - 1;
				camo.vptz_ymax = height - 1;
			}

			return true;
		}
		catch (Exception e) {
			// Failed
			return false;
		}
	}

	/*
	 * Read line from stream. We support LF and CR+LF end-of-line.
	 * Do not use in performance critical scenarios, use readToBoundary() instead.
	 */
	private String readLine(final InputStream stream) {
		// A CR is held back and written only if a non-LF byte follows, so both CRLF and LF end a
		// line without the CR. Returns null at end of stream or on a read error, also for an
		// unterminated last line.
		StringBuffer sb = new StringBuffer();
		int b;
		boolean cr = false;

		try {
			while ((b = stream.read()) != -1) {
			    switch(b) {
			       case '\n': return sb.toString();
			       case '\r': cr = true;break;
			       default: if (cr) {
			          cr = false;
			          sb.append('\r');
			       }
			       sb.append((char)b);
			       break;
			    }
			}
		}
		catch (Exception e) {
		}

		return null;
	}

	/*
	 * Read stream data to boundary. Boundary itself is skipped.
	 * Recommended way for performance critical MJPEG processing.
	 */
	private byte[] readToBoundary(final InputStream stream, final String boundary, final ByteArrayOutputStream buffer) {
		int b;
		// Count of boundary characters matched so far; each is compared with one raw byte, so the
		// boundary must be single-byte text.
		int bpos = 0;
		int blim = 0;
		int size = 0;

		try {
			buffer.reset();
			blim = boundary.length() - 1;

			while ((b = stream.read()) != -1) {
				// More than 1,000,000 bytes without a boundary gives null.
				if (size++ > /* JPEG max size (1 MB) */1000000)
					return null;

				if (b != boundary.charAt(bpos)) {
					// On a mismatch, the partly matched boundary prefix was real data and goes
					// back into the buffer.
					for (int i = 0; i < bpos; i++)
						buffer.write(boundary.charAt(i));
					buffer.write(b);
					bpos = 0;
					continue;
				}

				if (bpos == blim) {
					// The boundary itself is never written; nothing before it counts as no frame.
					if (buffer.size() > 0)
						return buffer.toByteArray();
					else
						return null;
				}
				bpos++;
			}
		}
		catch (Exception e) {
		}

		return null;
	}

	/*
	 * Read up to length bytes from stream, appending to buffer as data arrives.
	 */
	private byte[] readContent(final InputStream stream, final int length, final ByteArrayOutputStream buffer) throws IOException {
		// Reads at most length bytes, e.g. 20000 arrives as 8192, 8192 and 3616. At end of stream
		// it sets quit and returns the short data, so callers compare the length. Read timeouts
		// propagate as IOException.
		byte[] chunk = new byte[8192];
		while (buffer.size() < length) {
			if (this.quit)
				break;
			int r = stream.read(chunk, 0, Math.min(chunk.length, length - buffer.size()));
			if (r == -1) {
				stream.close();
				this.quit = true;
				continue;
			}
			buffer.write(chunk, 0, r);
		}
		return buffer.toByteArray();
	}

	/*
	 * Read single frame from stream.
	 * Recommended way for performance critical JPEG processing.
	 */
	private byte[] readSingleFrame(final InputStream stream, final ByteArrayOutputStream buffer) {
		int b;

		try {
			buffer.reset();

			// Reads to end of stream with no size limit; only for responses that carry one image
			// per connection.
			while ((b = stream.read()) != -1) {
				buffer.write(b);
			}

			if (buffer.size() > 0)
				return buffer.toByteArray();
			else
				return null;
		}
		catch (Exception e) {
		}

		return null;
	}

	/*
	 * Thread main loop
	 */
	public void run() {
		boolean connected = false;
		boolean setframesize = false;
		boolean setthumbsize = false;
		URL camUrl = null;
		HttpURLConnection uc = null;
		String user = null;
		String password = null;
		String auth = null;
		DigestParams authparams = null;
		InputStream instream = null;
		int mode = 0; // 1: single image, 2: multipart stream
		// Frames skipped here are still read from the stream to keep it aligned at the next part.
		boolean skipstreamingframe = false;
		// Set after readToBoundary has consumed the closing boundary, so the next part starts
		// directly with its headers.
		boolean skipboudary = false;
		long frametime = 0;

		String boundary = null;
		// The first boundary line seen, plus CRLF, used as terminator when a part has no
		// Content-Length.
		String realboundary = null;

		String contentType = null;
		int contentLength = 0;
		int readCount = 0;
		String line = null;
		byte[] data = null;

		// Reused for every frame; toByteArray hands out a copy, so frames kept in camData survive
		// the next reset.
		ByteArrayOutputStream contentbuffer = new ByteArrayOutputStream();

		boolean cameraview = false;
		boolean variableURL = false;

		// Initialize thread parameters
		try {
			user = (String)Configuration.CamerasUser.elementAt(this.camIndex);
			password = (String)Configuration.CamerasPassword.elementAt(this.camIndex);
			auth = (String)Configuration.CamerasAuth.elementAt(this.camIndex);
			camUrl = this.thumbnail ? (URL)Configuration.CamerasThumbURL.elementAt(this.camIndex) : (URL)Configuration.CamerasURL.elementAt(this.camIndex);
			camo = SystemState.camoGet(this.camIndex);
			camBufferSize = ((Integer)Configuration.CamerasMotionBuffer.elementAt(this.camIndex)).intValue();
			// A size of 0 gives empty arrays; a negative size throws and the thread ends here.
			camData = new byte[camBufferSize][];
			camTime = new long[camBufferSize];
		}
		catch (Exception e) {
			if (this.thumbnail)
				raldabex.errorLog("Exception in CamerasClient thread initialization [" + camName + ".small" + "] - " + e.getLocalizedMessage());
			else
				raldabex.errorLog("Exception in CamerasClient thread initialization [" + camName + "] - " + e.getLocalizedMessage());
			return;
		}

		if (this.thumbnail)
			raldabex.messageLog("CamerasClient thread started [" + camName + ".small" + "]");
		else
			raldabex.messageLog("CamerasClient thread started [" + camName + "]");

		// Main thread data loop
		while (!this.quit) {
			try {
				// Register thread activity
				long t = System.currentTimeMillis();
				Configuration.CamerasPollingPerformanceIndicator[this.camIndex] = t - this.heartbeat;
				this.heartbeat = t;

				if (!this.thumbnail)
					cameraview = SystemState.cameraViewCheck(this.heartbeat, this.camIndex, cameraview);

				// Idle when the camera is off, or once the size is known and the viewer skips this
				// camera. The main image keeps fetching while recording or while a pre-record
				// buffer must stay filled.
				if (!SystemState.cameraStatus(this.camIndex) || (this.thumbnail ? setthumbsize && SystemState.thumbSkip(this.camIndex) : (setframesize && SystemState.cameraSkip(this.camIndex) && !SystemState.cameraRecStatus(this.heartbeat, this.camIndex) && camBufferSize <= 0))) {
					if (connected) {
						// Camera disabled, disconnecting
						try { instream.close();} catch (Exception e) {}
						connected = false;
					}
					// Sleep half second if camera disabled
					Thread.sleep(500);
					if (this.thumbnail)
						SystemState.thumbScratch(this.camIndex);
					else
						SystemState.cameraScratch(this.camIndex);
				}
				else {
					try {
						if (!connected) {
							// Open HTTP connection and set up authentication
							if (variableURL || camUrl == null) {
								camUrl = new URL(SystemState.varGet(Configuration.CamerasURLVariable.elementAt(this.camIndex)));
								variableURL = true;
							}
							uc = (HttpURLConnection)camUrl.openConnection();
							uc.setConnectTimeout(6000); // Make sure to handle not able to connect to server scenario
							uc.setReadTimeout(6000); // Make sure to handle not able to read from server scenario
							uc.setRequestProperty("Accept", "*/*");
							uc.setRequestProperty("User-Agent", "raldabex/3.8.0");
							// Digest authentication
							if (authparams == null) {
								// Basic authentication
							    if (auth != null)
							    	uc.setRequestProperty("Authorization", auth);
							}
							else {
								// Calculate response hash for digest authorization
								authparams = util.httpDigestAuth(authparams);
								if (authparams != null)
							    	uc.setRequestProperty("Authorization", authparams.authorization);
							}
							int code = util.httpResponseCode(uc);
							if (code == 200) {
								String type = uc.getContentType();
								// Image types supported:
								// - JPEG
								// - PNG
								// - MJPEG
								// - Raw data (application/octet-stream)
								if (type.startsWith("image/jpg") || type.startsWith("image/jpeg") || type.startsWith("image/png") || type.startsWith("application/octet-stream")) {
									// Simple image, read in fixed-size chunks, store in contentbuffer
									mode = 1;
									contentType = type;
									connected = true;
								}
								else if (type.startsWith("multipart/x-mixed-replace")) {
									// Multipart MJPEG, extract boundary (quotes removed), set stream processing mode
									boundary = type.substring(type.indexOf("boundary=") + 9);
									if (boundary.startsWith("\"") && boundary.endsWith("\""))
										boundary = boundary.substring(1, boundary.length()-1);
									mode = 2;
									connected = true;
							    }
								else {
									// Unknown connected mode, quitting thread
									this.quit = true;
								}
							}
							else if (code == 401) {
								// Digest authorization
								if (authparams != null)
							    	Thread.sleep(1000); // Slow it down a bit in case unable to authenticate with server for other reasons
								// Retried at once with continue, skipping the refresh wait; only
								// repeated 401s are slowed by the sleep above.
								authparams = util.httpDigestAuth(util.httpGetHeaderField(uc, "www-authenticate"), "GET", camUrl.getFile(), user, password);
								// Retry with digest authorization
								if (authparams != null)
									continue;
								// Unable to authorize
								this.quit = true;
							}
							else {
								// HTTP error response codes
								this.quit = true;
								if (Configuration.verboseLog)
									if (this.thumbnail)
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" + camName + ".small" + "]] - HTTP Error code: " + code);
									else
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" + camName + "] - HTTP Error code: " + code);
							}
							instream = uc.getInputStream(); // Declare here for exception handling
						}

						// Process data
						if (connected) {
							switch (mode) {
							case 1: // Read the whole stream
								contentLength = uc.getContentLength();
								if (contentLength > 0) {
									contentbuffer.reset();
									// One leading LF is discarded; any other first byte is kept
									// and counts toward contentLength.
									int a = instream.read();
									if (a != (int)'\n')
										contentbuffer.write(a);
		
									data = readContent(instream, contentLength, contentbuffer);
									readCount = data.length;
								}
								else {
									// Optimized image retrieval
									data = readSingleFrame(instream, contentbuffer);
									if (data != null) {
										readCount = contentLength = data.length;
									}
									else {
										this.quit = true;
									}
								}
								// Close the stream, the next image needs a new connection
								instream.close();
								// Forces a new connection for the next image.
								connected = false;
								break;

							case 2: // Find and process next frame from stream
								// A null line from readLine throws in these loops, and the catch
								// ends the thread.
								if (!skipboudary) {
									// Skip to the boundary line
									while ((line = readLine(instream)).indexOf(boundary) == -1);
									// Find the real boundary string
									if (realboundary == null)
										realboundary = line + "\r\n";
								}
								// Get Content-Type and Content-Length out of the headers
								contentType = null;
								contentLength = 0;
								// Read headers up to the empty line
								while ((line = readLine(instream)).length() > 0) {
									// substring(13) and substring(15) skip "content-type:" and
									// "content-length:", so there must be no space before the
									// colon.
									if (line.toLowerCase().startsWith("content-type"))
										contentType = line.substring(13).trim();
									else if (line.toLowerCase().startsWith("content-length"))
										contentLength = Integer.parseInt(line.substring(15).trim());
								}
								if (contentType.length() > 0) {
									if (contentLength > 0) {
										// Optimized image retrieval
										contentbuffer.reset();
										data = readContent(instream, contentLength, contentbuffer);
										readCount = data.length;
									}
									else {
										// Optimized image retrieval
										data = readToBoundary(instream, realboundary, contentbuffer);
										if (data != null) {
											skipboudary = true;
											readCount = contentLength = data.length;
										}
										else {
											skipboudary = false;
											this.quit = true;
										}
									}
								}
								else
									// Problem finding the content type
									this.quit = true;
								break;
							}

							if (!skipstreamingframe) {
								// Not refreshed for skipped frames, so the skip decision measures
								// time since the last kept frame.
								frametime = this.heartbeat;
								// A short read leaves readCount below contentLength, and the frame
								// is dropped.
								if (data != null && readCount == contentLength) {
									// Make sure we have something
									if (data.length > 2 && ((data[0] == (byte)0xFF && data[1] == (byte)0xD8) || (data[0] == (byte)0x89 && data[1] == (byte)0x50 && data[2] == (byte)0x4E && data[3] == (byte)0x47 && data[4] == (byte)0x0D && data[5] == (byte)0x0A && data[6] == (byte)0x1A && data[7] == (byte)0x0A))) {
										// JPEG and PNG images (all-or-nothing)
										if (this.thumbnail) {
											if (!setthumbsize) {
												setthumbsize = setFramesSize(data, contentType);
											}
											SystemState.thumbSet(data, contentType, this.camIndex);
										}
										else {
											if (!setframesize) {
												setframesize = setFramesSize(data, contentType);
											}
											SystemState.cameraSet(data, contentType, this.camIndex);
											// Make a "copy" for recording if system set to record or static background update required
											if (this.recDropCounter != 0 && ((Long)Configuration.CamerasRecordingDroppedFramesIgnoreTime.elementAt(this.camIndex)).longValue() <= this.heartbeat) {
												// Drop this frame, reset the counter once enough frames have been dropped
												if (this.recDropCounter >= this.recDropFrames)
													this.recDropCounter = 0;
												else
													this.recDropCounter++;
											}
											else {
												// If numbers of dropped frames matching requirement we can register the frame in the pre-record buffer
												if (this.camBufferSize == 0) {
													// HTTP Recording Buffer not used
													if (SystemState.cameraRecStatus(this.heartbeat, this.camIndex) || SystemState.cameraStatic(this.camIndex)) {
														// No copy if we are not recording or using static background for motion detection
														SystemState.cameraRecSet(data, this.heartbeat, this.camIndex);
													}
												}
												else {
													// HTTP Recording Buffer in use
													if (SystemState.cameraRecStatus(this.camTime[this.camBufferIndex], this.camIndex)) {
														// The oldest frame "normally" shall be recorded per module behaviour
														SystemState.cameraRecSet(this.camData[this.camBufferIndex], this.camTime[this.camBufferIndex], this.camIndex);
													}
													// The oldest frame goes to recording only if its own
													// time falls in a recording window, then its slot
													// takes the new frame. Recording therefore lags by
													// camBufferSize frames and includes the frames
													// before a trigger.
													this.camData[this.camBufferIndex] = data;
													this.camTime[this.camBufferIndex] = this.heartbeat;
													// Wraps to 0, e.g. size 3 gives 0, 1, 2, 0.
													this.camBufferIndex = (this.camBufferIndex < (this.camBufferSize - 1)) ? (this.camBufferIndex + 1) : 0;
												}
												// With recDropFrames 2 and the ignore time passed,
												// the counter runs 1, 2, 0: two frames dropped after
												// each kept one. Before the ignore time every frame
												// is kept.
												if (this.recDropFrames > 0)
													// Dropped frame counter started, the next frame will be reduced...
													this.recDropCounter = 1;
											}
										}
									}
								}
								else {
									// Incomplete image read
									if (this.thumbnail)
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" + camName + ".small" + "]]");
									else
										raldabex.errorLog("Error reading image from server in CamerasClient thread loop [" + camName + "]");
								}
							}
						}
					}
					catch (Exception e) {
						// Any connection or read error ends the thread
						this.quit = true;
					}
				}
			}
			catch (Exception e) {
				if (this.thumbnail)
					raldabex.errorLog("Exception in CamerasClient thread loop [" + camName + ".small" + "] - " + e.getLocalizedMessage());
				else
					raldabex.errorLog("Exception in CamerasClient thread loop [" + camName + "] - " + e.getLocalizedMessage());
				this.quit = true;
			}

			// If we are in MIME streaming mode, restart immediately (no sleeping)
			if (connected && mode == 2) {
				// Skip the frame when too busy, raldabex uses a single image snapshot anyway
				skipstreamingframe = (Configuration.CamerasRefreshMillis - (System.currentTimeMillis() - frametime)) > 0;
				continue;
			}

			// Wait for the configured refresh interval before next image fetch
			try {
				// The refresh interval minus time spent in this pass, e.g. 1000 - 300 gives 700
				// ms; no sleep when negative.
				long wait = Configuration.CamerasRefreshMillis - (System.currentTimeMillis() - this.heartbeat);
				if (wait > 0)
					Thread.sleep(wait);
			} catch (Exception e) {}
		}

		// Disconnect and release all resources and threads
		SystemState.cameraError(this.camIndex);
		int i = 0;
		// Reads at most 100000 bytes, so an endless stream cannot hold up shutdown; a null stream
		// throws and skips the close.
		try { for (i = 0; i < 100000 && instream.read() != -1; i++);
		      instream.close();
		} catch (Exception e) {}
		if (uc != null)
			uc.disconnect();
		if (this.thumbnail) {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + ".small" + "]");
			SystemState.thumbScratch(this.camIndex);
		}
		else {
			raldabex.errorLog("Quit CamerasClient thread [" + camName + "]");
			SystemState.cameraScratch(this.camIndex);
		}
	}
}
