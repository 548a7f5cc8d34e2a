/*
 * Checks that the actor hooks give the receiver the sender's MDC while a message is handled and
 * then restore the receiver's own, both for a local tell and for a remote message whose MDC passes
 * through bytes. It also checks that an MDC too large for the serialization limit is not sent at
 * all. Each test builds a fresh instrumentation from settings text over the loaded configuration,
 * using the shared actor system.
 */
package cinnamon.slf4j.mdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cinnamon.instrument.akka.ActorInstrumentation;

import com.typesafe.config.ConfigFactory;

import java.nio.ByteBuffer;
import java.util.Map;

import org.junit.Test;
import org.slf4j.MDC;

public class MdcActorInstrumentationTest extends ActorSystemTest {

  /**
   * The user value has multi-byte characters, so the serialized round trip covers more than ASCII.
   */
  private static final Map<String, String> SENDER = Map.of("requestId", "r-1", "user", "Zoë 李");
  private static final Map<String, String> RECEIVER = Map.of("thread", "receiver");

  /**
   * The settings text is layered over ConfigFactory.load(), so an empty string gives the default
   * settings.
   */
  private static ActorInstrumentation create(final String settings) {
    return MdcActorInstrumentation.create(ConfigFactory.parseString(settings).withFallback(ConfigFactory.load()),
        system.eventStream());
  }

  @Test
  public void receiverSeesSenderMdcAndGetsItsOwnBack() {
    final ActorInstrumentation actors = create("");
    MDC.setContextMap(SENDER);
    final Object told = actors.actorTold(null, "message", null);
    MDC.setContextMap(RECEIVER);
    final Object received = actors.actorReceived(null, "message", null, told);
    assertEquals(SENDER, MDC.getCopyOfContextMap());
    actors.actorCompleted(null, "message", null, received);
    assertEquals(RECEIVER, MDC.getCopyOfContextMap());
  }

  @Test
  public void remoteMessageCarriesSerializedMdc() {
    final ActorInstrumentation actors = create("");
    MDC.setContextMap(SENDER);
    final ByteBuffer buffer = ByteBuffer.allocate(512);
    actors.remoteSerializeContext(actors.remoteActorTold(null, "message", null), buffer);
    // The bytes written are read from the position before the flip.
    final int size = buffer.position();
    buffer.flip();
    MDC.setContextMap(RECEIVER);
    final Object context = actors.remoteDeserializeContext(buffer, size);
    final Object dispatched = actors.remoteMessageDispatch(null, "message", null, context);
    assertEquals(SENDER, MDC.getCopyOfContextMap());
    actors.remoteMessageCompleted(null, "message", null, dispatched);
    assertEquals(RECEIVER, MDC.getCopyOfContextMap());
  }

  @Test
  public void mdcOverSerializationLimitIsNotSent() {
    // SENDER's keys and values alone take 24 bytes in UTF-8, which is over the 16-byte limit.
    final ActorInstrumentation actors = create("cinnamon.slf4j.mdc.serialization.limit = 16");
    MDC.setContextMap(SENDER);
    final ByteBuffer buffer = ByteBuffer.allocate(512);
    actors.remoteSerializeContext(actors.remoteActorTold(null, "message", null), buffer);
    assertEquals(0, buffer.position());
    // A size of 0 gives back the very EMPTY_CONTEXT object, so assertSame passes.
    assertSame(ActorInstrumentation.EMPTY_CONTEXT, actors.remoteDeserializeContext(buffer, 0));
  }

}
