/*
 * Holds a status code and a message, set either by the two-argument constructor or by the
 * no-argument constructor followed by the setters; until a setter or that constructor runs, the
 * fields stay 0 and null.
 */
package restUtils.models;

/**
 * One step's result: the HTTP status code Bamboo answered with and its message.
 */
public class ResponsePojo {

  private int responseCode;
  private String responseMessage;

  public ResponsePojo() {
  }

  public ResponsePojo(int responseCode, String responseMessage) {
    this.responseCode = responseCode;
    this.responseMessage = responseMessage;
  }

  public int getResponseCode() {
    return responseCode;
  }

  public void setResponseCode(int responseCode) {
    this.responseCode = responseCode;
  }

  public String getResponseMessage() {
    return responseMessage;
  }

  public void setResponseMessage(String responseMessage) {
    this.responseMessage = responseMessage;
  }
}
