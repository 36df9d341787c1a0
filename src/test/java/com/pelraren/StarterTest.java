/*
 * Drives Starter.main against a real local port and checks what it prints. startMain picks a free
 * port, sends System.out into the printed buffer and runs main on its own thread. send then
 * connects to that port, retrying while the connection is refused. startMain must run before send,
 * because send reads the port it stores. restoreStreams puts the original System.out and
 * System.err back after each test.
 */
package com.pelraren;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.After;
import org.junit.Test;

public class StarterTest {

    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @After
    public void restoreStreams() {
        System.setOut(out);
        System.setErr(err);
    }

    private int port;

    private Thread startMain() throws Exception {
        // Binding to port 0 lets the system choose an unused port, and closing it frees the port
        // for main to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setOut(new PrintStream(printed, true));
        Thread main = new Thread(() -> Starter.main(new String[] {String.valueOf(port)}));
        main.start();
        return main;
    }

    private void send(String... lines) throws Exception {
        // Makes at most 101 attempts 50 ms apart, about 5 seconds, since main may not be listening
        // yet; the last refusal is rethrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", port)) {
                // Autoflush sends each println at once, before the socket closes.
                PrintWriter writer = new PrintWriter(socket.getOutputStream(), true);
                for (String line : lines) {
                    writer.println(line);
                }
                return;
            } catch (ConnectException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test(timeout = 20000)
    public void servesClientsInTurnUntilOffpls() throws Exception {
        Thread main = startMain();

        send("one", "two");
        while (!printed.toString().contains("Configure log ended")) {
            Thread.sleep(20);
        }
        // Lines after offpls in the same connection are still expected in the output, as the loop
        // below checks.
        send("three", "offpls", "four");
        main.join(10000);

        assertFalse(main.isAlive());
        for (String line : new String[] {"one", "two", "three", "offpls", "four"}) {
            assertTrue(printed.toString().contains("String = " + line));
        }
        assertTrue(printed.toString().contains("End main"));
    }

    @Test(timeout = 20000)
    public void resetConnectionReleasesPort() throws Exception {
        // Discards System.err for this test only, since restoreStreams puts it back.
        System.setErr(new PrintStream(new ByteArrayOutputStream(), true));
        Thread main = startMain();
        while (!printed.toString().contains("Socket was created")) {
            Thread.sleep(20);
        }
        try (Socket socket = new Socket("localhost", port)) {
            // Linger on with a zero timeout makes close send a TCP reset instead of a normal
            // close.
            socket.setSoLinger(true, 0);
            socket.getOutputStream().write('x');
        }
        main.join(10000);
        assertFalse(main.isAlive());
        // Binding the port again throws BindException if main still holds it, which fails the
        // test.
        new ServerSocket(port).close();
    }

    @Test(timeout = 10000)
    public void portInUseIsReported() throws Exception {
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        System.setErr(new PrintStream(errors, true));
        // Holding the port makes main's bind fail; main runs on this thread and must still return
        // and print End main.
        try (ServerSocket held = new ServerSocket(0)) {
            Starter.main(new String[] {String.valueOf(held.getLocalPort())});
        }
        assertTrue(printed.toString().contains("End main"));
        assertTrue(errors.toString().contains("IOException in the configureLog"));
    }
}
