// Stand-in for the Cinnamon agent's Akka HTTP instrumentation hooks and its per-HttpExt registry.
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import scala.util.Try;

public abstract class AkkaHttpInstrumentation {

  private static final Map<List<Object>, AkkaHttpInstrumentation> instances = new HashMap<>();

  public static synchronized AkkaHttpInstrumentation get(final HttpExt http, final Class<?> instrumentationClass) {
    return instances.computeIfAbsent(Arrays.asList(http, instrumentationClass), key -> {
      try {
        return (AkkaHttpInstrumentation) instrumentationClass.getMethod("create", akka.actor.ActorSystem.class)
            .invoke(null, http.system());
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create " + instrumentationClass.getName(), e);
      }
    });
  }

  public Object clientRequest(final HttpRequest request, final String routeHint) { return null; }

  public Object clientRequestDispatched(final HttpRequest request, final Object clientRequestContext, final Object dispatchedTime) { return null; }

  public HttpRequest clientModifyRequest(final HttpRequest request, final Object clientRequestContext) { return request; }

  public Object clientResponse(final HttpRequest req, final Try<HttpResponse> response, final Object clientRequestContext) { return null; }

  public void clientResponseCompleted(final Object clientResponseContext) {}

  public Object serverRequest(final HttpRequest request, final Object requestCompleted) { return null; }

  public Object serverRequestSuspended(final HttpRequest request, final Object requestContext) { return null; }

  public Object serverRequestResumed(final HttpRequest request, final Object requestContext) { return null; }

  public HttpResponse serverResponse(final HttpResponse response, final String uri, final Object requestCompleted, final Object serviceTimeStopped) { return response; }

  public void serverRequestCompleted(final HttpRequest request, final Object requestContext) {}

}
