/*
 * Tests the Vestel plugin's server socket over real TCP on localhost, through Bridge. The callback
 * of startServerSocket stays open ("S11") and carries each message that a client sends. Each test
 * uses a port found free beforehand, and stopServer destroys the singleton after every test so the
 * next test can bind again.
 */
package com.obriza.vestel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obriza.app.Bridge;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
  private final Bridge bridge = new Bridge();
  private final int port = freePort();

  private static int freePort() {
    // Binding port 0 lets the system choose an unused port, and closing the socket frees that
    // number for the test's server.
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  private String start() throws Exception {
    String callbackId = bridge.send("Vestel", "startServerSocket", "[" + port + "]");
    assertEquals("S11 sserver socket started successfully on port: " + port, bridge.next(callbackId));
    return callbackId;
  }

  private void sendFromClient(String message) throws IOException {
    try (Socket socket = new Socket("localhost", port)) {
      // Closing the socket at the end of the try ends the server's read loop, and only then is the
      // message passed on.
      socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
    }
  }

  @After
  public void stopServer() {
    SingletonServerSocket.getInstance().destroyServerSocket();
  }

  @Test
  public void startServerSocketPassesEveryClientMessageAndRestartsOnTheSamePort() throws Exception {
    String callbackId = start();
    // The non-ASCII character checks that the server decodes the bytes as UTF-8.
    sendFromClient("first ü");
    sendFromClient("second");
    assertEquals("S11 sfirst ü", bridge.next(callbackId));
    assertEquals("S11 ssecond", bridge.next(callbackId));

    // A second start on the same port only succeeds if the first server's socket was closed.
    String restartedId = start();
    sendFromClient("after restart");
    assertEquals("S11 safter restart", bridge.next(restartedId));
  }

  @Test
  public void sendTestMessageToServerArrivesOnTheStartCallback() throws Exception {
    String callbackId = start();
    // With no argument the test message is "test socket message"; with one argument it is that
    // text.
    assertEquals("S01 sMessage sent successfully", bridge.call("Vestel", "sendTestMessageToServer", "[]"));
    assertEquals("S11 stest socket message", bridge.next(callbackId));
    assertEquals("S01 sMessage sent successfully", bridge.call("Vestel", "sendTestMessageToServer", "[\"hi\"]"));
    assertEquals("S11 shi", bridge.next(callbackId));
  }

  @Test
  public void stopServerSocketClosesThePort() throws Exception {
    start();
    assertEquals("S01 sServer socket stopped successfully", bridge.call("Vestel", "stopServerSocket", "[]"));
    // A ConnectException shows that nothing listens on the port any more.
    assertThrows(ConnectException.class, () -> sendFromClient("refused"));

    // join waits until the thread has left its accept loop before the closed state is checked.
    SingletonServerSocket.getInstance().getSocket().join(5000);
    assertEquals("F09 sServer socket is closed", bridge.call("Vestel", "sendTestMessageToServer", "[]"));
  }

  @Test
  public void startServerSocketOnATakenPortAnswersAnError() throws Exception {
    // Holding the port here makes the plugin's bind fail with a BindException.
    try (ServerSocket taken = new ServerSocket(port)) {
      String result = bridge.call("Vestel", "startServerSocket", "[" + port + "]");
      assertTrue(result, result.startsWith("F09 sFailed to start server socket, err: java.net.BindException"));
    }
  }
}
