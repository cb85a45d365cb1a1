/*
 * Three separate checks of the user-level helpers. One loads an events script whose SchedulerEvent
 * function writes a variable, registers a scheduler and then removes it. One runs a Modbus TCP
 * request against a one-shot local responder that records what it got. One sends a mail with an
 * attachment through a small local SMTP server named in raldabex.ini and checks the captured
 * message text.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

public class UserBaseTest {

  /**
   * Polls every 20 ms until the variable is set or the time runs out, and returns the last read,
   * so null means it never appeared.
   */
  private static String waitVar(String name, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (SystemState.varGet(name) == null && System.currentTimeMillis() < end) Thread.sleep(20);
    return SystemState.varGet(name);
  }

  // schedulerRegister starts the group's SchedulerServer, whose events reach the events-file SchedulerEvent; schedulerRemove stops them
  @Test
  public void schedulerRegisterFiresSchedulerEventUntilRemoved() throws Exception {
    // The script copies "group.name" into the variable sched, and the check at the end of this
    // test relies on that.
    Files.writeString(new File("events.txt").toPath(),
        "function SchedulerEvent(group, name) {\n  varSet(\"sched\", group + \".\" + name);\n}\n");
    events.eventsFileCheckLoad();

    userBase.schedulerRegister("poll_test", "tick", 50);
    assertEquals("poll_test.tick", waitVar("sched", 5000));

    // After removal the test waits 200 ms so an event already on its way can land, clears the
    // variable, and expects it to stay null for 500 ms.
    userBase.schedulerRemove("poll_test", "tick");
    Thread.sleep(200);
    SystemState.varSet("sched", null);
    assertNull(waitVar("sched", 500));
  }

  // modbusSendPdu frames the PDU in an MBAP header and returns the reply PDU
  @Test
  public void modbusSendPduOverModbusTcp() throws Exception {
    // Function 3 with start 0x0010 and count 2; the reply carries function 3, byte count 4 and the
    // registers 10 and 11.
    byte[] request = { 0x03, 0x00, 0x10, 0x00, 0x02 };
    byte[] reply = { 0x03, 0x04, 0x00, 0x0A, 0x00, 0x0B };
    // A one-element array, because the lambda cannot assign to a local variable.
    byte[][] seen = new byte[1][]; // protocol id, unit id, request PDU as received
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread responder = new Thread(() -> {
        try (Socket s = server.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          // The 7-byte MBAP header holds the transaction id (bytes 0-1), the protocol id (bytes
          // 2-3), the length (bytes 4-5) and the unit id (byte 6).
          byte[] h = new byte[7];
          in.readFully(h);
          // The length counts the unit id plus the PDU, so a 5-byte request arrives with length 6
          // and the PDU is length - 1.
          byte[] pdu = new byte[((h[4] & 0xff) << 8 | (h[5] & 0xff)) - 1];
          in.readFully(pdu);
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          // Keeps the protocol id and unit id ahead of the PDU, so the test expects 0, 0, 17
          // followed by the request.
          b.write(new byte[] { h[2], h[3], h[6] });
          b.write(pdu);
          seen[0] = b.toByteArray();
          byte[] out = new byte[7 + reply.length];
          // The reply echoes the request header, including the transaction id, and only its length
          // is changed to 6 + 1 = 7.
          System.arraycopy(h, 0, out, 0, 7);
          out[4] = 0;
          out[5] = (byte) (reply.length + 1);
          System.arraycopy(reply, 0, out, 7, reply.length);
          s.getOutputStream().write(out);
        } catch (Exception e) {
        }
      });
      responder.start();
      byte[] got = plugins.wsmeasure.user.modbusSendPdu("127.0.0.1", server.getLocalPort(), 17, request);
      // The join is bounded, so a responder that hangs cannot block the test forever.
      responder.join(5000);
      assertArrayEquals(reply, got);
      assertArrayEquals(new byte[] { 0, 0, 17, 0x03, 0x00, 0x10, 0x00, 0x02 }, seen[0]);
    }
  }
  // user.sendMail with an attachment goes out over SMTP as a MIME multipart with the file base64 encoded
  @Test
  public void sendMailWithAttachment() throws Exception {
    StringBuilder got = new StringBuilder();
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread smtp = new Thread(() -> {
        try (Socket s = server.accept()) {
          java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
          java.io.PrintStream out = new java.io.PrintStream(s.getOutputStream(), true);
          // The greeting must come first. Then "." ends DATA with 250, DATA gets 354, QUIT gets
          // 221 and ends the loop, and any other command gets 250.
          out.print("220 test\r\n");
          boolean data = false;
          for (String line; (line = in.readLine()) != null; ) {
            if (data) {
              // Only the message lines between DATA and "." are collected for the assertions.
              if (line.equals(".")) { data = false; out.print("250 ok\r\n"); } else got.append(line).append('\n');
            } else if (line.startsWith("DATA")) { data = true; out.print("354 go\r\n"); }
            else if (line.startsWith("QUIT")) { out.print("221 bye\r\n"); break; }
            else out.print("250 ok\r\n");
          }
        } catch (Exception e) {
        }
      });
      smtp.start();
      // The SMTP host and port come from raldabex.ini, so it is rewritten and loaded again before
      // sending.
      Files.writeString(new File("raldabex.ini").toPath(),
          "smtpServerName = 127.0.0.1\nsmtpServerPort = " + server.getLocalPort() + "\nsmtpFrom = home@example.com\n");
      Configuration.load();
      java.util.Vector<String> names = new java.util.Vector<>(java.util.List.of("report.csv"));
      java.util.Vector<byte[]> data = new java.util.Vector<>(java.util.List.of("a;b\n".getBytes()));
      // The mail has no body text and one attachment, given as parallel vectors of names and
      // contents; 0 is the success result.
      assertEquals(0, user.sendMail("someone@example.com", "report", names, data));
      smtp.join(5000);
    }
    String mail = got.toString();
    assertTrue(mail, mail.contains("Content-Type: multipart/mixed"));
    // With no body text, the message must not contain a text/plain part.
    assertFalse(mail, mail.contains("text/plain"));
    assertTrue(mail, mail.contains("filename=\"report.csv\"") && mail.contains("YTtiCg=="));
  }
}
