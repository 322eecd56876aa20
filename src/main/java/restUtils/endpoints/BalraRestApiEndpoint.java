/*
 * Exposes two JSON POST endpoints under /balra. One stores a default admin token and Bamboo URL in
 * Bamboo's global Bandana settings; the other links a repository by running BalHandler. A
 * linkRepository request with an empty admin token borrows both stored values, so /admin must have
 * been called first in that case. A request that carries its own token uses its own URL and
 * ignores the stored values.
 */
package restUtils.endpoints;

import balra.BalHandler;

import com.atlassian.bamboo.bandana.PlanAwareBandanaContext;
import com.atlassian.bandana.BandanaManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.ws.rs.ApplicationPath;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

import restUtils.models.BalraAdminObject;
import restUtils.models.BalraObject;

@ApplicationPath("/resources")
@Path("/balra")
public class BalraRestApiEndpoint {

    @ComponentImport
    private final BandanaManager bandanaManager;

    final String adminTokenString = "AdminToken";
    final String bambooServerUrlString = "BambooServerUrl";
    /**
     * Key under which setAdmin writes, and linkRepo reads, the credential map in the global
     * context.
     */
    final String persistKey = "system.bamboo.repository.Balra:AdminObject";

    @Inject
    public BalraRestApiEndpoint(
            final BandanaManager bandanaManager) {
        this.bandanaManager = bandanaManager;
    }


    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/admin")
    public Response setAdmin(String data) {

        try {
            // Failures in parsing, in checkValues and in storage all fall into the catch below and
            // give the same 500 text.
            BalraAdminObject balraAdminObject = new ObjectMapper().readValue(data, BalraAdminObject.class);
            balraAdminObject.checkValues();

            Map<String, String> keyValues = new HashMap<>();
            keyValues.put(adminTokenString, balraAdminObject.getAdminToken());
            keyValues.put(bambooServerUrlString, balraAdminObject.getBambooServerUrl());
            // Each call replaces the previously stored map as a whole.
            bandanaManager.setValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, persistKey, keyValues);

            return Response.status(Response.Status.OK).entity("Credentials stored.").build();
        } catch (Exception e) {
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("Internal error: Incorrect Value or Malformed Json").build();
        }
    }

    @POST
    @Consumes({"application/json"})
    @Produces({"application/json"})
    @Path("/linkRepository")
    public Response linkRepo(String data) throws JsonProcessingException {

        // Malformed JSON here is not caught and leaves the method as a JsonProcessingException.
        BalraObject balraObject = new ObjectMapper().readValue(data, BalraObject.class);

        Map<String, String> valueMap = getPersistedMapFromKey();
        if(credentialsCheck(balraObject, valueMap)) {
            return Response.status(Response.Status.UNAUTHORIZED).entity("No Credentials set.").build();
        }

        // Every Bitbucket and Bamboo call happens while BalHandler is being constructed, so this
        // request waits for all of them to finish.
        return new BalHandler(balraObject).createBalraResponse();
    }


    private Map<String, String> getPersistedMapFromKey() {
        return (Map<String, String>) bandanaManager.getValue(PlanAwareBandanaContext.GLOBAL_CONTEXT, persistKey);
    }

    private boolean credentialsCheck(BalraObject balraObject, Map<String, String> persistedValues) {
        // Only an exactly empty token triggers the fallback. If no map was stored, persistedValues
        // is null, get throws a NullPointerException, and the request is answered with 401.
        if (Objects.equals(balraObject.getAdminToken(), "")) {
            try {
                balraObject.setAdminToken(persistedValues.get(adminTokenString));
                balraObject.setBambooServerUrl(persistedValues.get(bambooServerUrlString));
            } catch (NullPointerException npe) {
                return true;  // no credentials
            }
        }
        return false;
    }
}
