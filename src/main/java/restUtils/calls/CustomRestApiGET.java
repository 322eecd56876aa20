/*
 * Performs authenticated HTTP GETs against REST and manifest URLs and pulls one value out of each
 * reply. Both methods read the whole body as UTF-8 text and disconnect in finally. They return
 * null instead of throwing when anything in the request or the parsing fails.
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
        // The name is form-encoded for the query, so "my repo" becomes searchTerm=my+repo.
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
            JsonArray searchResults = jsonObject.get("searchResults").getAsJsonArray();
            // The search can return several partial matches, so only a result whose name equals
            // repoName exactly is kept, and the first such one wins. With no match, orElseThrow
            // throws and the method returns null.
            JsonObject repository = searchResults.asList().stream().map(JsonElement::getAsJsonObject)
                    .filter(result -> repoName.equals(result.get("name").getAsString()))
                    .findFirst().orElseThrow();
            // The id is read as a number and returned as its decimal string, so 42 becomes "42".
            id = Long.toString(repository.get("id").getAsLong());

        } catch (Exception e) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
        return id;
    }

    public String getManifestEntry(String adminToken, String manifestUrl, String key) {

        HashMap<String, String> headers = new HashMap<>();
        // An empty token sends no Authorization header, so the manifest is fetched without
        // credentials.
        if (!adminToken.isEmpty()) headers.put("Authorization", "Bearer " + adminToken);
        headers.put("Content-Type", "application/json");

        HttpURLConnection http = null;
        try {
            URL url = new URL(manifestUrl);
            http = (HttpURLConnection) url.openConnection();

            headers.forEach(http::setRequestProperty);

            InputStream inputStream = http.getInputStream();
            String xml = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))
                    .lines()
                    .collect(Collectors.joining("\n"));

            // The XML is converted with org.json, so the root element <manifest> becomes the
            // "manifest" object and its child elements become its keys. A missing element or key
            // throws, and the method returns null.
            JSONObject jsonObject = XML.toJSONObject(xml);
            return jsonObject.getJSONObject("manifest").getString(key);

        } catch (Exception e) {
            return null;
        } finally {
            if (http != null) http.disconnect();
        }
    }
}
