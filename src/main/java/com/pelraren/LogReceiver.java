/*
 * Runs a line-based TCP text receiver that prints every received line to standard output. Each
 * pass of the loop binds a fresh server socket, serves exactly one client until it disconnects,
 * then closes both sockets. Passes repeat until a client sends the stop line.
 */
package com.pelraren;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class LogReceiver {

    public void configureLog(int port) throws IOException {

        boolean receiveLog = true;
        while (receiveLog) {

            System.out.println("Trying to create server socket with port = " + port);
            // The port is bound again on every pass, which works because the finally block closes
            // the previous socket first.
            ServerSocket serverSocket = new ServerSocket(port);
            System.out.println("Socket was created");

            // Blocks until a client connects; only this one client is read on this pass.
            Socket client = serverSocket.accept();
            System.out.println("New connection accepted");

            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));

            String inputLine = null;

            try {
                // readLine returns null once the client closes its side.
                while ((inputLine = in.readLine()) != null) {
                    System.out.println("String = " + inputLine);
                    if (inputLine.equals("offpls")) {
                        // stop command: no new connection is accepted after this one ends
                        receiveLog = false;
                    }
                }

                System.out.println("End of the reading");
            } finally {
                in.close();
                client.close();
                System.out.println("Con closed");

                serverSocket.close();
                System.out.println("Configure log ended");
            }
        }
    }

    public void startReceiver() {

    }
}
