/*
 * Runs CustomRestApiGET against a throwaway local HTTP server whose reply depends only on the
 * request URI. This checks that the repository-id lookup and the manifest-entry lookup return the
 * matching value, or null when nothing matches. Each test gets its own server from startServer,
 * and stopServer shuts it down afterwards.
 */
package restUtils.calls;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class CustomRestApiGETTest {

    private HttpServer server;
    private String baseUrl;

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so the real port is only known after start and
        // is read into baseUrl there.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String uri = exchange.getRequestURI().toString();
            // Replies are chosen by URI suffix. The "Repo One" branch only matches if the client
            // form-encodes the space as '+'. Any other search term gets an empty result list, and
            // a URI without searchTerm gets the manifest XML.
            String body = uri.endsWith("searchTerm=repo") ? "{\"searchResults\":[{\"id\":41,\"name\":\"repo-one\"},"
                    + "{\"id\":42,\"name\":\"repo\"}]}"
                    : uri.endsWith("searchTerm=Repo+One") ? "{\"searchResults\":[{\"id\":43,\"name\":\"Repo One\"}]}"
                    : uri.contains("searchTerm=") ? "{\"searchResults\":[]}"
                    : "<manifest><id>A1</id><name>Bitbucket</name></manifest>";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is given up front because the whole body is already in bytes, so no
            // chunked encoding is used.
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        // A zero delay closes the server at once, so the next test starts on a fresh port.
        server.stop(0);
    }

    @Test
    void getAndParseRepoIdGivesTheIdOfTheResultWithTheNameOrNull() {
        CustomRestApiGET get = new CustomRestApiGET();
        // Both results contain "repo", but "repo-one" (41) comes first, so getting 42 shows the
        // lookup matches the whole name rather than taking the first hit.
        assertEquals("42", get.getAndParseRepoId(baseUrl, "repo", Map.of()));
        assertEquals("43", get.getAndParseRepoId(baseUrl, "Repo One", Map.of()));
        // "other" falls into the empty-results branch, so there is no name to match and null is
        // expected.
        assertNull(get.getAndParseRepoId(baseUrl, "other", Map.of()));
    }

    @Test
    void getManifestEntryGivesTheEntryOrNull() {
        CustomRestApiGET get = new CustomRestApiGET();
        String manifestUrl = baseUrl + "/rest/applinks/2.0/manifest";
        // The manifest URL carries no searchTerm, so it gets the XML reply, which has an id and a
        // name but no typeId element.
        assertEquals("A1", get.getManifestEntry("t1", manifestUrl, "id"));
        assertEquals("Bitbucket", get.getManifestEntry("t1", manifestUrl, "name"));
        assertNull(get.getManifestEntry("t1", manifestUrl, "typeId"));
    }
}
