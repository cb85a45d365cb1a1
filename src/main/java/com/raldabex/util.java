/*
 * Groups static helpers for comm ports, HTTP, number codecs, files, mail and sun times. A comm
 * port id is resolved to an index in Configuration.CommPorts whose type picks the transport: a
 * jSerialComm port opened and cached on first use, a TCP socket kept in commSockets, or the
 * receive and send queues of an I/O server; a failing port or socket is dropped so the next call
 * reopens it. httpRequest sends Basic credentials and, on a 401 with an MD5 Digest challenge,
 * retries once with a Digest authorization built by the two httpDigestAuth methods. sendMail runs
 * a small SMTP conversation through Smtp, and the sunrise and sunset search samples SunPosition
 * minute by minute.
 */
package com.raldabex;

import java.io.*;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.commons.codec.binary.Base64;
import com.fazecast.jSerialComm.SerialPort;

/**
 * Static helpers: comm ports, HTTP, number codecs, files, mail, sun times.
 */
public class util {
  /**
   * Decides the prefix of the temporary file in safePropertiesStore.
   */
  public static boolean isWindows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");

  private static final int COMM_TIMEOUT = 2000;     // default comm read timeout (ms)
  private static final int HTTP_TIMEOUT = 10000;
  /**
   * Keyed by comm port id and shared by reads, writes and closeComm; an entry is replaced when
   * commSocket finds its socket closed.
   */
  private static final Hashtable<String, Socket> commSockets = new Hashtable<String, Socket>();
  /**
   * Serializes appends across threads so lines written by concurrent fileLog calls don't
   * interleave.
   */
  private static final Object fileLogLock = new Object();
  /**
   * Source of the client nonce in each Digest authorization.
   */
  private static final SecureRandom random = new SecureRandom();

  // ---------------------------------------------------------------- comm ports

  /** Index of a comm port id in Configuration.CommPorts, -1 if unknown. */
  private static int commIndex(String port) {
    Vector<String> ids = Configuration.CommPorts;
    if (ids == null || port == null) return -1;
    // An exact match comes first, then a case-insensitive scan, so "com1" finds "COM1" when there
    // is no exact entry.
    int i = ids.indexOf(port);
    if (i < 0) {
      for (int j = 0; j < ids.size(); j++)
        if (ids.elementAt(j).equalsIgnoreCase(port)) return j;
    }
    return i;
  }

  private static String commType(int i) {
    Vector<String> t = Configuration.CommPortsType;
    String s = (t != null && i < t.size()) ? t.elementAt(i) : null;
    // A missing type means serial; types are lower-cased so "Server" compares equal to "server".
    return s == null ? "serial" : s.toLowerCase();
  }

  private static Integer[] commParams(int i) {
    Vector<Integer[]> p = Configuration.CommPortsParams;
    return (p != null && i < p.size()) ? p.elementAt(i) : null;
  }

  /** Read timeout of a port: 6th serial param, or the only param of a "server" port. */
  private static int commTimeout(int i) {
    Integer[] p = commParams(i);
    Integer t = null;
    // Example: serial params {9600, 8, 1, 0, 0, 500} give 500; a server port with {300} gives 300;
    // a missing, null or non-positive value gives 2000.
    if (p != null && p.length > 5) t = p[5];
    else if (p != null && p.length == 1) t = p[0];
    return (t != null && t > 0) ? t : COMM_TIMEOUT;
  }

  /** Serial port of a comm port, opened on first use. */
  private static synchronized SerialPort commSerial(int i) {
    Vector<SerialPort> v = Configuration.CommPortsSerial;
    if (v == null) return null;
    while (v.size() <= i) v.add(null);
    SerialPort sp = v.elementAt(i);
    // An open cached port is reused; a null or closed entry falls through and the port is opened
    // again.
    if (sp != null && sp.isOpen()) return sp;
    Integer[] p = commParams(i);
    int[] a = new int[5];
    // Missing or null parameters become 0, which openComm treats as keeping the library default.
    for (int k = 0; p != null && k < 5 && k < p.length; k++) a[k] = p[k] == null ? 0 : p[k];
    sp = openComm(Configuration.CommPortsId.elementAt(i), a[0], a[1], a[2], a[3], a[4], commTimeout(i));
    // A null result is stored as well, so a failed open is retried on the next call.
    v.set(i, sp);
    return sp;
  }

  private static void commSerialDrop(int i) {
    Vector<SerialPort> v = Configuration.CommPortsSerial;
    if (v == null || i >= v.size()) return;
    SerialPort sp = v.elementAt(i);
    if (sp != null) sp.closePort();
    // Clearing the slot makes commSerial open the port again on the next read or write.
    v.set(i, null);
  }

  /** TCP socket of a "server" comm port, connected on first use and after an error. */
  private static synchronized Socket commSocket(int i) {
    String id = Configuration.CommPorts.elementAt(i);
    Socket s = commSockets.get(id);
    // A socket stays in the map until it is closed, so the first call and every call after a drop
    // reconnect.
    if (s != null && !s.isClosed()) return s;
    InetSocketAddress addr = Configuration.CommPortsTCPAddress.elementAt(i);
    try {
      s = new Socket();
      // Waits at most 6 s for the connection; TCP_NODELAY sends short device commands without
      // batching.
      s.connect(addr, 6000);
      s.setTcpNoDelay(true);
      commSockets.put(id, s);
      if (Configuration.verboseLog) raldabex.messageLog("Comm port " + id + " connected to " + addr);
      return s;
    } catch (Exception e) {
      raldabex.errorLog("Comm port " + id + " - connection error to " + addr + ": " + e.getLocalizedMessage());
      // Closes the unconnected socket; null tells the caller that the port is unavailable.
      try { s.close(); } catch (Exception ee) {}
      return null;
    }
  }

  private static synchronized void commSocketDrop(int i, Socket s) {
    String id = Configuration.CommPorts.elementAt(i);
    try { s.close(); } catch (Exception e) {}
    // The entry is removed only if it is still this socket, so a newer connection opened meanwhile
    // by another thread survives.
    if (commSockets.get(id) == s) commSockets.remove(id);
  }

  /**
   * Opens a serial device (or the device of a comm port id). Zero arguments keep the defaults.
   * stop: 1, 2 or other (1.5); parity 0-4 none/odd/even/mark/space; flow 0 none, 1 RTS/CTS, 2 XON/XOFF;
   * timeout: read timeout in ms.
   */
  public static SerialPort openComm(String port, int baud, int data, int stop, int parity, int flow, int timeout) {
    try {
      int i = commIndex(port);
      // A configured serial id is mapped to its device name; any other string is used directly as
      // the device name.
      String device = (i >= 0 && "serial".equals(commType(i))) ? Configuration.CommPortsId.elementAt(i) : port;
      SerialPort sp = SerialPort.getCommPort(device);
      if (baud > 0) sp.setBaudRate(baud);
      if (data > 0) sp.setNumDataBits(data);
      // Stop bits: 1 and 2 map directly, any other positive value selects 1.5.
      if (stop > 0) sp.setNumStopBits(stop == 1 ? SerialPort.ONE_STOP_BIT : stop == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_POINT_FIVE_STOP_BITS);
      // jSerialComm numbers its parity constants 0 to 4 in the order none, odd, even, mark, space;
      // values outside that range fall back to none.
      sp.setParity(parity >= 0 && parity <= 4 ? parity : SerialPort.NO_PARITY);
      if (flow == 1) sp.setFlowControl(SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED);
      else if (flow == 2) sp.setFlowControl(SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED);
      else sp.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);
      // Semi-blocking reads return as soon as some bytes are available, or 0 when the timeout
      // passes without data.
      sp.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, timeout > 0 ? timeout : COMM_TIMEOUT, 0);
      if (!sp.openPort()) {
        raldabex.errorLog("Serial port " + device + " - open error");
        return null;
      }
      if (Configuration.verboseLog) raldabex.messageLog("Serial port " + device + " opened");
      return sp;
    } catch (Exception e) {
      raldabex.errorLog("Serial port " + port + " - open error: " + e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Reads up to len bytes from a comm port; fewer (possibly none) when the read timeout expires.
   * len 0 flushes: returns the bytes pending. Null on error.
   */
  public static byte[] readCommBytes(String commPort, int len) {
    // Two modes: len greater than 0 collects up to len bytes until a read timeout, len 0 or less
    // returns only what is already pending.
    int i = commIndex(commPort);
    if (i < 0) {
      raldabex.errorLog("readComm - unknown comm port: " + commPort);
      return null;
    }
    String type = commType(i);
    int timeout = commTimeout(i);
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      if (type.equals("serial")) {
        SerialPort sp = commSerial(i);
        if (sp == null) return null;
        // At least one byte long so a flush call still has a buffer; the flush loop grows it when
        // more is pending.
        byte[] b = new byte[Math.max(len, 1)];
        if (len <= 0) {
          int n;
          while ((n = sp.bytesAvailable()) > 0) {
            if (n > b.length) b = new byte[n];
            int r = sp.readBytes(b, n);
            if (r <= 0) break;
            buf.write(b, 0, r);
          }
          // A negative pending count means the port failed; dropping it lets the next call reopen
          // the device.
          if (n < 0) { commSerialDrop(i); return null; }
        } else {
          while (buf.size() < len) {
            // Asks only for the bytes still missing, so the result never exceeds len.
            int r = sp.readBytes(b, len - buf.size());
            if (r < 0) { commSerialDrop(i); return null; }
            if (r == 0) break; // timeout
            buf.write(b, 0, r);
          }
        }
      } else if (type.equals("server")) {
        Socket s = commSocket(i);
        if (s == null) return null;
        try {
          InputStream in = s.getInputStream();
          // At least 1 KB so a flush can take a large pending chunk in one read.
          byte[] b = new byte[Math.max(len, 1024)];
          if (len <= 0) {
            int n;
            // Flush mode does not wait: it reads only the data already buffered by the socket.
            while ((n = in.available()) > 0) {
              int r = in.read(b, 0, Math.min(n, b.length));
              if (r <= 0) break;
              buf.write(b, 0, r);
            }
          } else {
            // Each read waits at most the port timeout; a SocketTimeoutException ends the loop
            // with the bytes gathered so far.
            s.setSoTimeout(timeout);
            while (buf.size() < len) {
              int r;
              try {
                r = in.read(b, 0, len - buf.size());
              } catch (SocketTimeoutException te) {
                break;
              }
              if (r < 0) { // closed by the peer: reconnect on next use
                commSocketDrop(i, s);
                // The bytes received before the peer closed are still returned; null only when
                // there were none.
                return buf.size() > 0 ? buf.toByteArray() : null;
              }
              buf.write(b, 0, r);
            }
          }
        } catch (IOException e) {
          commSocketDrop(i, s);
          // The broken socket is dropped first, then the outer catch logs the error and returns
          // null.
          throw e;
        }
      } else if (type.equals("io")) {
        // I/O-server ports receive their bytes through a queue filled elsewhere, one Byte per
        // element.
        ArrayBlockingQueue<Byte> q = Configuration.CommPortsQueueRx.elementAt(i);
        if (len <= 0) {
          Byte x;
          while ((x = q.poll()) != null) buf.write(x);
        } else {
          while (buf.size() < len) {
            // The timeout applies to each byte: with len 4, timeout 2000 and two bytes queued, the
            // call returns those two bytes after waiting 2 s for the third.
            Byte x = q.poll(timeout, TimeUnit.MILLISECONDS);
            if (x == null) break;
            buf.write(x);
          }
        }
      } else {
        raldabex.errorLog("readComm - unsupported comm port type " + type + ": " + commPort);
        return null;
      }
    } catch (Exception e) {
      raldabex.errorLog("readComm - " + commPort + " - " + e.getLocalizedMessage());
      return null;
    }
    // An empty array means no data before the timeout, which callers can tell apart from null on
    // error.
    return buf.toByteArray();
  }

  /** As readCommBytes, the bytes as upper-case hex text ("" on timeout). */
  public static String readComm(String commPort, int len) {
    byte[] b = readCommBytes(commPort, len);
    // Example: bytes {0x0a, 0x1b} become "0A1B"; an empty read gives "".
    return b == null ? null : decodeHex(b).toUpperCase();
  }

  /** Writes bytes to a comm port: number of bytes written, 0 on error. */
  public static int writeCommBytes(String commPort, byte[] bytes) {
    int i = commIndex(commPort);
    if (i < 0 || bytes == null) {
      raldabex.errorLog("writeComm - unknown comm port: " + commPort);
      return 0;
    }
    String type = commType(i);
    try {
      if (type.equals("serial")) {
        SerialPort sp = commSerial(i);
        if (sp == null) return 0;
        // A negative count means the write failed; the port is dropped so the next write reopens
        // it.
        int n = sp.writeBytes(bytes, bytes.length);
        if (n < 0) { commSerialDrop(i); return 0; }
        return n;
      } else if (type.equals("server")) {
        // On the first IOException the socket is dropped and a fresh connection is tried; a second
        // failure goes to the outer catch and gives 0.
        for (int attempt = 0; attempt < 2; attempt++) { // a stale connection is reopened once
          Socket s = commSocket(i);
          if (s == null) return 0;
          try {
            OutputStream out = s.getOutputStream();
            out.write(bytes);
            out.flush();
            return bytes.length;
          } catch (IOException e) {
            commSocketDrop(i, s);
            if (attempt == 1) throw e;
          }
        }
      } else if (type.equals("io")) {
        // offer does not block: when the send queue is full nothing is written and 0 is returned.
        return Configuration.CommPortsQueueTx.elementAt(i).offer(bytes) ? bytes.length : 0;
      } else {
        raldabex.errorLog("writeComm - unsupported comm port type " + type + ": " + commPort);
      }
    } catch (Exception e) {
      raldabex.errorLog("writeComm - " + commPort + " - " + e.getLocalizedMessage());
    }
    return 0;
  }

  /** Writes hex text ("0A1B...") to a comm port: number of bytes written, 0 on error. */
  public static int writeComm(String portname, String data) {
    try {
      // Whitespace is removed, then each pair of hex digits is one byte: "0A 1B" becomes {0x0A,
      // 0x1B}; a trailing odd digit is ignored and a non-hex pair ends in the catch with 0.
      String h = data.replaceAll("\\s", "");
      byte[] b = new byte[h.length() / 2];
      for (int k = 0; k < b.length; k++) b[k] = (byte) Integer.parseInt(h.substring(2 * k, 2 * k + 2), 16);
      return writeCommBytes(portname, b);
    } catch (Exception e) {
      raldabex.errorLog("writeComm - " + portname + " - invalid data: " + data);
      return 0;
    }
  }

  /** Closes a comm port; it is reopened on next use. */
  public static void closeComm(String portname) {
    int i = commIndex(portname);
    if (i < 0) return;
    String type = commType(i);
    if (type.equals("serial")) {
      // Takes the same lock as commSerial, so a close cannot run while that method is opening or
      // reusing the port.
      synchronized (util.class) { commSerialDrop(i); }
    } else if (type.equals("server")) {
      // Closing the socket removes it from commSockets, so the next read or write reconnects; io
      // ports have nothing to close.
      Socket s = commSockets.get(Configuration.CommPorts.elementAt(i));
      if (s != null) commSocketDrop(i, s);
    }
  }

  // ---------------------------------------------------------------- HTTP

  public static HttpResponse httpGet(URL url, String user, String password) {
    return httpRequest(url, "GET", null, null, user, password);
  }

  public static void httpPost(URL commandUrl, String data, String user, String password) {
    // The response is read by httpRequest but discarded here.
    httpRequest(commandUrl, "POST", "application/x-www-form-urlencoded", data, user, password);
  }

  public static HttpResponse httpPostRead(URL url, String contenttype, String data, String user, String password) {
    // A null body becomes "", so the request is still sent as a POST with a zero-length body.
    return httpRequest(url, "POST", contenttype, data == null ? "" : data, user, password);
  }

  private static SSLSocketFactory deviceSSL;

  private static synchronized SSLSocketFactory deviceSSL() throws Exception {
    if (deviceSSL == null) {
      SSLContext c = SSLContext.getInstance("TLS");
      c.init(null, new TrustManager[] { new X509TrustManager() {
        public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) {}
        public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
      } }, null);
      deviceSSL = c.getSocketFactory();
    }
    return deviceSSL;
  }

  /** HTTP request with basic authentication (digest when the server asks for it); code -1 on error. */
  private static HttpResponse httpRequest(URL url, String method, String contenttype, String data, String user, String password) {
    // Null on the first pass; set only after a 401 carrying a usable Digest challenge.
    DigestParams digest = null;
    try {
      // Runs at most twice: once with Basic or no credentials, and once more with Digest after a
      // 401.
      while (true) {
        HttpURLConnection uc = (HttpURLConnection) url.openConnection();
        if (uc instanceof HttpsURLConnection) { // devices and remote servers answer with their own self-signed certificates
          ((HttpsURLConnection) uc).setSSLSocketFactory(deviceSSL());
          ((HttpsURLConnection) uc).setHostnameVerifier((host, session) -> true);
        }
        uc.setConnectTimeout(HTTP_TIMEOUT);
        uc.setReadTimeout(HTTP_TIMEOUT);
        uc.setUseCaches(false);
        uc.setRequestMethod(method);
        // After a challenge each pass builds a new Digest header, which raises the nonce count and
        // picks a new client nonce.
        if (digest != null)
          uc.setRequestProperty("Authorization", httpDigestAuth(digest).authorization);
        else if (user != null)
          uc.setRequestProperty("Authorization", "Basic " + encodeBase64String(user + ":" + (password == null ? "" : password)));
        if (data != null) {
          byte[] body = data.getBytes(StandardCharsets.UTF_8);
          uc.setDoOutput(true);
          if (contenttype != null) uc.setRequestProperty("Content-Type", contenttype);
          // Fixed-length streaming sends the body with a Content-Length header instead of chunking
          // it.
          uc.setFixedLengthStreamingMode(body.length);
          OutputStream out = uc.getOutputStream();
          out.write(body);
          out.close();
        }
        int code = uc.getResponseCode();
        // Replies of 400 or above are read from the error stream, which may be null, so their body
        // is returned as well.
        InputStream in = code >= 400 ? uc.getErrorStream() : uc.getInputStream();
        String content = in == null ? "" : readText(in, charsetOf(uc.getContentType()));
        // The digest retry happens only once, only with a user name, and only if a usable
        // challenge was found; otherwise the 401 is returned as is.
        if (code == 401 && digest == null && user != null) {
          digest = httpDigestAuth(httpGetHeaderField(uc, "www-authenticate"), method, url.getFile(), user, password);
          if (digest != null) continue;
        }
        return new HttpResponse(code, content);
      }
    } catch (Exception e) {
      if (Configuration.verboseLog) raldabex.errorLog("HTTP " + method + " " + url + " - " + e);
      // Any failure, including timeouts and a digest built as null, yields code -1 with null
      // content.
      return new HttpResponse(-1, null);
    }
  }

  private static Charset charsetOf(String contentType) {
    if (contentType != null) {
      // Example: "text/html; charset=\"ISO-8859-1\"" gives ISO-8859-1; a missing or unknown
      // charset gives UTF-8.
      int i = contentType.toLowerCase().indexOf("charset=");
      if (i >= 0) {
        try {
          return Charset.forName(contentType.substring(i + 8).split(";")[0].replace("\"", "").trim());
        } catch (Exception e) {}
      }
    }
    return StandardCharsets.UTF_8;
  }

  private static String readText(InputStream in, Charset cs) throws IOException {
    try {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      byte[] b = new byte[8192];
      int r;
      while ((r = in.read(b)) != -1) buf.write(b, 0, r);
      return new String(buf.toByteArray(), cs);
    } finally {
      in.close();
    }
  }

  /** Response status code of a connection, -1 on error. */
  public static int httpResponseCode(URLConnection uc) {
    try {
      // -1 when the connection is not HTTP or the request fails.
      return ((HttpURLConnection) uc).getResponseCode();
    } catch (Exception e) {
      return -1;
    }
  }

  /** All the values of a response header (name case-insensitive); empty list when absent. */
  public static List<String> httpGetHeaderField(URLConnection uc, String name) {
    List<String> values = new ArrayList<String>();
    try {
      for (Map.Entry<String, List<String>> e : uc.getHeaderFields().entrySet()) {
        // The null key holds the status line and is skipped; a header repeated several times
        // contributes all its values.
        if (e.getKey() != null && e.getKey().equalsIgnoreCase(name)) values.addAll(e.getValue());
      }
    } catch (Exception e) {}
    return values;
  }

  /**
   * Digest challenge (RFC 2617, MD5): parses the first usable "Digest ..." value of the WWW-Authenticate
   * headers. The authorization is built by httpDigestAuth(params) before each request. Null when none.
   */
  public static DigestParams httpDigestAuth(List<String> challenges, String method, String uri, String user, String password) {
    if (challenges == null || user == null) return null;
    for (String c : challenges) {
      if (c == null) continue;
      String s = c.trim();
      // Only values beginning with "Digest " (any case) are considered; Basic and other schemes
      // are skipped.
      if (!s.regionMatches(true, 0, "Digest ", 0, 7)) continue;
      Hashtable<String, String> p = parseAuthParams(s.substring(7));
      String algorithm = p.get("algorithm");
      // An absent algorithm counts as MD5; a challenge naming another algorithm, or lacking a
      // nonce, is passed over for the next one.
      if (p.get("nonce") == null || (algorithm != null && !algorithm.equalsIgnoreCase("MD5"))) continue;
      DigestParams d = new DigestParams();
      d.method = method;
      d.uri = uri;
      d.user = user;
      d.password = password == null ? "" : password;
      // A missing realm becomes "" so the hash input stays well formed.
      d.realm = p.containsKey("realm") ? p.get("realm") : "";
      d.nonce = p.get("nonce");
      d.opaque = p.get("opaque");
      String qop = p.get("qop");
      if (qop != null) {
        // Example: qop "auth,auth-int" selects auth; "auth-int" alone leaves qop null, which gives
        // the response form without nc and cnonce.
        for (String q : qop.split(",")) if (q.trim().equalsIgnoreCase("auth")) d.qop = "auth";
      }
      // Starts at 0 because each later httpDigestAuth(params) call increments it before use, so
      // the first request sends nc 00000001.
      d.counter = 0;
      return d;
    }
    return null;
  }

  /** Next Authorization header value for a digest challenge (nonce count incremented). */
  public static DigestParams httpDigestAuth(DigestParams authparams) {
    DigestParams d = authparams;
    if (d == null || d.nonce == null || d.user == null) return null;
    try {
      d.counter++;
      // Eight lower-case hex digits: counter 1 gives "00000001", 255 gives "000000ff".
      String nc = String.format("%08x", d.counter);
      // A fresh 16-digit client nonce for every request.
      String cnonce = String.format("%016x", random.nextLong());
      String ha1 = md5Hex(d.user + ":" + d.realm + ":" + d.password);
      String ha2 = md5Hex(d.method + ":" + d.uri);
      // With qop: MD5(HA1:nonce:nc:cnonce:qop:HA2); without: MD5(HA1:nonce:HA2), where HA1 =
      // MD5(user:realm:password) and HA2 = MD5(method:uri).
      String response = d.qop != null
          ? md5Hex(ha1 + ":" + d.nonce + ":" + nc + ":" + cnonce + ":" + d.qop + ":" + ha2)
          : md5Hex(ha1 + ":" + d.nonce + ":" + ha2);
      StringBuilder sb = new StringBuilder("Digest username=\"").append(d.user)
          .append("\", realm=\"").append(d.realm)
          .append("\", nonce=\"").append(d.nonce)
          .append("\", uri=\"").append(d.uri).append('"');
      if (d.qop != null) sb.append(", qop=").append(d.qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
      sb.append(", response=\"").append(response).append('"');
      if (d.opaque != null) sb.append(", opaque=\"").append(d.opaque).append('"');
      sb.append(", algorithm=MD5");
      // Written into the same object that was passed in, which httpRequest reads on its next pass.
      d.authorization = sb.toString();
      return d;
    } catch (Exception e) {
      return null;
    }
  }

  /** key=value / key="value" pairs separated by commas. */
  private static Hashtable<String, String> parseAuthParams(String s) {
    Hashtable<String, String> m = new Hashtable<String, String>();
    int i = 0, n = s.length();
    while (i < n) {
      while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) i++;
      // No further '=' ends the parsing; trailing text without a value is ignored.
      int eq = s.indexOf('=', i);
      if (eq < 0) break;
      // Keys are lower-cased so lookups such as "nonce" work whatever case the server uses.
      String key = s.substring(i, eq).trim().toLowerCase();
      i = eq + 1;
      while (i < n && s.charAt(i) == ' ') i++;
      StringBuilder v = new StringBuilder();
      if (i < n && s.charAt(i) == '"') {
        for (i++; i < n && s.charAt(i) != '"'; i++) {
          // A backslash keeps the next character literally, so \" inside a quoted value does not
          // end it.
          if (s.charAt(i) == '\\' && i + 1 < n) i++;
          v.append(s.charAt(i));
        }
        // Steps over the closing quote; the next pass then skips the following comma.
        i++;
      } else {
        while (i < n && s.charAt(i) != ',') v.append(s.charAt(i++));
      }
      // A repeated key overwrites its earlier value.
      m.put(key, v.toString().trim());
    }
    return m;
  }

  private static String md5Hex(String s) throws Exception {
    // The text is hashed as ISO-8859-1 bytes and returned as 32 lower-case hex digits.
    return decodeHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1)));
  }

  // ---------------------------------------------------------------- numbers

  /** Big-endian two's complement of a (decimal) number on size bytes. */
  public static byte[] encodeInteger(String value, int size) {
    String v = value.trim();
    long n;
    try {
      n = Long.parseLong(v);
    } catch (NumberFormatException e) {
      // Text that is not a whole number is rounded half away from zero: "12.5" gives 13 and
      // "-12.5" gives -13.
      n = new BigDecimal(v).setScale(0, RoundingMode.HALF_UP).toBigInteger().longValue();
    }
    return encodeLong(n, size);
  }

  public static byte[] encodeInteger(int value, int size) {
    return encodeLong(value, size);
  }

  private static byte[] encodeLong(long n, int size) {
    byte[] b = new byte[size];
    // Fills from the last byte backwards: -2 on 2 bytes gives {0xFF, 0xFE}; 300 on 1 byte keeps
    // only the low byte 0x2C.
    for (int i = size - 1; i >= 0; i--) {
      b[i] = (byte) n;
      n >>= 8;
    }
    return b;
  }

  /** Big-endian integer of b.length bytes, signed or unsigned. */
  public static Long decodeInteger(byte[] b, boolean signed) {
    // Sign extension: signed {0xFF, 0xFE} gives -2, unsigned gives 65534; an empty array gives 0
    // and only the last 8 bytes of a longer array remain.
    long v = (signed && b.length > 0 && b[0] < 0) ? -1L : 0L;
    for (byte x : b) v = (v << 8) | (x & 0xff);
    return v;
  }

  /** IEEE 754 single precision, big-endian. */
  public static byte[] encodeFloat(String value) {
    // Example: "1.5" gives {0x3F, 0xC0, 0x00, 0x00}.
    return ByteBuffer.allocate(4).putFloat(Float.parseFloat(value.trim())).array();
  }

  public static Float decodeFloat(byte[] b) {
    // Reads the first 4 bytes; a shorter array throws BufferUnderflowException. decodeDouble
    // likewise needs 8.
    return ByteBuffer.wrap(b).getFloat();
  }

  public static double decodeDouble(byte[] b) {
    return ByteBuffer.wrap(b).getDouble();
  }

  /** Lower-case hex text of the bytes. */
  public static String decodeHex(byte[] b) {
    StringBuilder sb = new StringBuilder(b.length * 2);
    for (byte x : b) {
      // High nibble first, so 0x1B becomes "1b".
      sb.append(Character.forDigit((x >> 4) & 0xf, 16));
      sb.append(Character.forDigit(x & 0xf, 16));
    }
    return sb.toString();
  }

  public static String encodeBase64String(String data) {
    // The text is encoded as UTF-8 before Base64.
    return Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8));
  }

  // ---------------------------------------------------------------- text and files

  /** Appends a line to a file (folders created as needed). */
  public static void fileLog(String path, String msg) {
    try {
      File f = new File(path);
      // The absolute path makes the parent known even for a bare file name, so the folder can be
      // created.
      File dir = f.getAbsoluteFile().getParentFile();
      if (dir != null) dir.mkdirs();
      synchronized (fileLogLock) {
        // Opens in append mode and closes the writer on each call, inside the lock.
        try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
          w.write(msg);
          w.write(System.lineSeparator());
        }
      }
    } catch (Exception e) {
      raldabex.errorLog("fileLog - error writing '" + path + "': " + e.getLocalizedMessage());
    }
  }

  /** Stores properties into fileName through a temporary file and a rename, so the file is never left half written. */
  public static void safePropertiesStore(Properties ap, String fileName) {
    File dest = new File(fileName).getAbsoluteFile();
    // The temporary file lives in the same folder, so the move is a rename on one file system:
    // "config.ini" uses ".~config.ini", or "_config.ini" on Windows.
    File tmp = new File(dest.getParentFile(), (isWindows ? "_" : ".~") + dest.getName());
    try {
      try (FileOutputStream out = new FileOutputStream(tmp)) {
        ap.store(out, null);
        // Flushes the data to disk before the rename so the renamed file is complete.
        out.getFD().sync();
      }
      try {
        // An atomic rename replaces the destination in one step; where the file system can't do
        // that, a plain replacing move is used.
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
      } catch (AtomicMoveNotSupportedException e) {
        Files.move(tmp.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } catch (Exception e) {
      // On failure the temporary file is removed and the destination keeps its previous content.
      tmp.delete();
      raldabex.errorLog("Error saving " + fileName + ": " + e.getLocalizedMessage());
    }
  }

  /** The line without its '#' comment, trimmed. */
  public static String trimComments(String fl) {
    if (fl == null) return "";
    int i = fl.indexOf('#');
    // Example: "port=5 # main" gives "port=5"; a '#' anywhere, even inside a value, starts the
    // comment.
    return (i >= 0 ? fl.substring(0, i) : fl).trim();
  }

  /** "aa:bb:cc:dd:ee:ff" (or '-' separated, surrounding punctuation ignored) as a number, 0 if not a MAC address. */
  public static long parseMacAddress(String s) {
    if (s == null) return 0;
    // Leading and trailing non-hex characters are stripped first: "[aa-bb-cc-dd-ee-ff]" gives
    // 0xAABBCCDDEEFF.
    String[] p = s.replaceAll("^[^0-9A-Fa-f]+|[^0-9A-Fa-f]+$", "").split("[:-]");
    if (p.length != 6) return 0;
    long mac = 0;
    for (String x : p) {
      // Each group must be one or two hex digits; any other group makes the whole result 0.
      if (x.length() < 1 || x.length() > 2 || !x.matches("[0-9A-Fa-f]+")) return 0;
      mac = (mac << 8) | Integer.parseInt(x, 16);
    }
    return mac;
  }

  /** Value of name="value" (or name=value) in a message such as the attributes of an XML element; null if absent. */
  public static String readParamString(String message, String name) {
    if (message == null || name == null || name.length() == 0) return null;
    int len = message.length();
    int from = 0;
    while ((from = message.indexOf(name, from)) >= 0) {
      // The name must start the message or follow whitespace or one of ",;&?", so searching "name"
      // does not match inside "username=".
      boolean start = from == 0 || Character.isWhitespace(message.charAt(from - 1)) || ",;&?".indexOf(message.charAt(from - 1)) >= 0;
      int j = from + name.length();
      from = j;
      while (j < len && message.charAt(j) == ' ') j++;
      // A failed match resumes the search just after this occurrence.
      if (!start || j >= len || message.charAt(j) != '=') continue;
      j++;
      while (j < len && message.charAt(j) == ' ') j++;
      if (j < len && (message.charAt(j) == '"' || message.charAt(j) == '\'')) {
        // The value ends at the same quote character it started with; an unterminated quote takes
        // the rest of the message.
        int e = message.indexOf(message.charAt(j), j + 1);
        String v = e < 0 ? message.substring(j + 1) : message.substring(j + 1, e);
        // Entities are decoded with "&amp;" last, so "&amp;lt;" becomes "&lt;" rather than "<".
        return v.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
      }
      int e = j;
      while (e < len && !Character.isWhitespace(message.charAt(e)) && ",;&".indexOf(message.charAt(e)) < 0) e++;
      return message.substring(j, e);
    }
    return null;
  }

  // ---------------------------------------------------------------- system

  /** I/O names ("<server>.<rest>") of an I/O server. */
  public static Set<String> ioListByServerName(String ioServerName) {
    Set<String> ids = new TreeSet<String>();
    if (ioServerName == null) return ids;
    String prefix = ioServerName + ".";
    for (String name : SystemState.ioNames()) {
      // Case-insensitive prefix match including the dot: "kitchen" matches "Kitchen.light" but not
      // "kitchen2.light"; the TreeSet keeps the names sorted.
      if (name.regionMatches(true, 0, prefix, 0, prefix.length())) ids.add(name);
    }
    return ids;
  }

  public static void haFilesChangeNotify() {
    SystemState.haFilesChangeNotify();
  }

  // ---------------------------------------------------------------- mail

  /** Sends a plain text mail through the SMTP server of the configuration: 0 on success, -1 on failure. */
  public static int sendMail(String to, String from, String subject, Vector<String> body) {
    String server = Configuration.smtpServerName;
    if (server == null || server.trim().length() == 0 || to == null) {
      raldabex.errorLog("sendMail - no SMTP server configured or no recipient");
      return -1;
    }
    // Port 25 when none is configured.
    int port = Configuration.smtpServerPort > 0 ? Configuration.smtpServerPort : 25;
    String user = Configuration.smtpUser;
    boolean auth = user != null && user.length() > 0;
    if (from == null || from.length() == 0) from = Configuration.smtpFrom;
    // The sender falls back to the configured sender, then to the login user when authenticating.
    if ((from == null || from.length() == 0) && auth) from = user;
    Smtp c = new Smtp();
    try {
      // Port 465 uses TLS from the start; other ports begin in plain text.
      Socket s = port == 465 ? SSLSocketFactory.getDefault().createSocket() : new Socket();
      // Turns on HTTPS-style endpoint identification, so the server certificate must match the
      // server name.
      if (s instanceof SSLSocket) checkHost((SSLSocket) s);
      s.connect(new InetSocketAddress(server.trim(), port), HTTP_TIMEOUT);
      s.setSoTimeout(30000);
      c.open(s);
      c.expect(c.reply(), 220);
      String host;
      try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { host = "localhost"; }
      // Falls back to HELO when EHLO is refused; c.last then holds the reply used for the STARTTLS
      // check below.
      if (c.cmd("EHLO " + host) != 250) c.expect(c.cmd("HELO " + host), 250);
      // Upgrades only when credentials will be sent and the server advertised STARTTLS in its
      // reply.
      if (auth && !(s instanceof SSLSocket) && c.last.toUpperCase().contains("STARTTLS")) {
        c.expect(c.cmd("STARTTLS"), 220);
        // Wraps the connected socket; autoClose true means closing the TLS socket also closes the
        // plain one.
        SSLSocket ss = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, server.trim(), port, true);
        checkHost(ss);
        ss.startHandshake();
        c.open(ss);
        // EHLO is sent again because the server's capabilities are restated after the TLS
        // handshake.
        c.expect(c.cmd("EHLO " + host), 250);
      }
      if (auth) {
        // AUTH LOGIN: the server prompts twice with 334, for the Base64 user name and password,
        // and accepts with 235.
        c.expect(c.cmd("AUTH LOGIN"), 334);
        c.expect(c.cmd(encodeBase64String(user)), 334);
        c.expect(c.cmd(encodeBase64String(Configuration.smtpPassword == null ? "" : Configuration.smtpPassword)), 235);
      }
      c.expect(c.cmd("MAIL FROM:<" + (from == null ? "" : from.trim()) + ">"), 250);
      for (String r : to.split("[,;]")) {
        if (r.trim().length() == 0) continue;
        int code = c.cmd("RCPT TO:<" + r.trim() + ">");
        // 251 (accepted for forwarding) counts as success; any other code but 250 aborts.
        if (code != 251) c.expect(code, 250);
      }
      c.expect(c.cmd("DATA"), 354);
      StringBuilder m = new StringBuilder();
      m.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
      m.append("From: ").append(from).append("\r\n");
      m.append("To: ").append(to).append("\r\n");
      m.append("Subject: ").append(mimeHeader(subject == null ? "" : subject)).append("\r\n");
      m.append("MIME-Version: 1.0\r\n");
      // a body that starts with its own Content-Type header (a MIME multipart) carries its headers
      if (body == null || body.isEmpty() || body.firstElement() == null || !body.firstElement().startsWith("Content-Type:")) {
        // Without its own headers the body is sent as UTF-8 plain text, and the blank line ends
        // the header block.
        m.append("Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: 8bit\r\n\r\n");
      }
      if (body != null) {
        for (String part : body) {
          for (String line : (part == null ? "" : part).split("\r?\n", -1)) {
            // Dot-stuffing: a line starting with '.' gets an extra one so it is not read as the
            // end of the data.
            if (line.startsWith(".")) m.append('.');
            m.append(line).append("\r\n");
          }
        }
      }
      // cmd appends CRLF, so the message ends with the lone "." line the server expects after
      // DATA.
      m.append(".");
      c.expect(c.cmd(m.toString()), 250);
      // The QUIT reply code is not checked.
      c.cmd("QUIT");
      return 0;
    } catch (Exception e) {
      raldabex.errorLog("sendMail - error sending to " + to + " through " + server + ":" + port + " - " + e.getLocalizedMessage());
      return -1;
    } finally {
      // Closes the socket in every case; when a TLS upgrade happened this is the TLS socket.
      c.close();
    }
  }

  private static String mimeHeader(String s) {
    for (int i = 0; i < s.length(); i++) {
      // Any character outside printable ASCII sends the whole subject as one RFC 2047 Base64
      // encoded word.
      if (s.charAt(i) > 126 || s.charAt(i) < 32) return "=?UTF-8?B?" + encodeBase64String(s) + "?=";
    }
    return s;
  }

  private static void checkHost(SSLSocket ss) {
    SSLParameters p = ss.getSSLParameters();
    p.setEndpointIdentificationAlgorithm("HTTPS");
    ss.setSSLParameters(p);
  }

  /** One SMTP conversation. */
  private static class Smtp {
    Socket socket;
    BufferedReader in;
    Writer out;
    /**
     * Text of the last full reply, used for the STARTTLS check and in error messages.
     */
    String last = "";

    void open(Socket s) throws IOException {
      socket = s;
      in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      out = new BufferedWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8));
    }

    /** Reads a (multi-line) reply: its code. */
    int reply() throws IOException {
      StringBuilder sb = new StringBuilder();
      String line;
      do {
        line = in.readLine();
        if (line == null) throw new IOException("connection closed by the SMTP server");
        sb.append(line).append('\n');
      } while (line.length() > 3 && line.charAt(3) == '-');
      last = sb.toString();
      try {
        // The code is taken from the final line of the reply.
        return Integer.parseInt(line.substring(0, 3));
      } catch (Exception e) {
        throw new IOException("bad SMTP reply: " + line);
      }
    }

    int cmd(String line) throws IOException {
      out.write(line);
      out.write("\r\n");
      out.flush();
      return reply();
    }

    void expect(int code, int wanted) throws IOException {
      // The thrown message carries the server's reply text.
      if (code != wanted) throw new IOException("SMTP server reply: " + last.trim());
    }

    void close() {
      try { if (socket != null) socket.close(); } catch (Exception e) {}
    }
  }

  // ---------------------------------------------------------------- sun

  /**
   * Next sunrise after now (ms), from Configuration.Latitude/Longitude through SunPosition
   * (minute resolution); -1 when there is none within a year. No offset setting exists: withoffset changes nothing.
   */
  public static long getNextSunrise(long now, boolean withoffset) {
    return nextSunCrossing(now, true);
  }

  /** Next sunset after now (ms); see getNextSunrise. */
  public static long getNextSunset(long now, boolean withoffset) {
    return nextSunCrossing(now, false);
  }

  private static boolean sunUp(Calendar cal, long t) {
    cal.setTimeInMillis(t);
    // Elevation 0 or above counts as daytime.
    return new SunPosition(cal, Configuration.Latitude, Configuration.Longitude).getElevation() >= 0;
  }

  /** First minute after now when the sun goes up (rising) or down: coarse 10 minute steps, then per minute. */
  private static long nextSunCrossing(long now, boolean rising) {
    final long MIN = 60000L, STEP = 10 * MIN;
    // Times are absolute milliseconds; GMT gives the calendar a fixed zone for SunPosition.
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // Rounded down to the minute, e.g. 12:34:56 becomes 12:34:00.
    long t = now - now % MIN;
    boolean up = sunUp(cal, t);
    // 144 ten-minute steps per day over 366 days cover one year.
    for (int i = 0; i < 366 * 144; i++) {
      long t2 = t + STEP;
      boolean up2 = sunUp(cal, t2);
      // Only a change in the requested direction counts: a search for sunrise skips sunsets and
      // the reverse.
      if (up2 != up && up2 == rising) {
        // Example: the sun is down at 06:00 and up at 06:10, so 06:01 to 06:10 are checked and the
        // first daytime minute is returned.
        for (long m = t + MIN; m <= t2; m += MIN) {
          if (sunUp(cal, m) == rising) {
            if (m > now) return m;
            break;
          }
        }
      }
      t = t2;
      up = up2;
    }
    // No crossing within a year, for example during polar day or night.
    return -1;
  }
}
