/*
 * Names the two HTTP write methods, and getType returns each method's string.
 */
package restUtils.models;

public enum PUTORPOST_ENUM {

  POST("POST"),
  PUT("PUT");

  private final String type;

  PUTORPOST_ENUM(String type) {
    this.type = type;
  }

  public String getType(){
    return type;
  }
}
