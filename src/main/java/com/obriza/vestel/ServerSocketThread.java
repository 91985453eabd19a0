/*
 * Listens on a TCP port and hands each client's whole message to the plugin as UTF-8 text; a
 * message counts as whole once the client closes its side. Clients are served one at a time on
 * this thread. An IOException on one connection is logged, and the loop then accepts the next
 * client. The loop ends only after interrupt() closes the server socket: the pending accept() then
 * fails, and isClosed() ends the loop.
 */
package com.obriza.vestel;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ServerSocketThread extends Thread {
    private static final String TAG = "VestelServerSocket";
    private final ServerSocket serverSocket;
    private final PluginOnMessageInterface plugin;

    public ServerSocketThread(Integer port, PluginOnMessageInterface plugin) throws IOException {
        // Binding in the constructor means a port that is already taken fails here with an
        // IOException, not later inside run().
        this.serverSocket = new ServerSocket(port);
        this.plugin = plugin;
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket socket = serverSocket.accept()) {
                InputStream inputStream = socket.getInputStream();
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                for (int read; (read = inputStream.read(buffer)) != -1; ) {
                    message.write(buffer, 0, read);
                }
                plugin.onSocketMessage(new String(message.toByteArray(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.i(TAG, "Socket error: " + e);
            }
        }
    }

    // Closing the socket ends a pending accept(), so the thread ends and the port is free.
    @Override
    public void interrupt() {
        super.interrupt();
        try {
            serverSocket.close();
        } catch (IOException e) {
            Log.i(TAG, "Could not close server socket: " + e);
        }
    }
}
