/*
 * Reads the port from the first command-line argument and runs LogReceiver.configureLog on it,
 * printing any IOException to both error and standard output.
 */
package com.pelraren;

import java.io.IOException;

public class Starter {

    public static void main(String[] args) {

        System.out.println("Start main");

        LogReceiver logReceiver = new LogReceiver();
        try {
            // Parse failures and a missing argument throw unchecked exceptions, which this catch
            // does not handle.
            int port = Integer.parseInt(args[0]);
            System.out.println("port = " + port);
            logReceiver.configureLog(port);
        } catch (IOException e) {
            System.err.println("IOException in the configureLog: " + e.getMessage() + ";" + e);
            e.printStackTrace();
            e.printStackTrace(System.out);
        }

        System.out.println("End main");
    }
}
