/*
 * Response body made of a validity flag and a list of ResponsePojo results. The flag is true until
 * setValidRequest(false), and the list is null until setResponses is called.
 */
package restUtils.models;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class BalraResponse {

  @JsonProperty
  private boolean isValidRequest = true;

  @JsonProperty
  private List<ResponsePojo> responses;


  public boolean isValidRequest() {
    return isValidRequest;
  }

  public List<ResponsePojo> getResponses() {
    return responses;
  }

  public void setValidRequest(boolean validRequest) {
    isValidRequest = validRequest;
  }

  public void setResponses(List<ResponsePojo> responsesArg) {
    responses = responsesArg;
  }

}
