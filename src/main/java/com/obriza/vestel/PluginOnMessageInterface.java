/*
 * Single-method callback that createServerSocket passes to ServerSocketThread for incoming message
 * strings.
 */
package com.obriza.vestel;

interface PluginOnMessageInterface {
    void onSocketMessage(String messageFromServerSocket);
}
