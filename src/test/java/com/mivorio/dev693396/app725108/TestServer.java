/*
 * Port 0 lets the OS pick a free port, which url reads back. The handler answers every request
 * under the path with the fixed status, Content-Type and body.
 */
package com.mivorio.dev693396.app725108;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** An HTTP server on 127.0.0.1 that answers one path with the body and type a test gives. */
final class TestServer implements AutoCloseable {
    private final HttpServer server;

    TestServer(String path, int status, String contentType, byte[] body) throws IOException {
        // A backlog of 0 leaves the connection queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // With HttpServer a length of 0 means a chunked response, so an empty body is still
            // sent as a valid chunked reply.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // No executor is set, so requests are handled on the server's own thread.
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 closes the server without waiting for exchanges in progress.
        server.stop(0);
    }
}
