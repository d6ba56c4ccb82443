/*
 * Starts a launcher Ui on a fresh temporary home, with its HTTP server, and drives it the way the
 * page does. send issues raw requests. post wraps a JSON body and fails the test on any status
 * other than 200. await polls the task list until a started task leaves the running state. close
 * stops the server and leaves the temporary home on disk.
 */
package com.welmebex.launcher;

import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

/** A started launcher on a scratch home, reached through its page's routes as the page does. */
final class Page implements AutoCloseable {
    static final HttpClient HTTP = HttpClient.newHttpClient();
    final Path home;
    final Ui ui;
    final HttpServer server;

    Page() throws Exception {
        home = Files.createTempDirectory("welmebex-home");
        ui = new Ui(home);
        // send always reads the port back from the server's address, so requests reach whatever
        // port serve bound.
        server = ui.serve(0);
    }

    HttpResponse<String> send(String method, String path, String body) throws Exception {
        var request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Posts to /api/<route> and gives the parsed answer; fails the test on an error status. */
    Object post(String route, Object body) throws Exception {
        var r = send("POST", "/api/" + route, Json.write(body));
        if (r.statusCode() != 200) throw new AssertionError(route + " answered " + r.statusCode() + ": " + r.body());
        return Json.parse(r.body());
    }

    /** Waits for a task to end and gives its last snapshot. */
    java.util.Map<String, Object> await(Object started) throws Exception {
        String id = Json.str(Json.obj(started).get("task"));
        // 600 polls 100 ms apart give a task about a minute to end before the test fails.
        for (int i = 0; i < 600; i++) {
            for (Object t : Json.arr(Json.parse(send("GET", "/api/tasks", null).body()))) {
                var m = Json.obj(t);
                // A task that is still listed as running keeps the loop polling, and so does a
                // task id that is absent from the list.
                if (id.equals(m.get("id")) && !"running".equals(m.get("state"))) return m;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("task " + id + " did not end");
    }

    @Override
    public void close() { server.stop(0); }
}
