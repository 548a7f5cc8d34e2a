// Stand-in for the Cinnamon agent's view of an outgoing Play WS request: it holds the headers set on it.
package cinnamon.instrument.play.ws;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequest {

  public final Map<String, String> headers = new LinkedHashMap<>();

  public void addHeader(final String name, final String value) {
    headers.put(name, value);
  }

}
