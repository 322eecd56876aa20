/*
 * Holds the admin token and Bamboo server URL read from JSON. checkValues throws when either one
 * is missing or empty.
 */
package restUtils.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;
import java.util.Optional;

public class BalraAdminObject {
  @JsonProperty(value = "admin_token")
  private String adminToken;

  @JsonProperty(value = "bamboo_server_url")
  private String bambooServerUrl;

  public void checkValues() {
    checkNullOrVoid(adminToken);
    checkNullOrVoid(bambooServerUrl);
  }

  private void checkNullOrVoid(String value) {
    // Null is mapped to the empty string, so a null value and an empty value both throw
    // NullPointerException.
    if (Objects.equals(Optional.ofNullable(value).orElse(""), "")) {
      throw new NullPointerException();
    }
  }

  public String getAdminToken() {
    return adminToken;
  }

  public String getBambooServerUrl() {
    return bambooServerUrl;
  }
}
