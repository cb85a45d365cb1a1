/*
 * Streams a media source to a multicast group over RTP with JMF. play() builds a Processor for the
 * source URI, waits for it to configure, keeps only tracks that offer the ulaw/rtp encoding, and
 * waits for it to realize; transmit() then hands the processor's output to an RTPManager session.
 * The Processor reports state changes asynchronously through controllerUpdate, which sets the
 * realized, configured, finished and error flags that play and transmit poll in 100 ms sleep
 * loops. play blocks its caller until the media ends or an error event arrives.
 */
package com.raldabex;

import java.net.InetAddress;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.control.TrackControl;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.DataSource;
import javax.media.rtp.RTPManager;
import javax.media.rtp.SendStream;
import javax.media.rtp.SessionAddress;

public class RTPServer implements ControllerListener {
  private boolean realized;
  private boolean configured;
  private boolean finished;
  private boolean error;

  private InetAddress multicastAddress;
  private int multicastPort;

  String sourceUri;
  RTPManager rtpMgr;

  /**
   * Each call makes a new RTPManager and resets all four flags, so each run starts clean; it
   * throws if the Processor does not reach a state within its polling window.
   */
  public void play(String multicastAddress, int multicastPort, String sourceUri) throws Exception {

    this.multicastAddress = InetAddress.getByName(multicastAddress);
    this.multicastPort = multicastPort;

    rtpMgr = RTPManager.newInstance();
    rtpMgr.initialize(new SessionAddress());

    error = false;
    finished = false;
    configured = false;
    realized = false;

    // Forces headless mode off whenever the property is anything but "false", including when it is
    // unset.
    if (!"false".equals(System.getProperty("java.awt.headless"))) System.setProperty("java.awt.headless", "false");

    MediaLocator mediasource = new MediaLocator(sourceUri);
    Processor processor = Manager.createProcessor(mediasource);
    processor.addControllerListener(this);

    processor.configure();
    // Waits up to 100 polls of 100 ms, about 10 seconds, for ConfigureCompleteEvent.
    for (int i = 0; !configured && i < 100; i++) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    // An error event counts as failure even if configuration also completed.
    if (!configured || error) throw new Exception("Processor could not be configured");

    // Track formats must be chosen while configured and before realize, because realizing builds
    // the processing graph from them.
    setTrackFormat(processor);
    processor.setContentDescriptor(new ContentDescriptor("raw.rtp"));

    processor.realize();
    // Realizing gets a longer window: 255 polls of 100 ms, about 25.5 seconds.
    for (int i = 0; !realized && i < 255; i++) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }

    if (!realized || error) throw new Exception("Processor could not be realized");

    transmit(processor);
  }

  /**
   * Sets each enabled track to its first ulaw/rtp format and disables the rest; returns true if
   * any track was set, and false when the processor reports no tracks.
   */
  private boolean setTrackFormat(Processor processor) {
    boolean atLeastOneTrack = false;
    TrackControl[] tracks = processor.getTrackControls();

    if (tracks == null || tracks.length < 1) return false;

    processor.setContentDescriptor(new ContentDescriptor("raw.rtp"));

    for (int i = 0; i < tracks.length; i++) {
      if (tracks[i].isEnabled()) {
        Format[] supported = tracks[i].getSupportedFormats();
        boolean formatFound = false;
        for (int j = 0; j < supported.length; j++) {
          if (!"ulaw/rtp".equalsIgnoreCase(supported[j].getEncoding())) continue;
          Format chosen = supported[j];
          tracks[i].setFormat(chosen);
          atLeastOneTrack = true;
          formatFound = true;
          break;
        }
        if (!formatFound) tracks[i].setEnabled(false);
      }
      else {
        tracks[i].setEnabled(false);
      }
    }
    return atLeastOneTrack;
  }

  /**
   * Targets the multicast address, sends the processor output as stream index 0, then polls every
   * 100 ms until EndOfMediaEvent or an error event sets a flag.
   */
  private void transmit(Processor processor) throws Exception {
    DataSource output = processor.getDataOutput();
    SessionAddress destAddr = new SessionAddress(multicastAddress, multicastPort);

    rtpMgr.addTarget(destAddr);

    SendStream sendStream = rtpMgr.createSendStream(output, 0);
    sendStream.start();
    processor.start();

    while (!finished && !error) {
      try {
        Thread.sleep(100);
      } catch (Exception e) {
      }
    }
  }

  /**
   * Runs on the JMF event thread; events of other types are ignored.
   */
  public synchronized void controllerUpdate(ControllerEvent evt) {
    if (evt instanceof RealizeCompleteEvent) {
      realized = true;
    } else if (evt instanceof ConfigureCompleteEvent) {
      configured = true;
    } else if (evt instanceof EndOfMediaEvent) {
      finished = true;
    } else if (evt instanceof ControllerErrorEvent) {
      error = true;
    }
  }
}
