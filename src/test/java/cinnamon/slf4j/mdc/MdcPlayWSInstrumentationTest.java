/*
 * Checks that the Play WS client hooks send the caller's MDC in a request header, combine the
 * response's MDC into the request's when a response arrives, and restore the other thread's map on
 * completion. It also checks that when no response arrives, only the request's map is applied,
 * both in Play WS and in Akka HTTP.
 */
package cinnamon.slf4j.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import akka.http.scaladsl.Http;
import akka.http.scaladsl.HttpExt;

import cinnamon.instrument.akka.http.AkkaHttpInstrumentation;
import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.HttpResponse;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;

import java.util.Map;

import org.junit.Test;
import org.slf4j.MDC;

import scala.util.Failure;

public class MdcPlayWSInstrumentationTest extends ActorSystemTest {

  private static final Map<String, String> CLIENT = Map.of("requestId", "r-1", "user", "alice");
  private static final Map<String, String> OTHER = Map.of("thread", "other");

  @Test
  public void requestCarriesMdcAndResponseMdcIsCombined() {
    final PlayWSInstrumentation ws = MdcPlayWSInstrumentation.create(system);
    // This request only collects the headers made from the server's map, which then serve as the
    // response headers at 454.
    final HttpRequest server = new HttpRequest();
    MDC.setContextMap(Map.of("served", "yes", "user", "bob"));
    ws.clientRequest(server, null);
    MDC.setContextMap(CLIENT);
    final HttpRequest request = new HttpRequest();
    final Object state = ws.clientRequest(request, null);
    assertTrue(request.headers.containsKey("cinnamon-mdc"));
    MDC.setContextMap(OTHER);
    final Object response = ws.clientResponse(new HttpResponse(server.headers), state);
    // user is bob, not alice: on a key both maps hold, the response's value wins.
    assertEquals(Map.of("requestId", "r-1", "user", "bob", "served", "yes"), MDC.getCopyOfContextMap());
    ws.clientResponseCompleted(response);
    assertEquals(OTHER, MDC.getCopyOfContextMap());
  }

  @Test
  public void failedResponseLeavesRequestMdcAlone() {
    final PlayWSInstrumentation ws = MdcPlayWSInstrumentation.create(system);
    MDC.setContextMap(CLIENT);
    final Object state = ws.clientRequest(new HttpRequest(), null);
    MDC.setContextMap(OTHER);
    // With null headers, the hook still applies the request's CLIENT map and adds nothing, instead
    // of keeping OTHER.
    ws.clientResponse(new HttpResponse(null), state);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());

    final AkkaHttpInstrumentation http = AkkaHttpInstrumentation.get((HttpExt) Http.get(system), MdcAkkaHttpInstrumentation.class);
    MDC.setContextMap(CLIENT);
    final akka.http.scaladsl.model.HttpRequest request =
        (akka.http.scaladsl.model.HttpRequest) akka.http.javadsl.model.HttpRequest.create("/");
    final Object clientRequest = http.clientRequest(request, "/");
    MDC.setContextMap(OTHER);
    // A Failure plays the role of the missing response in Akka HTTP, with the same result.
    http.clientResponse(request, new Failure<>(new RuntimeException("refused")), clientRequest);
    assertEquals(CLIENT, MDC.getCopyOfContextMap());
  }

}
