package restUtils.models;

/**
 * Fields match the applinks manifest JSON by name. The Object-typed ones take values that may
 * arrive as null.
 */
public class Manifest {

  /*
  {
    "id": "<app link id>",
    "name": "Bitbucket",
    "typeId": "bitbucket",
    "version": null,
    "buildNumber": 5192,
    "applinksVersion": null,
    "inboundAuthenticationTypes": null,
    "outboundAuthenticationTypes": null,
    "publicSignup": false,
    "url": "<Bitbucket base url>",
    "iconUrl": "<Bitbucket base url>/images/11x11_bitbucket_icon.png",
    "iconUri": "/bitbucket/images/11x11_bitbucket_icon.png"
  }
  */

  public String id;
  public String name;
  public String typeId;
  public Object version;
  public int buildNumber;
  public Object applinksVersion;
  public Object inboundAuthenticationTypes;
  public Object outboundAuthenticationTypes;
  public boolean publicSignup;
  public String url;
  public String iconUrl;
  public String iconUri;
}
