/*
 * Carries one repository-linking request read from JSON and fills unset values lazily from the SSH
 * clone URL. setSshCloneUrl stores the clone URL and derives a manifest URL from it. When their
 * own field is empty, the getters for repo name, slug and project key parse the clone URL, and the
 * app link name and id getters fetch the manifest. A getter writes its derived value back into its
 * field, so later calls reuse it. setSshCloneUrl must run before those getters whenever their
 * fields are unset.
 */
package restUtils.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import restUtils.calls.CustomRestApiGET;

/*
***  REST Input:
***  {
***    "admin_token": "...",
***    "bamboo_server_url": "...",
***    "bamboo_project_key": "...",
***    "linked_repo_name": "<Bitbucket repo slug>",
***    "app_link_name": "<App link name>",
***    "app_link_id": "<App link id>",
***    "bitbucket_project_key": "<Bitbucket project key>",
***    "ssh_clone_url": "<SSH clone url>",
***    "bitbucket_repository_slug": "<Bitbucket repo slug>"
***  }
*/

public class BalraObject {

  /**
   * Starts empty and is changed only by setSshCloneUrl. It is the address the app link name and id
   * getters request.
   */
  private String bitbucketServerManifestUrl = "";

  @JsonProperty(value = "bamboo_project_key")
  private String bambooProjectKey;

  @JsonProperty(value = "admin_token")
  private String adminToken;

  @JsonProperty(value = "bamboo_server_url")
  private String bambooServerUrl;

  @JsonProperty(value = "linked_repo_name")
  private String linkedRepoName;

  @JsonProperty(value = "app_link_name")
  private String appLinkName;

  @JsonProperty(value = "app_link_id")
  private String appLinkId;

  @JsonProperty(value = "bitbucket_project_key")
  private String bitbucketProjectKey;

  @JsonProperty(value = "ssh_clone_url")
  private String sshCloneUrl;

  @JsonProperty(value = "bitbucket_repository_slug")
  private String bitbucketRepositorySlug;

  public String getAdminToken() {
    return Optional.ofNullable(adminToken).orElse("");
  }

  public String getLinkedRepoName() {
    this.linkedRepoName = Optional.ofNullable(this.linkedRepoName).orElse("");
    if (linkedRepoName.equals("")) {
      linkedRepoName =
          sshCloneUrl.substring(sshCloneUrl.lastIndexOf("/") + 1);
      linkedRepoName =
          linkedRepoName.substring(0, linkedRepoName.length() - 4);
    }
    return linkedRepoName;
  }

  /**
   * When empty, fetches the "name" entry from the manifest, sending it no token. A non-empty result
   * is kept, so later calls skip the request.
   */
  public String getAppLinkName() {
    this.appLinkName = Optional.ofNullable(this.appLinkName).orElse("");
    if (appLinkName.equals("")) {
      appLinkName = new CustomRestApiGET().getManifestEntry(
          "", bitbucketServerManifestUrl, "name");
    }
    return appLinkName;
  }

  public String getAppLinkId() {
    this.appLinkId = Optional.ofNullable(this.appLinkId).orElse("");
    // Works the same way as getAppLinkName but reads the manifest's id entry. An empty result is
    // not kept, so the next call requests it again.
    if (appLinkId.equals("")) {
      appLinkId = new CustomRestApiGET()
          .getManifestEntry("",
              bitbucketServerManifestUrl,
              "id");
    }
    return appLinkId;
  }

  public String getBitbucketProjectKey() {
    this.bitbucketProjectKey =
        Optional.ofNullable(this.bitbucketProjectKey).orElse("");
    if (bitbucketProjectKey.equals("")) {
      bitbucketProjectKey = sshCloneUrl;
      // Splits on slashes and takes the second-to-last segment, so .../p/r.git yields p.
      String[] urlParts = bitbucketProjectKey.split("/");
      bitbucketProjectKey = urlParts[urlParts.length - 2];
    }
    return bitbucketProjectKey;
  }

  public void setSshCloneUrl(String sshCloneUrl) {

    this.sshCloneUrl = sshCloneUrl;

    this.bitbucketServerManifestUrl = sshCloneUrl;

    // Every occurrence of bamboo is replaced, not only the one in the host.
    this.bitbucketServerManifestUrl =
        this.bitbucketServerManifestUrl.replace("bamboo", "bitbucket");

    this.bitbucketServerManifestUrl =
        this.bitbucketServerManifestUrl.replace("ssh://git@", "@");

    // Keeping the text before the first colon drops the port and path. If there is no colon,
    // arr[0] is the whole string.
    String[] arr = this.bitbucketServerManifestUrl.split(":");
    this.bitbucketServerManifestUrl = arr[0];

    this.bitbucketServerManifestUrl =
        this.bitbucketServerManifestUrl.replace("@", "https://");

    this.bitbucketServerManifestUrl += "/rest/applinks/2.0/manifest";

  }

  public String getBitbucketRepositorySlug() {
    this.bitbucketRepositorySlug =
        Optional.ofNullable(this.bitbucketRepositorySlug).orElse("");
    // Derived the same way getLinkedRepoName derives the repo name.
    if (bitbucketRepositorySlug.equals("")) {
      bitbucketRepositorySlug =
          sshCloneUrl.substring(sshCloneUrl.lastIndexOf("/") + 1);
      bitbucketRepositorySlug = bitbucketRepositorySlug
          .substring(0, bitbucketRepositorySlug.length() - 4);
    }
    return bitbucketRepositorySlug;
  }

  @Override
  public String toString() {
    // Reads the fields directly, so the project key shows as null unless it was set or already
    // derived by getBitbucketProjectKey.
    return "Repository " + sshCloneUrl + " has been linked to project "
        + bitbucketProjectKey;
  }

  public void setBambooProjectKey(String bambooProjectKey) {
    this.bambooProjectKey = bambooProjectKey;
  }

  public String getBambooProjectKey() {
    return bambooProjectKey;
  }

  public void setAdminToken(String adminToken) {
    this.adminToken = adminToken;
  }

  public String getBambooServerUrl() {
    return bambooServerUrl;
  }

  public void setBambooServerUrl(String bambooServerUrl) {
    this.bambooServerUrl = bambooServerUrl;
  }

  public void setLinkedRepoName(String linkedRepoName) {
    this.linkedRepoName = linkedRepoName;
  }

  public void setAppLinkName(String appLinkName) {
    this.appLinkName = appLinkName;
  }

  public void setAppLinkId(String appLinkId) {
    this.appLinkId = appLinkId;
  }

  public void setBitbucketProjectKey(String bitbucketProjectKey) {
    this.bitbucketProjectKey = bitbucketProjectKey;
  }

  public String getSshCloneUrl() {
    return sshCloneUrl;
  }
}
