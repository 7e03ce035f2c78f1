// Shared part of the HTTP stand-in servers (shop, tiles, weather): listening on loopback and answering.
package com.taldatra.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP server on 127.0.0.1 that hands every request to {@link #handle}; the stand-in servers
 * read their data from a file that ships beside their class, or from one given to their main.
 */
public abstract class LoopbackHttpServer {

    private HttpServer mServer;

    /** Answers one request. */
    protected abstract void handle(HttpExchange exchange) throws IOException;

    /** Listens on 127.0.0.1 at the port, or at a free one for 0. */
    public synchronized void start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public synchronized int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The base URL to give the app (the host setting). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** The data file that ships beside the owner class. */
    protected static Reader bundled(Class<?> owner, String name) throws IOException {
        InputStream in = owner.getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " is not on the class path");
        }
        return new InputStreamReader(in, StandardCharsets.UTF_8);
    }

    /** The data file named on the command line. */
    protected static Reader file(String path) throws IOException {
        return new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
    }

    /** Starts the server at the port of args[0] (or the default) and says where. */
    protected static void serve(LoopbackHttpServer server, String[] args, int defaultPort, String what) throws IOException {
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : defaultPort);
        System.out.println(what + " stand-in at " + server.getBaseUrl());
    }

    protected static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
