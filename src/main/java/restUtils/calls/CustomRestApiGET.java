/*
 * Sends authenticated GET requests to a Bamboo server and pulls single values out of the replies.
 * One method searches repositories by name and returns the matching id as a string. The other
 * reads an XML document, converts it to JSON and returns one entry of its manifest element. Both
 * return null on any exception raised inside their try blocks, and both disconnect in finally.
 */
package restUtils.calls;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.json.XML;

public class CustomRestApiGET {

    public String getAndParseRepoId(String baseUrl, String repoName, Map<String, String> headers) {
        String restApiToSearch = "/rest/api/1.0/repository?searchTerm=";
        // The name is URL-encoded for the query, so a name like my repo is sent as my+repo.
        String fullUrl = baseUrl + restApiToSearch + URLEncoder.encode(repoName, StandardCharsets.UTF_8);
        String id;
        HttpURLConnection http = null;
        try {
            URL url = new URL(fullUrl);
            http = (HttpURLConnection) url.openConnection();

            headers.forEach(http::setRequestProperty);

            InputStream inputStream = http.getInputStream();
            String text = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(text, JsonObject.class);
            JsonArray sr = jsonObject.get("searchResults").getAsJsonArray();
            // The search may return partial matches, so only a result whose name equals repoName
            // exactly is taken; if none does, orElseThrow throws and the method returns null.
            JsonObject jObject = sr.asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(result -> repoName.equals(result.get("name").getAsString()))
                    .findFirst().orElseThrow();
            Long longId = jObject.get("id").getAsLong();
            id = longId.toString();

        } catch (Exception e) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
        return id;
    }

    public String getLinkIdFromManifest(String admin_token, String bamboo_server_url, String id) {

        HashMap<String, String> headers = new HashMap<>();
        // An empty token sends the request without an Authorization header.
        if (!admin_token.isEmpty()) headers.put("Authorization", "Bearer " + admin_token);
        headers.put("Content-Type", "application/json");

        HttpURLConnection http = null;
        try {
            URL url = new URL(bamboo_server_url);
            http = (HttpURLConnection) url.openConnection();

            headers.forEach(http::setRequestProperty);

            InputStream inputStream = http.getInputStream();
            String xml = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

            JSONObject jsonObject = XML.toJSONObject(xml);
            // XML.toJSONObject turns the root manifest element into a nested object; if the child
            // element named by id is missing or not a string, getString throws and the method
            // returns null.
            return jsonObject.getJSONObject("manifest").getString(id);

        } catch (Exception e) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }
}
