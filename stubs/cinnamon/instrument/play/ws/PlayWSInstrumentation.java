// Stand-in for the Cinnamon agent's Play WS client instrumentation hooks: each hook does nothing and returns the empty context.
package cinnamon.instrument.play.ws;

public abstract class PlayWSInstrumentation {

  public Object clientRequest(final HttpRequest request, final Object state) { return null; }

  public Object clientResponse(final HttpResponse response, final Object state) { return null; }

  public void clientResponseCompleted(final Object state) {}

}
