/*
 * Accepts TCP connections on the configured agent port and puts each accepted socket on
 * Packet.socketQueue, where RequestHandler threads take them one at a time. The listening socket
 * is created once and reused for every accept. A bind or I/O failure logs FATAL and stops the
 * process; any other exception is logged at ERROR and the loop keeps accepting.
 */
package com.cyrovo.sso.net;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.logging.log4j.Level;

import com.cyrovo.sso.config.AppLog;
import com.cyrovo.sso.config.ServerConfig;
import com.cyrovo.sso.protocol.Packet;

public final class ConnectionAcceptor extends Thread {
    /**
     * Goes from 0 to 1 once the listening socket is bound, before the first accept, and never goes
     * higher.
     */
    public static int started = 0;
    
	@Override
	public final void run() {
        ServerSocket serverSocket = null;
        while (true) {
            try {
                if (serverSocket == null) {
                    serverSocket = new ServerSocket(ServerConfig.agentPort);
                }
                if (started == 0) {
                    started++;
                }
                
                Socket socket = serverSocket.accept();
                Packet.socketQueue.put(socket);
            } catch (BindException bx) {
            	AppLog.printAndLog(Level.FATAL, "Main", Packet.stackTraceOf(bx));
                System.exit(-1);
            } catch (IOException iox) {
                AppLog.printAndLog(Level.FATAL, "Main", Packet.stackTraceOf(iox));
                System.exit(-1);
            } catch (Exception ex) {
                AppLog.log(Level.ERROR, "Main", Packet.stackTraceOf(ex));
            }
        }
    }
}
