package beldetia.marvin.services.imageimport;

import beldetia.marvin.io.util.OSRA;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Small replacement of the image import web service, which cannot be had: an HTTP server on
 * 127.0.0.1 that answers a POSTed image with the SDF text that osra makes of it.
 */
public class ImageImportServer {
    private final HttpServer server;

    private ImageImportServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on the port (0 picks a free one). */
    public static ImageImportServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ImageImportServer::handle);
        s.start();
        return new ImageImportServer(s);
    }

    /** POST: the body is an image, the answer its SDF (500 when osra fails); else 405. */
    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] image = ex.getRequestBody().readAllBytes();
            int code = 200;
            byte[] answer;
            try {
                answer = OSRA.readSDFFromStream(new ByteArrayInputStream(image))
                        .getBytes(StandardCharsets.UTF_8);
            } catch (IOException e) {
                code = 500;
                answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", "chemical/x-mdl-sdfile; charset=UTF-8");
            ex.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
            if (answer.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
        } finally {
            ex.close();
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The URL to post images to. */
    public String getURL() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Starts the service on the port given as argument (default any) and prints its URL. */
    public static void main(String[] args) throws IOException {
        ImageImportServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(s.getURL());
    }
}
