/*
 * Launches StandInServer as a separate Java process on a free loopback port and waits until that
 * port accepts connections. It then sets the system properties holding the activation and log
 * URLs. close clears them and stops the process.
 */
package com.brasalio.wifiswitcher;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts stubs/StandInServer.java as its README says, on a free port of 127.0.0.1, and points the
 * app's licence check and log upload at it.
 */
class StandIn implements AutoCloseable {

    final File folder;
    private final Process process;

    StandIn(File folder) throws IOException, InterruptedException {
        this.folder = folder;
        int port;
        // Port 0 asks the OS for a free port, and the socket is closed at once so the child
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "stubs/StandInServer.java", Integer.toString(port), folder.getPath())
                .redirectErrorStream(true).redirectOutput(new File(folder, "stand-in.log")).start();
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls every 100 ms for up to 30 s, giving up early with the last connection error if the
        // process has exited.
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException notYet) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) throw notYet;
                Thread.sleep(100);
            }
        }
        // Set only after the server answers, so a failed start leaves the properties unset.
        System.setProperty("wifiswitcher.activation.url", "http://127.0.0.1:" + port + "/api/devices");
        System.setProperty("wifiswitcher.log.url", "http://127.0.0.1:" + port + "/api/logs");
    }

    String log() throws IOException {
        // Reads the whole file again on each call, so it includes lines written since the last
        // read.
        return new String(java.nio.file.Files.readAllBytes(new File(folder, "stand-in.log").toPath()));
    }

    @Override
    public void close() {
        System.clearProperty("wifiswitcher.activation.url");
        System.clearProperty("wifiswitcher.log.url");
        process.destroy();
    }
}
