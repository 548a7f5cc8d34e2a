// The start: does the Cinnamon agent's part. It makes each instrumentation through its create(...) factory and calls
// the hooks in the agent's order: captured on the calling thread, handled on a worker thread that has an MDC of its own.
package cinnamon.slf4j.mdc.example;

import akka.actor.ActorSystem;
import akka.http.scaladsl.Http;
import akka.http.scaladsl.HttpExt;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;

import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation;
import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.slf4j.mdc.MdcActorInstrumentation;
import cinnamon.slf4j.mdc.MdcAkkaHttpInstrumentation;
import cinnamon.slf4j.mdc.MdcAkkaStreamInstrumentation;
import cinnamon.slf4j.mdc.MdcPlayWSInstrumentation;
import cinnamon.slf4j.mdc.MdcScalaFutureInstrumentation;

import com.typesafe.config.ConfigFactory;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.MDC;

import scala.util.Success;

/**
 * Every step prints the MDC after a hook, so the output shows which map each hook leaves on the
 * caller thread or on the worker thread.
 */
public class AgentExample {

  /**
   * There is one thread, and MDC values are kept per thread, so what one onWorker handler leaves
   * in the worker's MDC (such as thread=worker) is still there when the next handler runs.
   */
  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  public static void main(final String[] args) throws Exception {
    final ActorSystem system = ActorSystem.create("example", ConfigFactory.load());
    try {
      for (String arg : args) {
        // With limit 2, only the first '=' splits, so "a=b=c" puts key a with value "b=c". Each
        // argument needs an '=', or pair[1] does not exist.
        final String[] pair = arg.split("=", 2);
        MDC.put(pair[0], pair[1]);
      }
      // The caller's map is printed before the worker sets its own key, so the two maps can be
      // told apart in the output.
      show("caller");
      onWorker(() -> {
        MDC.put("thread", "worker");
        return show("worker");
      });
      run(system);
    } finally {
      worker.shutdown();
      system.terminate();
    }
  }

  /**
   * Each group follows the same order: capture on the calling thread, then start, show and
   * complete on the worker thread, passing each hook's returned object to the next hook.
   */
  private static void run(final ActorSystem system) throws Exception {
    final ActorInstrumentation actors = MdcActorInstrumentation.create(system.settings().config(), system.eventStream());
    // The context is captured here on the caller thread and reaches the worker only through the
    // told object.
    final Object told = actors.actorTold(null, "message", null);
    onWorker(() -> {
      final Object received = actors.actorReceived(null, "message", null, told);
      show("actorReceived");
      // The tests expect actorCompleted to put back the MDC the receiving thread had before
      // actorReceived.
      actors.actorCompleted(null, "message", null, received);
      return show("actorCompleted");
    });

    final Object remoteTold = actors.remoteActorTold(null, "message", null);
    // The buffer is sized to the configured serialization limit. A test shows that an MDC over the
    // limit writes nothing.
    final ByteBuffer buffer = ByteBuffer.allocate(((MdcActorInstrumentation) actors).getSerializationLimit());
    actors.remoteSerializeContext(remoteTold, buffer);
    // After the write, the buffer position is the number of bytes written, and it is passed on as
    // the size to read.
    final int size = buffer.position();
    System.out.println("remoteSerializeContext      " + size + " bytes");
    // flip sets the limit to the bytes written and the position to 0, so the worker reads exactly
    // what was serialized.
    buffer.flip();
    onWorker(() -> {
      final Object context = actors.remoteDeserializeContext(buffer, size);
      final Object dispatched = actors.remoteMessageDispatch(null, "message", null, context);
      show("remoteMessageDispatch");
      actors.remoteMessageCompleted(null, "message", null, dispatched);
      return show("remoteMessageCompleted");
    });

    final AkkaHttpInstrumentation http = AkkaHttpInstrumentation.get((HttpExt) Http.get(system), MdcAkkaHttpInstrumentation.class);
    // The Java-API factory returns a type that the Scala model class extends, so the cast holds.
    final HttpRequest plain = (HttpRequest) akka.http.javadsl.model.HttpRequest.create("/");
    final Object clientRequest = http.clientRequest(plain, "/");
    // The returned request carries the caller's MDC in headers, which are printed next.
    final HttpRequest request = http.clientModifyRequest(plain, clientRequest);
    System.out.println("clientModifyRequest         " + request.headers());
    // The worker returns both the server context and the response, because serverRequestCompleted
    // and clientResponse need them later.
    final Object[] server = onWorker(() -> {
      final Object serverRequest = http.serverRequest(request, null);
      // The key is added after serverRequest, so it belongs to the server side only. The tests
      // expect it to reach the client through the response at clientResponse.
      MDC.put("served", "yes");
      show("serverRequest");
      final HttpResponse response = http.serverResponse((HttpResponse) akka.http.javadsl.model.HttpResponse.create(),
          "/", null, null);
      System.out.println("serverResponse              " + response.headers());
      return new Object[] {serverRequest, response};
    });
    final HttpResponse response = (HttpResponse) server[1];
    // The response is wrapped in a Success because the hook takes a Try. The tests show that a
    // Failure leaves the request's own MDC in place.
    final Object clientResponse = http.clientResponse(request, new Success<>(response), clientRequest);
    show("clientResponse");
    http.clientResponseCompleted(clientResponse);
    show("clientResponseCompleted");
    // Completion runs on the worker, the thread whose MDC serverRequest replaced.
    onWorker(() -> {
      http.serverRequestCompleted(request, server[0]);
      return show("serverRequestCompleted");
    });

    final AkkaStreamInstrumentation streams = MdcAkkaStreamInstrumentation.create(system);
    final Object pushed = streams.elementPushed(null, null);
    onWorker(() -> {
      final Object before = streams.processPushStarted(null, null, pushed);
      show("processPushStarted");
      streams.processPushCompleted(null, before);
      return show("processPushCompleted");
    });
    final Object scheduled = streams.boundaryEventScheduled(null, null);
    onWorker(() -> {
      final Object before = streams.boundaryEventStarted(null, null, scheduled);
      show("boundaryEventStarted");
      streams.boundaryEventCompleted(null, null, before);
      return show("boundaryEventCompleted");
    });
    final Object enqueued = streams.bufferEnqueued("element");
    onWorker(() -> {
      // bufferDequeued returns nothing, so the worker's map is copied beforehand and handed to
      // processPushCompleted to restore it.
      final Object before = MDC.getCopyOfContextMap();
      streams.bufferDequeued("element", enqueued);
      show("bufferDequeued");
      streams.processPushCompleted(null, before);
      return show("processPushCompleted");
    });

    final PlayWSInstrumentation ws = MdcPlayWSInstrumentation.create(system);
    final cinnamon.instrument.play.ws.HttpRequest wsRequest = new cinnamon.instrument.play.ws.HttpRequest();
    final Object wsState = ws.clientRequest(wsRequest, null);
    System.out.println("clientRequest (Play WS)     " + wsRequest.headers);
    // The Akka response's headers are copied in order, so the Play WS response sees the same
    // headers the server added, including the served value.
    final Map<String, String> wsHeaders = new LinkedHashMap<>();
    response.getHeaders().forEach(header -> wsHeaders.put(header.name(), header.value()));
    onWorker(() -> {
      final Object wsResponse = ws.clientResponse(new cinnamon.instrument.play.ws.HttpResponse(wsHeaders), wsState);
      show("clientResponse (Play WS)");
      ws.clientResponseCompleted(wsResponse);
      return show("clientResponseCompleted");
    });

    final ScalaFutureInstrumentation futures =
        MdcScalaFutureInstrumentation.create(new cinnamon.shaded.typesafe.config.Config(system.settings().config()));
    // added and completing are both captured on the caller thread here. futureCallbackScheduled
    // combines them into the context the worker adopts.
    final Object added = futures.futureCallbackAdded(null, null);
    final Object completing = futures.futureCompleting(null);
    final Object callback = futures.futureCallbackScheduled(null, null, added, completing);
    onWorker(() -> {
      final Object started = futures.futureCallbackStarted(null, null, callback);
      show("futureCallbackStarted");
      futures.futureCallbackCompleted(null, null, started);
      return show("futureCallbackCompleted");
    });
  }

  /**
   * get blocks until the handler finishes, which keeps every step in order. An exception thrown by
   * the handler comes back wrapped in an ExecutionException.
   */
  private static <T> T onWorker(final Callable<T> handler) throws Exception {
    return worker.submit(handler).get();
  }

  private static Object show(final String step) {
    final Map<String, String> mdc = MDC.getCopyOfContextMap();
    // The step name is padded to 28 columns. The MDC is sorted by key through a TreeMap, and a
    // null map (no entries) prints as {}.
    System.out.printf("%-28s%s%n", step, mdc == null ? "{}" : new TreeMap<>(mdc));
    // Returning null lets the call serve as the result of a Callable.
    return null;
  }

}
