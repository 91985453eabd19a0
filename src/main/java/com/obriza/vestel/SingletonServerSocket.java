/*
 * Lazily created, process-wide holder for at most one current ServerSocketThread.
 * createServerSocket interrupts any previous thread, then starts and stores a new one.
 * destroyServerSocket only interrupts and keeps the reference, so getSocket can still return a
 * finished thread, and callers check isAlive().
 */
package com.obriza.vestel;

import java.io.IOException;

public class SingletonServerSocket {

    private static SingletonServerSocket single_instance = null;
    ServerSocketThread serverSocketThread;

    private SingletonServerSocket() { }

    public static SingletonServerSocket getInstance()
    {
        if (single_instance == null) {
            single_instance = new SingletonServerSocket();
        }

        return single_instance;
    }

    public ServerSocketThread createServerSocket (Integer port, PluginOnMessageInterface plugin) throws IOException {
        if (serverSocketThread != null) {
            // Interrupts repeatedly until the old thread has ended, so the new thread starts only
            // after it.
            while (serverSocketThread.isAlive()) {
                serverSocketThread.interrupt();
            }
        }
        serverSocketThread = new ServerSocketThread(port, plugin);
        serverSocketThread.start();
        return serverSocketThread;
    }

    public void destroyServerSocket () {
        if (serverSocketThread != null) {
            if (serverSocketThread.isAlive()) {
                serverSocketThread.interrupt();
            }
        }
    }

    public ServerSocketThread getSocket () {
        return serverSocketThread;
    }
}
