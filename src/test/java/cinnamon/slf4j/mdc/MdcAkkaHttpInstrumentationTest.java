/*
 * Checks the MDC's round trip through Akka HTTP. The client's map goes out in request headers and
 * is adopted by the server, and values the server adds come back through the response and are
 * combined into the client's map. Completion, suspend and resume hooks leave each side with the
 * right map. Each test makes its own ActorSystem from its own settings, because the propagation
 * mode is read per system. Every system made is terminated after the class.
 */
package cinnamon.slf4j.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.actor.ActorSystem;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import cinnamon.instrument.akka.http.AkkaHttpInstrumentation;

import com.typesafe.config.ConfigFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.slf4j.MDC;

import scala.util.Success;

public class MdcAkkaHttpInstrumentationTest {

  private static final Map<String, String> CLIENT = Map.of("requestId", "r-1", "user", "alice");
  private static final Map<String, String> SERVER = Map.of("thread", "server");
  /**
   * Shared across tests because the hooks return a changed request rather than altering this one.
   */
  private static final HttpRequest REQUEST = (HttpRequest) akka.http.javadsl.model.HttpRequest.create("/");

  /**
   * Collects every system create makes, so stop can terminate them all.
   */
  private static final List<ActorSystem> systems = new ArrayList<>();

  private static AkkaHttpInstrumentation create(final String settings) {
    final ActorSystem system = ActorSystem.create("http",
        ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()));
    systems.add(system);
    return MdcAkkaHttpInstrumentation.create(system);
  }

  @AfterClass
  public static void stop() {
    systems.forEach(ActorSystem::terminate);
  }

  @After
  public void clear() {
    MDC.clear();
  }

  /**
   * Sets CLIENT first, because clientRequest captures the calling thread's MDC.
   */
  private static HttpRequest clientRequest(final AkkaHttpInstrumentation http) {
    MDC.setContextMap(CLIENT);
    return http.clientModifyRequest(REQUEST, http.clientRequest(REQUEST, "/"));
  }

  @Test
  public void clientMdcReachesServerAndServerMdcComesBack() {
    final AkkaHttpInstrumentation http = create("");
    MDC.setContextMap(CLIENT);
    final Object clientRequest = http.clientRequest(REQUEST, "/");
    final HttpRequest request = http.clientModifyRequest(REQUEST, clientRequest);
    // Switching to SERVER stands for the server thread, so the next assertion proves the map came
    // from the headers.
    MDC.setContextMap(SERVER);
    final Object serverRequest = http.serverRequest(request, null);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());
    MDC.put("served", "yes");
    final HttpResponse response = http.serverResponse((HttpResponse) akka.http.javadsl.model.HttpResponse.create(),
        "/", null, null);
    http.serverRequestCompleted(request, serverRequest);
    // The served key added at 329 is gone, so completion restores the server thread's map as it
    // was before serverRequest.
    assertEquals(SERVER, MDC.getCopyOfContextMap());
    final Object clientResponse = http.clientResponse(request, new Success<>(response), clientRequest);
    // CLIENT plus served=yes: the response carried the server's addition, and the client's own
    // keys stay.
    assertEquals(Map.of("requestId", "r-1", "user", "alice", "served", "yes"), MDC.getCopyOfContextMap());
    http.clientResponseCompleted(clientResponse);
    assertEquals(SERVER, MDC.getCopyOfContextMap());
  }

  @Test
  public void suspendedServerRequestResumesWithItsOwnMdc() {
    final AkkaHttpInstrumentation http = create("");
    final HttpRequest request = clientRequest(http);
    MDC.setContextMap(SERVER);
    // Suspending gives back the server thread's map. Resuming after MDC.clear() brings the
    // request's CLIENT map back.
    final Object suspended = http.serverRequestSuspended(request, http.serverRequest(request, null));
    assertEquals(SERVER, MDC.getCopyOfContextMap());
    MDC.clear();
    http.serverRequestResumed(request, suspended);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());
  }

  @Test
  public void mappedHeadersPutOneHeaderPerKeyAndReadThemBack() {
    final AkkaHttpInstrumentation http = create("cinnamon.slf4j.mdc.http.propagation = mapped-headers");
    final HttpRequest request = clientRequest(http);
    // CLIENT has two keys, so there are two headers, one per key, each named "mdc-" plus the key.
    assertEquals(2, request.headers().size());
    assertEquals("alice", request.getHeader("mdc-user").get().value());
    MDC.setContextMap(SERVER);
    http.serverRequest(request, null);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());
  }

  @Test
  public void unloadablePropagationClassFallsBackToEncodedHeader() {
    // The class cannot be loaded, yet the request still gets the cinnamon-mdc header and the
    // server still adopts the map.
    final AkkaHttpInstrumentation http =
        create("cinnamon.slf4j.mdc.http.encoded-header.propagation-class = no.such.Propagation");
    final HttpRequest request = clientRequest(http);
    assertTrue(request.getHeader("cinnamon-mdc").isPresent());
    MDC.setContextMap(SERVER);
    http.serverRequest(request, null);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());
  }

}
