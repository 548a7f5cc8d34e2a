/*
 * Checks that Akka Streams hooks move the upstream MDC to where an element is processed downstream
 * and restore the downstream map afterwards, both for a pushed element and for an element passed
 * through a buffer.
 */
package cinnamon.slf4j.mdc;

import static org.junit.Assert.assertEquals;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;

import java.util.Map;

import org.junit.Test;
import org.slf4j.MDC;

public class MdcAkkaStreamInstrumentationTest extends ActorSystemTest {

  private static final Map<String, String> UPSTREAM = Map.of("requestId", "r-1");
  private static final Map<String, String> DOWNSTREAM = Map.of("thread", "downstream");

  @Test
  public void pushedElementCarriesMdc() {
    final AkkaStreamInstrumentation streams = MdcAkkaStreamInstrumentation.create(system);
    MDC.setContextMap(UPSTREAM);
    final Object pushed = streams.elementPushed(null, null);
    MDC.setContextMap(DOWNSTREAM);
    final Object before = streams.processPushStarted(null, null, pushed);
    assertEquals(UPSTREAM, MDC.getCopyOfContextMap());
    streams.processPushCompleted(null, before);
    assertEquals(DOWNSTREAM, MDC.getCopyOfContextMap());
  }

  @Test
  public void bufferedElementContextHoldsUntilNextRestore() {
    final AkkaStreamInstrumentation streams = MdcAkkaStreamInstrumentation.create(system);
    MDC.setContextMap(UPSTREAM);
    final Object enqueued = streams.bufferEnqueued("element");
    MDC.setContextMap(DOWNSTREAM);
    // bufferDequeued puts the enqueued map in place and leaves it there, as the next assertion
    // shows.
    streams.bufferDequeued("element", enqueued);
    assertEquals(UPSTREAM, MDC.getCopyOfContextMap());
    // A plain map works as the before value, and processPushCompleted restores exactly that map.
    streams.processPushCompleted(null, DOWNSTREAM);
    assertEquals(DOWNSTREAM, MDC.getCopyOfContextMap());
  }

}
