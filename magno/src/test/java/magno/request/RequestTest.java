/*
 * Tests Request against a local HttpServer that answers with the method, the raw query and the
 * body, followed by a line "fin". The execute helper builds a GET request with two URL parameters
 * and waits up to 30 seconds for the listener, which receives the request id and the answer. Also
 * checks RequestUtils.checkNetworkStatus for a reachable and an unresolvable host.
 */
package magno.request;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import magno.FxToolkit;

import org.junit.jupiter.api.Test;

class RequestTest {

    @Test
    void sendsTheEncodedParametersAndHandsTheAnswerToTheListener() throws Exception {
        FxToolkit.start();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The answer shows exactly what the request sent: method, raw query and body.
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\nfin").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        try {
            // "a+b=c d" is form-encoded as a%2Bb%3Dc+d, with + as %2B, = as %3D and the space as
            // +; the body is empty, so the first line ends right after the space.
            String[] result = execute("http://127.0.0.1:" + server.getAddress().getPort());
            assertEquals("check", result[0]);
            // GET carries the parameters in the URL; each line of the answer ends in \r
            assertEquals("GET controller=config&params=a%2Bb%3Dc+d \rfin\r", result[1]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aFailedRequestGivesANullResult() throws Exception {
        FxToolkit.start();
        // Nothing listens on port 1, so the listener still gets called, with a null answer.
        assertNull(execute("http://127.0.0.1:1")[1]);
    }

    @Test
    void hostReachability() {
        // The loopback address counts as reachable.
        assertTrue(RequestUtils.checkNetworkStatus("127.0.0.1"));
        // Not in the hosts file that the tests run with
        assertFalse(RequestUtils.checkNetworkStatus("no.such.host.example"));
    }

    static String[] execute(String url) throws Exception {
        CompletableFuture<String[]> result = new CompletableFuture<>();
        Request request = new Request();
        // The listener's identifier and answer are packed into one array so that a single future
        // carries both.
        request.setListener((identifier, answer) -> result.complete(new String[] {identifier, answer}));
        request.setRequestID("check");
        request.setRequestMethod(Request.GET);
        request.setURL(url);
        request.setURLParameter("controller", "config");
        request.setURLParameter("params", "a+b=c d");
        // execute returns true even for a request that later fails, as the port 1 case shows.
        assertTrue(request.execute());
        return result.get(30, TimeUnit.SECONDS);
    }

}
