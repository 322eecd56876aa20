/*
 * Runs the plug-in's REST endpoint beside a Bamboo REST imitation on a new local HttpServer for
 * every test, and checks the status and JSON answer of the admin and linkRepository calls. Each
 * test gets a new in-memory credential store from BambooStandIn.serve, so credentials stored by
 * one test never reach another. Only storedCredentialsLinkARepository relies on an admin call,
 * made earlier in that same test.
 */
package restUtils.endpoints;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.BambooStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BalraRestApiEndpointTest {

    private HttpServer server;
    private String bambooUrl;

    @BeforeEach
    void startHost() throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // PROJ is the only project key the imitation accepts when a repository is added to a
        // project; any other key gets 404 at that step.
        BambooStandIn.serve(server, "PROJ");
        server.start();
        bambooUrl = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopHost() {
        server.stop(0);
    }

    private HttpResponse<String> post(String call, String json) throws Exception {
        return HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create(bambooUrl + "/rest/balra/1.0/balra/" + call))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The credentials text is pasted unchanged before the closing brace, so it must be empty or
     * begin with a comma.
     */
    private String linkRequest(String projectKey, String credentials) {
        return "{\"bamboo_project_key\":\"" + projectKey + "\",\"app_link_name\":\"Bitbucket\",\"app_link_id\":\"A1\","
                + "\"ssh_clone_url\":\"ssh://git@localhost:7999/BB/repo-one.git\"" + credentials + "}";
    }

    @Test
    void storedCredentialsLinkARepository() throws Exception {
        HttpResponse<String> admin = post("admin",
                "{\"admin_token\":\"t1\",\"bamboo_server_url\":\"" + bambooUrl + "\"}");
        assertEquals(200, admin.statusCode());
        assertEquals("Credentials stored.", admin.body());

        HttpResponse<String> link = post("linkRepository", linkRequest("PROJ", ""));
        assertEquals(200, link.statusCode(), link.body());
        JsonObject answer = new Gson().fromJson(link.body(), JsonObject.class);
        assertTrue(answer.get("isValidRequest").getAsBoolean());
        JsonArray responses = answer.getAsJsonArray("responses");
        assertEquals(3, responses.size());
        // Integer division by 100 turns any code from 200 to 299 into 2, so each of the three
        // steps must have got a success status.
        responses.forEach(response -> assertEquals(2, response.getAsJsonObject().get("responseCode").getAsInt() / 100));
    }

    @Test
    void adminRefusesEmptyOrMissingValuesAndMalformedJson() throws Exception {
        // An empty token, a missing server URL and truncated JSON must each give 500.
        for (String json : new String[] {"{\"admin_token\":\"\",\"bamboo_server_url\":\"u\"}",
                "{\"admin_token\":\"t1\"}", "{\"admin_token\":"}) {
            assertEquals(500, post("admin", json).statusCode(), json);
        }
    }

    @Test
    void linkRepositoryWithoutCredentialsAnswers401() throws Exception {
        // No admin call was made against this test's new store, so the endpoint answers 401.
        HttpResponse<String> link = post("linkRepository", linkRequest("PROJ", ""));
        assertEquals(401, link.statusCode());
        assertEquals("No Credentials set.", link.body());
    }

    @Test
    void stepThatBambooRefusesAnswers400() throws Exception {
        // Here the credentials travel in the request itself, and NOPE is not an accepted key. The
        // test expects 200 for the first step, 404 for the third, and 400 with isValidRequest
        // false for the whole answer.
        HttpResponse<String> link = post("linkRepository", linkRequest("NOPE",
                ",\"admin_token\":\"t1\",\"bamboo_server_url\":\"" + bambooUrl + "\""));
        assertEquals(400, link.statusCode(), link.body());
        JsonObject answer = new Gson().fromJson(link.body(), JsonObject.class);
        assertFalse(answer.get("isValidRequest").getAsBoolean());
        JsonArray responses = answer.getAsJsonArray("responses");
        assertEquals(200, responses.get(0).getAsJsonObject().get("responseCode").getAsInt());
        assertEquals(404, responses.get(2).getAsJsonObject().get("responseCode").getAsInt());
    }
}
