/*
 * Runs a JDK HttpServer on a loopback port chosen by the system, answering each request with the
 * next queued XML string and recording its method, URI, body and PAGE-SIZE header in requests.
 * Tests queue answers with reply() before the call under test, give host() to the app as the
 * server address, and call stop() when done.
 */
package com.telnerex.mobile.base;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A loopback HTTP server for tests of the service layer: answers each request with the next
 * queued XML reply and keeps what the app sent.
 */
final class ReplyServer {

    static final class Request {
        String method;
        String path;
        String body;
        String pageSize;
    }

    final List<Request> requests = new ArrayList<>();
    private final Deque<String> replies = new ArrayDeque<>();
    private final HttpServer server;

    ReplyServer() throws Exception {
        // Port 0 lets the system pick a free port, which host() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().toString();
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            request.pageSize = exchange.getRequestHeaders().getFirst("PAGE-SIZE");
            String reply;
            // The handler runs on the server's thread while tests queue answers from their own, so
            // recording and dequeuing share the lock that reply() takes on this object.
            synchronized (this) {
                requests.add(request);
                reply = replies.isEmpty() ? "" : replies.poll();
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            // An empty answer is sent with length -1, which HttpServer treats as no body; a length
            // of 0 would instead start a chunked body.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    synchronized void reply(String xml) {
        replies.add(xml);
    }

    String host() {
        return "localhost:" + server.getAddress().getPort();
    }

    void stop() {
        server.stop(0);
    }
}
