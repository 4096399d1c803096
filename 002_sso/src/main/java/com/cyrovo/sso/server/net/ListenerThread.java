/*
 * Accepts client connections on ServerConfig.port and puts each socket on Packet.socketQueue for
 * ClientHandler threads to serve. A bind or I/O failure ends the process, while other exceptions
 * are logged and accepting continues.
 */
package com.cyrovo.sso.server.net;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.Level;

import com.cyrovo.sso.common.Packet;
import com.cyrovo.sso.server.util.LogUtil;
import com.cyrovo.sso.server.util.ServerConfig;

public final class ListenerThread extends Thread {
    /**
     * Goes from 0 to 1 the first time the server socket is open and then stays at 1.
     */
    public static int startCount = 0;

    // Opens the listening socket once and hands each accepted client to the worker queue
    @Override
    public final void run() {
        ServerSocket serverSocket = null;
        Socket socket = null;
        while (true) {
            try {
                // Created only on the first pass; later passes reuse the bound socket.
                if (serverSocket == null) {
                    serverSocket = new ServerSocket(ServerConfig.port);
                }
                if (startCount == 0) {
                    startCount++;
                }
                socket = serverSocket.accept();
                Packet.socketQueue.put(socket);
            } catch (BindException e) {
                // BindException is a subclass of IOException, so it must be caught first; both end
                // the process with status -1.
                LogUtil.printAndLog(Level.FATAL, "Main", Packet.errorText(e));
                System.exit(-1);
            } catch (IOException e) {
                LogUtil.printAndLog(Level.FATAL, "Main", Packet.errorText(e));
                System.exit(-1);
            } catch (Exception e) {
                // Other failures, such as an interrupted put, are logged and the loop keeps
                // accepting.
                LogUtil.logWithSource(Level.ERROR, "Main", Packet.errorText(e));
            }
        }
    }
}
