// Stands in for the crash-report share service at crash-share.example: POST /api/crash {content, meta}
// answers {url, id}; a body over the size limit gets 413. GET /c/<id> shows a shared report.

import com.sun.net.httpserver.HttpExchange;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class CrashShare {
    static final int MAX_BODY = 4 * 1024 * 1024;
    static final Map<String, String> REPORTS = new ConcurrentHashMap<>();
    static final AtomicInteger NEXT = new AtomicInteger(1000);

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api/crash") && ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readNBytes(MAX_BODY + 1);
            if (body.length > MAX_BODY) { Stubs.json(ex, 413, Stubs.map("error", "Report too large")); return; }
            Map<String, Object> b = Stubs.Json.obj(Stubs.Json.parse(new String(body, java.nio.charset.StandardCharsets.UTF_8)));
            String content = Stubs.Json.str(b.get("content"), "");
            if (content.isBlank()) { Stubs.json(ex, 400, Stubs.map("error", "content is missing")); return; }
            String id = Integer.toString(NEXT.getAndIncrement(), 36);
            REPORTS.put(id, content);
            Stubs.json(ex, 201, Stubs.map("id", id, "url", "https://crash-share.example/c/" + id));
        } else if (path.startsWith("/c/") && REPORTS.containsKey(path.substring(3))) {
            Stubs.send(ex, 200, "text/plain; charset=utf-8", Stubs.utf8(REPORTS.get(path.substring(3))));
        } else Stubs.json(ex, 404, Stubs.map("error", "Not found"));
    }
}
