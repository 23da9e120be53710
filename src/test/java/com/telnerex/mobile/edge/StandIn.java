package com.telnerex.mobile.edge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the server stand-in (stubs/server) in a process of its own on a free loopback port, as
 * README's command does, for the tests of one class.
 */
final class StandIn {

    private final Process process;
    final int port;

    StandIn(int tokenSeconds) throws Exception {
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstandin.tokenSeconds=" + tokenSeconds, "-cp", "target/test-classes", "standin.StandInServer", "0")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        Matcher matcher = Pattern.compile("localhost:(\\d+)").matcher(String.valueOf(line));
        if (!matcher.find()) {
            throw new IllegalStateException("stand-in did not start: " + line);
        }
        port = Integer.parseInt(matcher.group(1));
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // the request log is not needed
                }
            } catch (Exception ignored) {
                // the process ended
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    String host() {
        return "localhost:" + port;
    }

    void stop() {
        process.destroy();
    }
}
