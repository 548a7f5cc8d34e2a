/*
 * Checks that a future callback sees the MDC captured when it was added combined with the MDC
 * captured when the future completed, and that the callback thread's own map comes back
 * afterwards. A filter setting limits the carried keys. The settings text over the loaded
 * configuration is wrapped in the Config type the factory takes, and no actor system is needed.
 */
package cinnamon.slf4j.mdc;

import static org.junit.Assert.assertEquals;

import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.shaded.typesafe.config.Config;

import com.typesafe.config.ConfigFactory;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.slf4j.MDC;

public class MdcScalaFutureInstrumentationTest {

  private static ScalaFutureInstrumentation create(final String settings) {
    return MdcScalaFutureInstrumentation.create(
        new Config(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load())));
  }

  @After
  public void clear() {
    MDC.clear();
  }

  @Test
  public void callbackSeesAddedAndCompletingMdcCombined() {
    final ScalaFutureInstrumentation futures = create("");
    MDC.setContextMap(Map.of("requestId", "r-1"));
    final Object added = futures.futureCallbackAdded(null, null);
    MDC.setContextMap(Map.of("user", "alice"));
    final Object completing = futures.futureCompleting(null);
    // Added holds requestId and completing holds user, so the scheduled context holds both.
    final Object scheduled = futures.futureCallbackScheduled(null, null, added, completing);
    MDC.setContextMap(Map.of("thread", "callback"));
    final Object started = futures.futureCallbackStarted(null, null, scheduled);
    assertEquals(Map.of("requestId", "r-1", "user", "alice"), MDC.getCopyOfContextMap());
    futures.futureCallbackCompleted(null, null, started);
    assertEquals(Map.of("thread", "callback"), MDC.getCopyOfContextMap());
  }

  @Test
  public void filterCarriesOnlyListedKeys() {
    final ScalaFutureInstrumentation futures = create("cinnamon.slf4j.mdc.filter = [requestId]");
    MDC.setContextMap(Map.of("requestId", "r-1", "user", "alice"));
    final Object added = futures.futureCallbackAdded(null, null);
    // The captured context equals a plain map, here already cut down to the listed key.
    assertEquals(Map.of("requestId", "r-1"), added);
    final Object completing = Map.of("requestId", "r-2", "user", "bob");
    // Both maps have requestId, and the result keeps r-2, so on a shared key the completing value
    // wins. user is dropped by the filter.
    assertEquals(Map.of("requestId", "r-2"), futures.futureCallbackScheduled(null, null, added, completing));
  }

}
