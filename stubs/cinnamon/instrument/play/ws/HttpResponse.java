// Stand-in for the Cinnamon agent's view of a Play WS response: null headers stand for no response.
package cinnamon.instrument.play.ws;

import java.util.Iterator;
import java.util.Map;

public class HttpResponse {

  private final Map<String, String> headers;

  public HttpResponse(final Map<String, String> headers) {
    this.headers = headers;
  }

  public boolean isResponse() {
    return headers != null;
  }

  public String getHeader(final String name) {
    return headers.get(name);
  }

  public Iterator<Map.Entry<String, String>> getHeaders() {
    return headers.entrySet().iterator();
  }

}
