/*
 * Launches the Python keygen stub server at most once per test JVM and hands its port to every
 * caller. port() starts it lazily under the class lock. start() reserves a free port and passes it
 * and the admin settings to the script through its environment. It sends the script's output to
 * target/keygen-stub.log and polls until the port accepts a connection. A shutdown hook ends the
 * process when the JVM exits.
 */
package com.ixleria.app.client;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/keygen_server.py once for the test JVM, on a free port, with the admin settings
 * below; the program is pointed at it through ApiTestBase.
 */
final class KeygenStub {

    static final String ACCOUNT = "test-account";
    static final String EMAIL = "admin@example.com";
    static final String PASSWORD = "test-password";

    private static int port;

    private KeygenStub() {
    }

    /**
     * Zero marks a server not yet started, and synchronized makes parallel callers share one
     * process. A failed start leaves zero, so the next call tries again.
     */
    static synchronized int port() {
        if (port == 0) {
            try {
                port = start();
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("the Keygen stand-in did not start", e);
            }
        }
        return port;
    }

    private static int start() throws IOException, InterruptedException {
        int freePort;
        // Binding port 0 lets the OS pick a free port, which the try block releases at once so the
        // script can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/keygen_server.py")
                .redirectErrorStream(true)
                .redirectOutput(new File("target/keygen-stub.log"));
        builder.environment().put("NGINX_PORT", String.valueOf(freePort));
        builder.environment().put("KEYGEN_ACCOUNT_ID", ACCOUNT);
        builder.environment().put("KEYGEN_ADMIN_EMAIL", EMAIL);
        builder.environment().put("KEYGEN_ADMIN_PASSWORD", PASSWORD);
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Tries up to 100 times, each with a 200 ms connect timeout and then a 100 ms pause, so
        // about ten seconds or more pass before it gives up; the first accepted connection returns
        // the port.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", freePort), 200);
                return freePort;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new IOException("nothing listens on port " + freePort);
    }
}
