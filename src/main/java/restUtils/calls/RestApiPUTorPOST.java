/*
 * Sends one PUT or POST with a UTF-8 JSON body and reports the outcome as a ResponsePojo instead
 * of throwing.
 */
package restUtils.calls;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import restUtils.models.PUTORPOST_ENUM;
import restUtils.models.ResponsePojo;

public class RestApiPUTorPOST {
    public ResponsePojo create(
            String requestUrl,
            Map<String, String> headers,
            String jsonBodyData,
            PUTORPOST_ENUM putorpostENUM
    ) {
        HttpURLConnection http = null;
        ResponsePojo responsePojo = new ResponsePojo();

        try {
            URL url = new URL(requestUrl);
            http = (HttpURLConnection) url.openConnection();
            // setDoOutput has to be set before getOutputStream so the body can be written. The
            // HTTP method name comes from the enum.
            http.setRequestMethod(putorpostENUM.getType());
            http.setDoOutput(true);
            headers.forEach(http::setRequestProperty);

            byte[] out = jsonBodyData.getBytes(StandardCharsets.UTF_8);

            OutputStream stream = http.getOutputStream();
            stream.write(out);
            // Reading the status after the body is written is what completes the exchange. Both
            // the code and the message come from the server's status line.
            responsePojo.setResponseMessage(http.getResponseMessage());
            responsePojo.setResponseCode(http.getResponseCode());
        } catch (IOException e) {
            // On any IOException, including a malformed URL or a refused connection, only the
            // message is set. The code keeps whatever ResponsePojo's no-arg constructor gave it.
            responsePojo.setResponseMessage(e.getMessage());
            return responsePojo;
        } finally {
            if (http != null) http.disconnect();
        }
        return responsePojo;
    }
}
