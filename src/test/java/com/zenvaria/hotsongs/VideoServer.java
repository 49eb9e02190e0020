package com.zenvaria.hotsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the video server: a small HTTP server on 127.0.0.1. /tiktok/NAME answers the same
 * video bytes for every NAME but "missing.mp4" (404); /moved/NAME redirects there with a 302.
 */
class VideoServer implements AutoCloseable {
    final byte[] video = new byte[20000];
    /** When set, a video body stops after its first 4096 bytes until this opens. */
    volatile CountDownLatch gate;
    private final HttpServer server;

    VideoServer() throws IOException {
        new Random(7).nextBytes(video);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tiktok/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith("/missing.mp4")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, video.length);
                OutputStream body = exchange.getResponseBody();
                body.write(video, 0, 4096);
                body.flush();
                try {
                    if (gate != null && !gate.await(10, TimeUnit.SECONDS)) {
                        throw new IOException("gate never opened");
                    }
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                body.write(video, 4096, video.length - 4096);
            }
            exchange.close();
        });
        server.createContext("/moved/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/moved/".length());
            exchange.getResponseHeaders().add("Location", base() + name);
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.start();
    }

    /** The base address of the videos, as the app's "cdn" setting takes it. */
    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/tiktok/";
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
