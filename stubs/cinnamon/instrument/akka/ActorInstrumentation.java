// Stand-in for the Cinnamon agent's actor instrumentation hooks: each hook does nothing and returns the empty context.
package cinnamon.instrument.akka;

import akka.actor.ActorRef;
import akka.dispatch.sysmsg.SystemMessage;

import java.nio.ByteBuffer;

public abstract class ActorInstrumentation {

  public static final Object EMPTY_CONTEXT = null;

  public Object actorTold(final ActorRef actor, final Object message, final ActorRef sender) { return EMPTY_CONTEXT; }

  public Object actorReceived(final ActorRef actor, final Object message, final ActorRef sender, final Object context) { return EMPTY_CONTEXT; }

  public void actorCompleted(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {}

  public Object systemMessageSent(final ActorRef actor, final SystemMessage message) { return EMPTY_CONTEXT; }

  public Object systemMessageReceived(final ActorRef actor, final SystemMessage message, final Object context) { return EMPTY_CONTEXT; }

  public void systemMessageCompleted(final ActorRef actor, final SystemMessage message, final Object context) {}

  public Object bufferElementAppended(final Object element, final ActorRef sender) { return EMPTY_CONTEXT; }

  public Object bufferForeachStarted() { return EMPTY_CONTEXT; }

  public Object bufferElementApplied(final Object element, final ActorRef sender, final Object context) { return EMPTY_CONTEXT; }

  public void bufferElementCompleted(final Object element, final ActorRef sender, final Object context) {}

  public void bufferForeachCompleted(final Object context) {}

  public int remoteIdentifier() { return 0; }

  public Object remoteActorTold(final ActorRef actor, final Object message, final ActorRef sender) { return EMPTY_CONTEXT; }

  public Object remoteSystemMessageSent(final ActorRef actor, final SystemMessage message) { return EMPTY_CONTEXT; }

  public void remoteSerializeContext(final Object context, final ByteBuffer buffer) {}

  public Object remoteDeserializeContext(final ByteBuffer buffer, final int size) { return EMPTY_CONTEXT; }

  public Object remoteMessageDispatch(final ActorRef actor, final Object message, final ActorRef sender, final Object context) { return EMPTY_CONTEXT; }

  public void remoteMessageCompleted(final ActorRef actor, final Object message, final ActorRef sender, final Object context) {}

}
