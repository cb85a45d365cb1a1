/*
 * Tests util's HTTP and comm helpers. It checks a digest-auth header against a known example,
 * checks httpGet with Basic credentials, a refusal and an unreachable port, all against a local
 * HttpServer, and checks a "server"-type comm port from raldabex.ini against a local ServerSocket
 * that stands as its peer.
 */
package com.raldabex;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UtilTest {

  /**
   * Lowercase hex MD5 over the ISO-8859-1 bytes, two digits per byte.
   */
  private static String md5(String s) throws Exception {
    StringBuilder sb = new StringBuilder();
    for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)))
      sb.append(String.format("%02x", x));
    return sb.toString();
  }

  /**
   * Returns the first value of name=, with or without quotes, ending at a quote or a comma, or
   * null if it is missing.
   */
  private static String field(String auth, String name) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile(name + "=\"?([^\",]*)").matcher(auth);
    return m.find() ? m.group(1) : null;
  }

  /** RFC 2617 3.5 example: Mufasa / "Circle Of Life". */
  @Test
  public void digestAuthRfc2617() throws Exception {
    String ha1 = "939e7578ed9e3c518a452acee763bce9", ha2 = "39aff3a2bab6126f332b942af96d3366", nonce = "dcd98b7102dd2f0e8b11d0f600bfb0c093";
    // The helper must reproduce the example's known response with its fixed cnonce before it is
    // trusted to recompute the one below.
    assertEquals("6629fae49393a05397450978507c4ef1", md5(ha1 + ":" + nonce + ":00000001:0a4f113b:auth:" + ha2));

    // The Basic challenge comes first, so httpDigestAuth has to pick the Digest one; of the qop
    // values offered, the response uses auth.
    List<String> challenge = Arrays.asList("Basic realm=\"x\"", "Digest realm=\"testrealm@host.com\", qop=\"auth,auth-int\", nonce=\"" + nonce
        + "\", opaque=\"5ccc069c403ebaf9f0171e9517f40e41\"");
    DigestParams p = util.httpDigestAuth(challenge, "GET", "/dir/index.html", "Mufasa", "Circle Of Life");
    // Each header built from p counts up nc, 00000001 here and 00000002 on the next call, so p
    // keeps state between calls.
    String auth = util.httpDigestAuth(p).authorization;
    assertTrue(auth, auth.startsWith("Digest username=\"Mufasa\", realm=\"testrealm@host.com\""));
    assertEquals("00000001", field(auth, "nc"));
    assertEquals("5ccc069c403ebaf9f0171e9517f40e41", field(auth, "opaque"));
    // The cnonce is made inside util, so it is read back from the header to recompute the expected
    // response.
    assertEquals(md5(ha1 + ":" + nonce + ":00000001:" + field(auth, "cnonce") + ":auth:" + ha2), field(auth, "response"));
    assertEquals("00000002", field(util.httpDigestAuth(p).authorization, "nc"));
    // It returns null when there is no Digest challenge.
    assertNull(util.httpDigestAuth(Arrays.asList("Basic realm=\"x\""), "GET", "/", "u", "p"));
  }

  @Test
  public void httpGetBasicAuth() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/s", ex -> {
      String a = ex.getRequestHeaders().getFirst("Authorization");
      // Only the exact Basic header for admin:pw is accepted; anything else gets 401.
      boolean ok = ("Basic " + Base64.getEncoder().encodeToString("admin:pw".getBytes())).equals(a);
      byte[] body = (ok ? "hello " + ex.getRequestURI().getQuery() : "denied").getBytes();
      ex.sendResponseHeaders(ok ? 200 : 401, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/s?x=1";
      HttpResponse r = util.httpGet(new URL(base), "admin", "pw");
      assertEquals(200, r.code);
      assertEquals("hello x=1", r.content);
      // A 401 comes back as a code and is not thrown.
      assertEquals(401, util.httpGet(new URL(base), null, null).code);
    } finally {
      server.stop(0);
    }
    // Nothing listens on port 1, and a failed connection shows as code -1.
    assertEquals(-1, util.httpGet(new URL("http://127.0.0.1:1/"), null, null).code);
  }

  /** A "server" comm port from raldabex.ini: write, read (length / hex / timeout), reconnect after the peer closes. */
  @Test
  public void serverCommPort() throws Exception {
    try (ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
      try (Writer w = new FileWriter("raldabex.ini")) {
        w.write("CommPorts = tcp1\nCommPort.tcp1.Type = server\nCommPort.tcp1.IP = 127.0.0.1\nCommPort.tcp1.Port = "
            + ss.getLocalPort() + "\nCommPort.tcp1.Params = 300\n");
      }
      assertTrue(Configuration.load());

      // The connection is accepted only after the write returns; the backlog of 5 holds it until
      // then.
      assertEquals(3, util.writeCommBytes("tcp1", new byte[] { 1, 2, 3 }));
      Socket peer = ss.accept();
      byte[] got = new byte[3];
      new DataInputStream(peer.getInputStream()).readFully(got);
      assertArrayEquals(new byte[] { 1, 2, 3 }, got);

      peer.getOutputStream().write(new byte[] { 0x41, 0x42, 0x43, (byte) 0xfe });
      peer.getOutputStream().flush();
      // Four bytes are waiting; asking for 2 returns exactly two and leaves 0x43 0xFE.
      assertArrayEquals(new byte[] { 0x41, 0x42 }, util.readCommBytes("tcp1", 2));
      // Only the 2 bytes left arrive before the timeout, and they come back as uppercase hex.
      assertEquals("43FE", util.readComm("tcp1", 5)); // partial on timeout
      // With nothing pending, the read returns an empty array, not null.
      assertEquals(0, util.readCommBytes("tcp1", 1).length);

      peer.close();
      // Once the peer has closed, the read returns null. The next write connects again, which is
      // why a second accept is needed.
      assertNull(util.readCommBytes("tcp1", 1));
      assertEquals(2, util.writeComm("tcp1", "0A0B"));
      try (Socket peer2 = ss.accept()) {
        new DataInputStream(peer2.getInputStream()).readFully(got, 0, 2);
        assertEquals(0x0b, got[1]);
      }
      util.closeComm("tcp1");
    }
  }
}
