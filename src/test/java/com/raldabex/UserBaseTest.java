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

  private static String waitVar(String name, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (SystemState.varGet(name) == null && System.currentTimeMillis() < end) Thread.sleep(20);
    return SystemState.varGet(name);
  }

  // schedulerRegister starts the group's SchedulerServer, whose events reach the events-file SchedulerEvent; schedulerRemove stops them
  @Test
  public void schedulerRegisterFiresSchedulerEventUntilRemoved() throws Exception {
    Files.writeString(new File("events.txt").toPath(),
        "function SchedulerEvent(group, name) {\n  varSet(\"sched\", group + \".\" + name);\n}\n");
    events.eventsFileCheckLoad();

    userBase.schedulerRegister("poll_test", "tick", 50);
    assertEquals("poll_test.tick", waitVar("sched", 5000));

    userBase.schedulerRemove("poll_test", "tick");
    Thread.sleep(200);
    SystemState.varSet("sched", null);
    assertNull(waitVar("sched", 500));
  }

  // modbusSendPdu frames the PDU in an MBAP header and returns the reply PDU
  @Test
  public void modbusSendPduOverModbusTcp() throws Exception {
    byte[] request = { 0x03, 0x00, 0x10, 0x00, 0x02 };
    byte[] reply = { 0x03, 0x04, 0x00, 0x0A, 0x00, 0x0B };
    byte[][] seen = new byte[1][]; // protocol id, unit id, request PDU as received
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Thread responder = new Thread(() -> {
        try (Socket s = server.accept()) {
          DataInputStream in = new DataInputStream(s.getInputStream());
          byte[] h = new byte[7];
          in.readFully(h);
          byte[] pdu = new byte[((h[4] & 0xff) << 8 | (h[5] & 0xff)) - 1];
          in.readFully(pdu);
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          b.write(new byte[] { h[2], h[3], h[6] });
          b.write(pdu);
          seen[0] = b.toByteArray();
          byte[] out = new byte[7 + reply.length];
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
      responder.join(5000);
      assertArrayEquals(reply, got);
      assertArrayEquals(new byte[] { 0, 0, 17, 0x03, 0x00, 0x10, 0x00, 0x02 }, seen[0]);
    }
  }
}
