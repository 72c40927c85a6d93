/*
 * Tests httpGetAsync against a local server: the body, or an empty reply when the request fails,
 * should reach the engine on the next frame with the pointer value given by the caller. Each test
 * idles the main looper so the request completes, then runs one frame.
 */
package com.dalsavel.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

public class HttpTest extends GameTestBase {
    private String lastReply() {
        // The reply is expected to be the second-to-last engine message, with one more logged
        // after it during the frame.
        return engine().get(engine().size() - 2);
    }

    @Test
    public void theBodyReachesTheEngineWithItsPtrOnTheNextFrame() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "hello".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            activity.httpGetAsync("http://127.0.0.1:" + server.getAddress().getPort() + "/", 42);
            idle();
            frame();
        } finally {
            server.stop(0);
        }
        // A successful reply logs a newline after the body, while the failed one below has none.
        assertEquals("native_notify_httpget content=hello\n ptr=42", lastReply());
    }

    @Test
    public void aFailedRequestSendsAnEmptyReplyWithItsPtr() throws Exception {
        // Binds and then closes a socket to get a local port nothing listens on, so the connection
        // is refused.
        ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int closedPort = socket.getLocalPort();
        socket.close();
        activity.httpGetAsync("http://127.0.0.1:" + closedPort + "/", 7);
        idle();
        frame();
        assertEquals("native_notify_httpget content= ptr=7", lastReply());
    }
}
