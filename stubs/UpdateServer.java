/*
 * Stand-in for the update server (sync.updates.example and files.updates.example), for this
 * machine only: listens on 127.0.0.1 port 80 (stubs/hosts points both names here). A request with
 * controller=config, action=check_updates and params = the DES-encrypted {"dvs_id": ...} is
 * answered {"response": encrypted {"success":true,"data":{"versions":{"sync":VERSION}}}}; one it
 * cannot read, or any with VERSION "none", gets {"success":false}. The parameters are read from the
 * URL and the form body. /software/sync/fs.zip is the zip of FOLDER (404 without it).
 * Usage: java -cp fsu/target/fsu.jar stubs/UpdateServer.java VERSION [FOLDER]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import fs.utils.security.EncryptDecryptStringWithDES;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateServer {

    public static void main(String[] args) throws Exception {
        final Integer version = "none".equals(args[0]) ? null : Integer.valueOf(args[0]);
        final byte[] zip = args.length > 1 && Files.isDirectory(Paths.get(args[1])) ? zip(Paths.get(args[1])) : null;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = form(exchange.getRequestURI().getRawQuery() + "&" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject answer = new JSONObject().put("success", false);
            try {
                JSONObject params = new JSONObject(EncryptDecryptStringWithDES.decrypt(form.getOrDefault("params", "")));
                if ("config".equals(form.get("controller")) && "check_updates".equals(form.get("action")) && params.has("dvs_id") && version != null) {
                    answer = new JSONObject("{\"success\":true,\"data\":{\"versions\":{\"sync\":" + version + "}}}");
                }
                System.out.println("UpdateServer: check_updates " + params);
            } catch (JSONException ex) {
                System.out.println("UpdateServer: unreadable request " + form);
            }
            send(exchange, 200, new JSONObject().put("response", EncryptDecryptStringWithDES.encrypt(answer.toString())).toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/software/sync/fs.zip", exchange -> {
            System.out.println("UpdateServer: fs.zip " + (zip != null ? zip.length + " bytes" : "none"));
            exchange.getRequestBody().readAllBytes();
            send(exchange, zip != null ? 200 : 404, zip != null ? zip : new byte[0]);
        });
        server.start();
        System.out.println("UpdateServer: version " + version + " on 127.0.0.1:80");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] key_value = pair.split("=", 2);
            if (key_value.length == 2) {
                form.put(key_value[0], URLDecoder.decode(key_value[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
            for (Path file : files) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

}
