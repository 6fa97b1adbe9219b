/*
 * Starts the SocketCon server on port 5000 and checks its answers, one connection per message. The
 * wait before a retry is shortened through reflection, and the port is held briefly at start to
 * force one retry. ask retries until the server listens and reads the answer until the server
 * closes the connection.
 */
package magno.socket;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import magno.FxToolkit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SocketConTest {

    @Test
    void answersTheFixedQuestionsAndHandsJsonToControllers() throws Exception {
        FxToolkit.start();
        // The port is taken at start: the server tries again after its wait, here half a second
        Field wait = SocketCon.class.getDeclaredField("resetSocketTime");
        wait.setAccessible(true);
        wait.setInt(null, 500);
        // While the port is held, the server's first bind fails; closing it after 3 seconds lets
        // the retry succeed.
        try (ServerSocket taken = new ServerSocket(5000)) {
            SocketCon.start();
            Thread.sleep(3000);
        }

        // A fixed question gets a fixed reply.
        assertEquals("drivingisnice!", ask("isnicedriving?"));
        // The board controller's show action answers with an empty JSON object.
        assertEquals("{}", ask("{\"controller\":\"board\",\"action\":\"show\",\"data\":{}}"));
        // A controller without a handler gives success "false" as a string and error code "100".
        JSONObject undefined = new JSONObject(ask("{\"controller\":\"user\",\"action\":\"show\",\"data\":{}}"));
        assertEquals("false", undefined.getString("success"));
        assertEquals("100", undefined.getJSONObject("error").getString("code"));
        // JSON without an action gets the same fixed reply as text that is not JSON.
        assertEquals("ilovedriving", ask("{\"controller\":\"board\"}"));
        assertEquals("ilovedriving", ask("hola"));
    }

    /* One line to the server on port 5000, the whole answer back */
    static String ask(String message) throws Exception {
        // At most 51 tries 100 ms apart, about 5 seconds, before the last connection error is
        // thrown.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 5000)) {
                OutputStream out = socket.getOutputStream();
                out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
                return new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException not_listening_yet) {
                if (tries == 50) {
                    throw not_listening_yet;
                }
                Thread.sleep(100);
            }
        }
    }

}
