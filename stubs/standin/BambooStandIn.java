// Stand-in for Bamboo, the host that loads this plug-in and answers the REST calls and the Bamboo Specs
// publishing that it makes, and for Bitbucket Server's applinks manifest. It is not part of the plug-in:
// it only lets the plug-in's own code run here.
package standin;

import com.atlassian.bandana.BandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.jersey.api.container.ContainerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.w3c.dom.Element;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.nodes.MappingNode;
import org.yaml.snakeyaml.nodes.Node;
import org.yaml.snakeyaml.nodes.ScalarNode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import restUtils.endpoints.BalraRestApiEndpoint;

public class BambooStandIn implements HttpHandler {

    private final Map<String, Long> repositoryIds = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final Set<String> projectKeys;

    public BambooStandIn(String projectKeys) {
        this.projectKeys = Set.of(projectKeys.split(","));
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(setting("PORT", "8085"))), 0);
        serve(server, setting("BAMBOO_PROJECTS", "PROJ"));
        SSLContext context = useKeyStore(Path.of("target", "standin-keystore.p12"));
        serveManifest(context, setting("APP_LINK_ID", "8c6a7f1e-2b4d-3c9a-a1f0-5e7d9b3c2a41"), setting("APP_LINK_NAME", "Bitbucket"));
        server.start();
        System.out.println("Plug-in at http://localhost:" + server.getAddress().getPort() + restPath());
    }

    /**
     * Serves the plug-in under its descriptor's REST path, as Bamboo does, and Bamboo's REST API beside it.
     */
    public static void serve(HttpServer server, String projectKeys) throws Exception {
        DefaultResourceConfig config = new DefaultResourceConfig();
        config.getSingletons().add(new BalraRestApiEndpoint(new MemoryBandanaManager()));
        config.getSingletons().add(new JacksonJsonProvider());
        config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        server.createContext(restPath(), ContainerFactory.createContainer(HttpHandler.class, config));
        server.createContext("/rest/api/", new BambooStandIn(projectKeys));
        server.setExecutor(Executors.newCachedThreadPool());
    }

    static String restPath() throws Exception {
        Element rest = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(BambooStandIn.class.getResourceAsStream("/atlassian-plugin.xml"))
                .getElementsByTagName("rest").item(0);
        return "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
    }

    /**
     * Bamboo's REST API, as far as BalHandler and BambooServer.publish call it.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // No call is checked for credentials, unlike Bamboo, where importing specs and changing
        // repositories need an authenticated user with the right permissions.
        String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("Bamboo: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        String[] parts = call.split("/");
        if (call.equals("POST /rest/api/latest/import/repository")) {
            LoaderOptions options = new LoaderOptions();
            options.setTagInspector(tag -> true);  // composes nodes only: no tagged class is built
            Node repository = entry(new Yaml(options).compose(new StringReader(body)), "rootEntity");
            // Only the name from rootEntity is kept, and the rest of the YAML is neither checked
            // nor turned into a repository as Bamboo would. Importing a name again keeps its first
            // id.
            repositoryIds.computeIfAbsent(((ScalarNode) entry(repository, "name")).getValue(),
                    name -> lastId.incrementAndGet());
            respond(exchange, 200, "{}");
        } else if (call.equals("GET /rest/api/1.0/repository")) {
            String query = Optional.ofNullable(exchange.getRequestURI().getRawQuery()).orElse("");
            String term = URLDecoder.decode(query.replaceFirst("^searchTerm=", ""), StandardCharsets.UTF_8);
            JsonArray results = new JsonArray();
            repositoryIds.forEach((name, id) -> {
                if (name.contains(term)) {
                    JsonObject result = new JsonObject();
                    result.addProperty("id", id);
                    result.addProperty("name", name);
                    results.add(result);
                }
            });
            JsonObject answer = new JsonObject();
            answer.add("searchResults", results);
            respond(exchange, 200, answer.toString());
        } else if (call.matches("PUT /rest/api/1.0/repository/\\d+/enable(Ci|ProjectCreation)"
                + "|POST /rest/api/1.0/repository/\\d+/scanNow")) {
            respond(exchange, known(parts[5]) ? 200 : 404, "");
        } else if (call.matches("POST /rest/api/latest/project/[^/]+/repository")) {
            String id = new Gson().fromJson(body, JsonObject.class).get("id").getAsString();
            respond(exchange, known(id) && projectKeys.contains(parts[5]) ? 200 : 404, "");
        } else {
            respond(exchange, 404, "");
        }
    }

    private boolean known(String id) {
        return repositoryIds.values().stream().anyMatch(value -> value.toString().equals(id));
    }

    private static Node entry(Node mapping, String key) {
        return ((MappingNode) mapping).getValue().stream()
                .filter(tuple -> ((ScalarNode) tuple.getKeyNode()).getValue().equals(key))
                .findFirst().orElseThrow().getValueNode();
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Its own TLS context, for the manifest server and the plug-in's HTTPS calls: Maven may have made the
     * JVM's default one before main runs.
     */
    private static SSLContext useKeyStore(Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost", "-validity", "3650", "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start().waitFor();
        }
        KeyStore store = KeyStore.getInstance(keyStore.toFile(), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    private static void serveManifest(SSLContext context, String id, String name) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/rest/applinks/2.0/manifest", exchange -> {
            System.out.println("Bitbucket: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The manifest carries only id and name, unlike Bitbucket Server's applinks manifest,
            // which also has fields such as typeId, version and url.
            respond(exchange, 200, "<manifest><id>" + id + "</id><name>" + name + "</name></manifest>");
        });
        server.start();
    }

    private static String setting(String name, String fallback) {
        return Optional.ofNullable(System.getenv(name)).orElse(fallback);
    }

    /**
     * Bamboo's Bandana store, kept in memory.
     */
    public static class MemoryBandanaManager implements BandanaManager {

        private final Map<List<Object>, Object> values = new ConcurrentHashMap<>();

        @Override
        public void setValue(BandanaContext context, String key, Object value) {
            // Values live only in this map and are lost when the process ends, unlike Bamboo's
            // Bandana, which keeps them in its database.
            values.put(List.of(context, key), value);
        }

        @Override
        public Object getValue(BandanaContext context, String key) {
            return values.get(List.of(context, key));
        }
    }
}
