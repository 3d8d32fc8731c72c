// Stand-in for the app's update server (/ottKDTS/1.jsp and the APK it names): the version comes
// from a data file (stubs/server/update.properties unless update.file says otherwise), read at
// each request.
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class UpdateServer {
    private final HttpServer server;
    private final Path dataFile;

    UpdateServer(String origin, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        server = Http.listen(origin);
        server.createContext("/ottKDTS/", this::serve);
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Properties data = new Properties();
        try (Reader in = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(in);
        }
        String name = ex.getRequestURI().getPath().substring("/ottKDTS/".length());
        if ("1.jsp".equals(name)) {
            JSONObject r = new JSONObject();
            r.put("versionInfo", data.getProperty("versionInfo"));
            r.put("versionId", data.getProperty("versionId"));
            r.put("versionUrl", "http://" + ex.getRequestHeaders().getFirst("Host") + "/ottKDTS/" + data.getProperty("apk"));
            Http.json(ex, r);
        } else if (name.equals(data.getProperty("apk"))) {
            // a placeholder package: a zip holding the version data
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(buf)) {
                zip.putNextEntry(new ZipEntry("version.properties"));
                data.store(zip, null);
                zip.closeEntry();
            }
            Http.send(ex, 200, "application/vnd.android.package-archive", buf.toByteArray());
        } else {
            Http.send(ex, 404, "text/plain", new byte[0]);
        }
    }
}
