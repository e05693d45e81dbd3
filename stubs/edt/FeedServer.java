// Stand-in for the timetable server at edt.example, which can't be reached here: an HTTPS server
// on 127.0.0.1:443 that answers /api.php?res=<id> with an RSS 2.0 feed built, on each request,
// from the events of that resource in a data file (stubs/timetable.txt, or -Dfeed.data=<file>).
// Its key comes from -Djavax.net.ssl.keyStore; the build makes it and a hosts file for edt.example.
package edt;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.net.ssl.SSLContext;

public class FeedServer {

    private static HttpsServer server;

    /** Starts the server once per JVM. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/api.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = feed(query == null ? "" : query.replaceFirst("^res=", "")).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * Each data line is: resource id|date|start|end|title|location lines..., with the date as
     * dd/MM/yyyy or as a number of days from today (+0, +1, -1), and times as 08h30.
     */
    static String feed(String res) throws java.io.IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>Planning ADE</title>");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("feed.data", "stubs/timetable.txt")))) {
            String[] f = line.split("\\|");
            if (line.startsWith("#") || f.length < 5 || !f[0].equals(res)) {
                continue;
            }
            StringBuilder desc = new StringBuilder("Le " + date(f[1]) + " " + f[2] + " à " + f[3]);
            for (int i = 5; i < f.length; i++) {
                desc.append("<br/>").append(f[i]);
            }
            rss.append("<item><title>").append(escape(f[4])).append("</title><description>")
                    .append(escape(desc.toString())).append("</description></item>");
        }
        return rss.append("</channel></rss>").toString();
    }

    private static String date(String field) {
        if (!field.matches("[+-]\\d+")) {
            return field;
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, Integer.parseInt(field.replace("+", "")));
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ROOT).format(day.getTime());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
