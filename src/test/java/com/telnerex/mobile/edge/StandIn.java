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

    /** properties: more of the stand-in's settings, as "-Dname=value". */
    StandIn(int tokenSeconds, String... properties) throws Exception {
        java.util.List<String> command = new java.util.ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.add("-Dstandin.tokenSeconds=" + tokenSeconds);
        command.addAll(java.util.Arrays.asList(properties));
        command.addAll(java.util.Arrays.asList("-cp", "target/test-classes", "standin.StandInServer", "0"));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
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
