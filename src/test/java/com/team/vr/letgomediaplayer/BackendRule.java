/*
 * JUnit rule that gives each test a fresh temporary data folder and a stub backend serving it.
 * before writes a default backend.properties and after stops the server. Tests add or overwrite
 * files through file, which the backend reads on later requests, and inspect what the app sent
 * through requests.
 */
package com.team.vr.letgomediaplayer;

import org.junit.rules.ExternalResource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.StubBackend;

/** The stub backend on a data folder of the test's own, running for one test. */
public class BackendRule extends ExternalResource {

    Path data;
    StubBackend backend;

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("backend");
        // Default settings that every test starts from; tests overwrite this file to refuse access
        // or to add keys.
        file("backend.properties", "allowed=127.0.0.1\nreferer=http://localhost/\n");
        backend = new StubBackend(data);
        backend.start();
    }

    @Override
    protected void after() {
        backend.stop();
    }

    BackendRule file(String path, String content) throws IOException {
        return file(path, content.getBytes(StandardCharsets.UTF_8));
    }

    BackendRule file(String path, byte[] content) throws IOException {
        Path file = data.resolve(path);
        // Creates parent folders, so nested paths such as channel/NAME.php or replies/NAME work.
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        // Returns the rule so several writes can be chained.
        return this;
    }

    /** The logged requests for this path, oldest first. */
    List<StubBackend.Request> requests(String path) {
        List<StubBackend.Request> found = new ArrayList<>();
        for (StubBackend.Request request : backend.requests()) {
            // Exact path match; requests come back in the backend's log order.
            if (request.path.equals(path)) {
                found.add(request);
            }
        }
        return found;
    }
}
