/*
 * Ties the MDC to actor messages, so that the MDC active when a message is sent is active again
 * while the message is processed. Send-side hooks capture the filtered MDC with get. Receive-side
 * hooks swap the captured context in and return the receiving thread's previous MDC. Completion
 * hooks pass their context to restore. For remote messages the captured map is written into a
 * buffer through CinnamonMdc.serialize and read back through deserialize, tagged with
 * MDC_REMOTE_IDENTIFIER.
 */
package cinnamon.slf4j.mdc;

import akka.actor.ActorRef;
import akka.dispatch.sysmsg.SystemMessage;
import akka.event.EventStream;

import cinnamon.akka.AkkaLoggingProvider;
import cinnamon.instrument.akka.ActorInstrumentation;
import cinnamon.instrument.akka.EmptyRemoteInstrumentation;

import com.lightbend.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.nio.ByteBuffer;

public class MdcActorInstrumentation extends EmptyRemoteInstrumentation {

  /**
   * Returned by remoteIdentifier to tag this instrumentation's remote context data.
   */
  public static final int MDC_REMOTE_IDENTIFIER = 632;

  public static ActorInstrumentation create(final Config config, final EventStream eventStream) {
    return new MdcActorInstrumentation(config, eventStream);
  }

  private final CinnamonMdc mdc;
  private final Logger log;

  public MdcActorInstrumentation(final Config config, final EventStream eventStream) {
    // The filter and the serialization limit both come from the cinnamon.slf4j.mdc config keys
    // read by CinnamonMdc.
    this.mdc = new CinnamonMdc(config);
    this.log = new AkkaLoggingProvider(eventStream).get(getClass());
  }

  public int getSerializationLimit() {
    return mdc.getSerializationLimit();
  }

  @Override
  public Object actorTold(final ActorRef actor, final Object message, final ActorRef sender) {
    // Returns the sender's filtered MDC, or null when no filtered key is set, in which case the
    // receive-side swap clears the MDC.
    return mdc.get();
  }

  @Override
  public Object actorReceived(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {
    // swap installs the message's context only if it is a Map. Otherwise the MDC is cleared, and
    // the displaced MDC is returned for restoring.
    return mdc.swap(context);
  }

  @Override
  public void actorCompleted(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {
    mdc.restore(context);
  }

  @Override
  public Object systemMessageSent(final ActorRef actor, final SystemMessage message) {
    return mdc.get();
  }

  @Override
  public Object systemMessageReceived(final ActorRef actor, final SystemMessage message, final Object context) {
    return mdc.swap(context);
  }

  @Override
  public void systemMessageCompleted(final ActorRef actor, final SystemMessage message, final Object context) {
    mdc.restore(context);
  }

  @Override
  public Object bufferElementAppended(final Object element, final ActorRef sender) {
    return mdc.get();
  }

  @Override
  public Object bufferForeachStarted() {
    // Captures the MDC in force before the buffered elements are applied, to be restored by
    // bufferForeachCompleted.
    return mdc.get();
  }

  @Override
  public Object bufferElementApplied(final Object element, final ActorRef sender, final Object context) {
    // The element's context is set directly, not swapped, because the MDC from before the loop was
    // already captured in bufferForeachStarted. No per-element previous value is kept, hence
    // EMPTY_CONTEXT.
    mdc.restore(context);
    return EMPTY_CONTEXT;
  }

  @Override
  public void bufferElementCompleted(final Object element, final ActorRef sender, final Object context) {
    mdc.restore(context);
  }

  @Override
  public void bufferForeachCompleted(final Object context) {
    mdc.restore(context);
  }

  @Override
  public int remoteIdentifier() {
    return MDC_REMOTE_IDENTIFIER;
  }

  @Override
  public Object remoteActorTold(final ActorRef actor, final Object message, final ActorRef sender) {
    return mdc.get();
  }

  @Override
  public Object remoteSystemMessageSent(final ActorRef actor, final SystemMessage message) {
    return mdc.get();
  }

  @Override
  public void remoteSerializeContext(final Object context, final ByteBuffer buffer) {
    // If the map exceeds the limit, nothing is written and a warning is logged through the
    // Akka-backed logger.
    mdc.serialize(context, buffer, log);
  }

  @Override
  public Object remoteDeserializeContext(final ByteBuffer buffer, final int size) {
    // A size of zero is answered with EMPTY_CONTEXT without reading the buffer, which restore and
    // swap treat as an empty MDC.
    if (size > 0)
      return mdc.deserialize(buffer);
    else
      return EMPTY_CONTEXT;
  }

  @Override
  public Object remoteMessageDispatch(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {
    return mdc.swap(context);
  }

  @Override
  public void remoteMessageCompleted(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {
    mdc.restore(context);
  }

}
