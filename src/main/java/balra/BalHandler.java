/*
 * Links a Bitbucket Server repository into Bamboo and turns on its CI features, doing every step
 * from the constructor. The repository is first published as a Bamboo Specs object, and its
 * numeric id is then looked up by name. That id feeds the URLs and body of three later REST calls:
 * two permission PUTs, a POST attaching it to the Bamboo project, and a scanNow POST. Each call's
 * outcome is kept as a ResponsePojo, and createBalraResponse folds the three into one HTTP
 * response. All REST calls share one header map that carries the admin token as a bearer token.
 */
package balra;

import com.atlassian.bamboo.specs.api.BambooSpec;
import com.atlassian.bamboo.specs.api.builders.applink.ApplicationLink;
import com.atlassian.bamboo.specs.builders.repository.bitbucket.server.BitbucketServerRepository;
import com.atlassian.bamboo.specs.builders.repository.viewer.BitbucketServerRepositoryViewer;
import com.atlassian.bamboo.specs.util.BambooServer;
import com.atlassian.bamboo.specs.util.SimpleTokenCredentials;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ws.rs.core.Response;

import restUtils.calls.CustomRestApiGET;
import restUtils.calls.RestApiPUTorPOST;
import restUtils.models.BalraObject;
import restUtils.models.BalraResponse;
import restUtils.models.PUTORPOST_ENUM;
import restUtils.models.ResponsePojo;

@BambooSpec
public class BalHandler {

    private final BalraObject balraObject;
    private final BambooServer bambooServer;

    private String repoId;
    private final HashMap<String, String> headers;

    private final ResponsePojo scan;
    private final ResponsePojo permissions;
    private final ResponsePojo repoToBuildPlan;


    /**
     * The same body is sent with both permission PUTs and with the scanNow POST.
     */
    private final String jsonBodyData = "{ \"enable\" : true }";
    /**
     * Path suffixes appended to the repository URL, sent in this order by iteratePermissions.
     */
    private final String[] requests = {"/enableCi", "/enableProjectCreation"};

    public BalHandler(final BalraObject balraObject) {
        this.balraObject = balraObject;
        SimpleTokenCredentials simpleTokenCredentials = new SimpleTokenCredentials(balraObject.getAdminToken());
        bambooServer = new BambooServer(balraObject.getBambooServerUrl(), simpleTokenCredentials);

        headers = setHeaders();

        // Order matters here: the repository must exist before its id can be searched, and repoId
        // must be set before the three calls below, since their URLs or body embed it. If the
        // lookup returns null, repoId is null and the calls still run.
        createLinkedRepo();
        getRepoId();

        permissions = iteratePermissions();
        repoToBuildPlan = addRepoToBuildPlan();
        scan = activateScan();
    }


    private HashMap<String, String> setHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        // The admin token that authenticates the Specs publish is reused here, so one token has to
        // be accepted for both kinds of call.
        headers.put("Authorization", "Bearer " + balraObject.getAdminToken());
        headers.put("Content-Type", "application/json");
        return headers;
    }

    private void getRepoId() {
        repoId = new CustomRestApiGET().getAndParseRepoId(
                balraObject.getBambooServerUrl(),
                balraObject.getLinkedRepoName(),
                headers
        );
    }

    private void createLinkedRepo() {
        BitbucketServerRepository linkedRepo = new BitbucketServerRepository()
                .name(balraObject.getLinkedRepoName())
                .repositoryViewer(new BitbucketServerRepositoryViewer())
                .server(new ApplicationLink().name(balraObject.getAppLinkName()).id(balraObject.getAppLinkId()))
                .projectKey(balraObject.getBitbucketProjectKey())
                .sshCloneUrl(balraObject.getSshCloneUrl())
                .repositorySlug(balraObject.getBitbucketRepositorySlug());

        // Publishing goes through Bamboo Specs rather than the REST helpers, so its outcome is not
        // among the responses that createBalraResponse checks.
        bambooServer.publish(linkedRepo);
    }

    private ResponsePojo iteratePermissions() {
        for (String request: requests) {
            ResponsePojo response = putPermissionRequests(request);
            // Only exactly 200 counts as success here, so a 204 also stops the loop. The first
            // failing step ends it: if /enableCi fails, /enableProjectCreation is never sent and
            // the failed response is returned with a prefix.
            if (response.getResponseCode() != HttpURLConnection.HTTP_OK) {
                response.setResponseMessage("problem adding permission " + response.getResponseMessage());
                return response;
            }
        }
        // This result is built only after both steps returned 200.
        return new ResponsePojo(HttpURLConnection.HTTP_OK, "adding permissions OK");
    }

    private ResponsePojo putPermissionRequests(String step) {
        String repositoryApiUrl = balraObject.getBambooServerUrl() + "/rest/api/1.0/repository/" + repoId;
        return (new RestApiPUTorPOST()).create(repositoryApiUrl + step, headers, jsonBodyData, PUTORPOST_ENUM.PUT);
    }

    private ResponsePojo activateScan() {
        String scanApiUrl = balraObject.getBambooServerUrl() + "/rest/api/1.0/repository/" + repoId + "/scanNow";
        ResponsePojo res = (new RestApiPUTorPOST()).create(scanApiUrl, headers, jsonBodyData, PUTORPOST_ENUM.POST);
        // With a null message the repo id is left out of the text. Otherwise a message of OK and
        // an id of 42 give "activate ci scan OK repo id 42".
        if(res.getResponseMessage() == null) {
            res.setResponseMessage("activate ci scan");
            return res;
        }
        res.setResponseMessage("activate ci scan " + res.getResponseMessage() + " repo id " + repoId);
        return res;
    }

    private ResponsePojo addRepoToBuildPlan() {
        String addRepoToBuildPlanApiUrl = balraObject.getBambooServerUrl() +
                "/rest/api/latest/project/" + balraObject.getBambooProjectKey() + "/repository";

        JsonObject jsonObject = new JsonObject();
        // addProperty with a String stores the id as a JSON string, so an id of 42 is sent as
        // {"id":"42"}.
        jsonObject.addProperty("id", repoId);

        ResponsePojo res = (new RestApiPUTorPOST()).create(addRepoToBuildPlanApiUrl, headers, jsonObject.toString(), PUTORPOST_ENUM.POST);
        // The prefix is added whatever the outcome, so a null message shows up as the text "null"
        // in the result.
        res.setResponseMessage("adding repo to build plan " + res.getResponseMessage());
        return res;
    }

    public Response createBalraResponse() {
        BalraResponse balraResponse = new BalraResponse();
        List<ResponsePojo> responses = new ArrayList<>();
        // The list order (scan, permissions, build plan) is also the order the results appear in
        // the response body.
        responses.add(scan);
        responses.add(permissions);
        responses.add(repoToBuildPlan);

        balraResponse.setResponses(responses);

        for (ResponsePojo response : responses) {
            // Unlike iteratePermissions, any 2xx code counts as success here. A single code
            // outside 200–299 marks the whole request invalid and yields 400.
            if (response.getResponseCode() < 200 || response.getResponseCode() >= 300) {
                balraResponse.setValidRequest(false);
            }
        }
        if(!balraResponse.isValidRequest()) {
            return Response.status(Response.Status.BAD_REQUEST).entity(balraResponse).build();
        }
        return Response.status(Response.Status.OK).entity(balraResponse).build();

    }
}
