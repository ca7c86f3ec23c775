// Stands in for the frames server: serves the frame PNGs of a folder; the app reaches it as its HTTP proxy.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import javax.imageio.ImageIO;

// java stubs.FramesServer [port]  (-Dframes.dir=folder of <id>.png large frames, default ./frames; port default 8079)
public class FramesServer {
    private static File dir;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("frames.port", "8079"));
        dir = new File(System.getProperty("frames.dir", "frames"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", FramesServer::handle);
        server.start();
        System.out.println("Frames server on 127.0.0.1:" + port + " serving " + dir.getAbsolutePath());
    }

    // As a proxy the request URI is absolute (http://app.example/getFrames?...); getPath() is the same either way.
    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        String type = null;
        if (exchange.getRequestMethod().equals("GET") && path.equals("/getFrames")) {
            body = frameList(exchange.getRequestHeaders().getFirst("Host")).getBytes("UTF-8");
            type = "application/json";
        } else if (exchange.getRequestMethod().equals("GET") && path.equals("/getFrame")) {
            body = frame(param(query, "id"), param(query, "size"));
            type = "image/png";
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
        exchange.close();
    }

    private static String frameList(String host) throws IOException {
        File[] files = dir.listFiles((d, name) -> name.endsWith(".png"));
        Arrays.sort(files);
        StringBuilder json = new StringBuilder("[");
        for (int i = 0; i < files.length; i++) {
            BufferedImage large = ImageIO.read(files[i]);
            String id = files[i].getName().substring(0, files[i].getName().length() - 4);
            json.append(i > 0 ? ",\n " : "").append("{\"url\": \"http://").append(host).append("/getFrame?id=").append(id)
                    .append("\", \"width\": ").append(large.getWidth()).append(", \"height\": ").append(large.getHeight())
                    .append(", \"lock_group\": 0}");
        }
        return json.append("]").toString();
    }

    // Large at its own size; medium and thumbnail in the built-in frames' proportions (360x480 -> 150x200 -> 72x96).
    private static byte[] frame(String id, String size) throws IOException {
        if (id == null || id.contains("/") || !new File(dir, id + ".png").isFile()) return null;
        BufferedImage large = ImageIO.read(new File(dir, id + ".png"));
        int w = large.getWidth(), h = large.getHeight();
        if ("medium".equals(size)) {
            w = w * 150 / 360;
            h = h * 150 / 360;
        } else if ("thumbnail".equals(size)) {
            w = w / 5;
            h = h / 5;
        } else if (!"large".equals(size)) {
            return null;
        }
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        scaled.createGraphics().drawImage(large.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scaled, "png", png);
        return png.toByteArray();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }
}
