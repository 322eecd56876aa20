/*
 * Reads BalraObject from JSON with Jackson and checks the repository name, slug and Bitbucket
 * project key: derived from ssh_clone_url when absent, kept unchanged when given.
 */
package restUtils.models;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BalraObjectTest {

  private BalraObject read(String json) throws Exception {
    return new ObjectMapper().readValue(json, BalraObject.class);
  }

  @Test
  void takesNameSlugAndProjectKeyFromSshCloneUrl() throws Exception {
    BalraObject balraObject = read("{\"ssh_clone_url\":\"ssh://git@bitbucket.example:7999/BB/repo-one.git\"}");
    assertEquals("repo-one", balraObject.getLinkedRepoName());
    assertEquals("repo-one", balraObject.getBitbucketRepositorySlug());
    assertEquals("BB", balraObject.getBitbucketProjectKey());
  }

  @Test
  void keepsGivenValues() throws Exception {
    BalraObject balraObject = read("{\"ssh_clone_url\":\"ssh://git@bitbucket.example:7999/BB/repo-one.git\","
        + "\"linked_repo_name\":\"Repo One\",\"bitbucket_repository_slug\":\"slug\",\"bitbucket_project_key\":\"KEY\"}");
    assertEquals("Repo One", balraObject.getLinkedRepoName());
    assertEquals("slug", balraObject.getBitbucketRepositorySlug());
    assertEquals("KEY", balraObject.getBitbucketProjectKey());
  }
}
