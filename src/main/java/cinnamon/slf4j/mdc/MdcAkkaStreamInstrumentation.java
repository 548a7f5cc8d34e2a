/*
 * Carries the MDC through Akka Streams graph interpreter events. Context captured when an element
 * is pushed, a boundary event is scheduled or an element is buffered is swapped in when the
 * matching event runs. The displaced MDC is restored when that event completes, while pulls run
 * with an empty MDC. Buffer dequeues have no completion hook, so the displaced MDC is kept in a
 * thread-local and put back by the next restore or dequeue on the same thread.
 */
package cinnamon.slf4j.mdc;

import akka.actor.ActorSystem;
import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

import cinnamon.instrument.akka.stream.AkkaStreamInstrumentation;
import cinnamon.instrument.akka.stream.EmptyAkkaStreamInstrumentation;

import java.util.Collections;
import java.util.Map;

public class MdcAkkaStreamInstrumentation extends EmptyAkkaStreamInstrumentation {

  public static AkkaStreamInstrumentation create(final ActorSystem system) {
    final CinnamonMdc mdc = new CinnamonMdc(system.settings().config());
    return new MdcAkkaStreamInstrumentation(mdc);
  }

  // Context that was active before a dequeued buffer element's context was swapped in;
  // EMPTY_BUFFER_CONTEXT stands for a null context.
  private static ThreadLocal<Map<String, String>> bufferContext = new ThreadLocal<>();
  /**
   * Sentinel stored in place of null, because an unset ThreadLocal already means nothing is
   * pending. It is recognized by identity.
   */
  private static Map<String, String> EMPTY_BUFFER_CONTEXT = Collections.emptyMap();
  private final CinnamonMdc mdc;

  private MdcAkkaStreamInstrumentation(final CinnamonMdc mdc) {
    this.mdc = mdc;
  }

  @Override
  public Object processPullStarted(final GraphInterpreter.Connection connection, final Object afterExecution) {
    // Pulls run with an empty MDC. swapEmpty returns the previous MDC for processPullCompleted to
    // restore.
    return mdc.swapEmpty();
  }

  @Override
  public void processPullCompleted(final GraphInterpreter.Connection connection, final Object beforeExecution) {
    restore(beforeExecution);
  }

  @Override
  public Object elementPushed(final GraphInterpreter.Connection connection, final Object afterExecution) {
    return mdc.get();
  }

  @Override
  public Object processPushStarted(final GraphInterpreter.Connection connection, final Object beforeExecution, final Object afterExecution) {
    // afterExecution is the context captured by elementPushed. Swapping it in returns the
    // interpreter thread's MDC so that it can be restored on completion.
    return mdc.swap(afterExecution);
  }

  @Override
  public void processPushCompleted(final GraphInterpreter.Connection connection, final Object beforeExecution) {
    restore(beforeExecution);
  }

  @Override
  public Object boundaryEventScheduled(final GraphStageLogic logic, final Object afterExecution) {
    return mdc.get();
  }

  @Override
  public Object boundaryEventStarted(final GraphStageLogic logic, final Object currentContext, final Object afterExecution) {
    return mdc.swap(afterExecution);
  }

  @Override
  public void boundaryEventCompleted(final GraphStageLogic logic, final Object currentContext, final Object beforeExecution) {
    restore(beforeExecution);
  }

  @Override
  public Object bufferEnqueued(final Object element) {
    return mdc.get();
  }

  @Override
  public void bufferDequeued(final Object element, final Object context) {
    activateBufferContext(context);
  }

  private void activateBufferContext(final Object afterExecution) {
    // Undoing any pending dequeue first keeps the stash holding the MDC from before the first
    // dequeue. If M0 was active, dequeue A stashes M0, and dequeue B restores M0 and then stashes
    // M0 again rather than A.
    deactivateBufferContext();
    final Map<String, String> beforeExecution = mdc.swap(afterExecution);
    final Map<String, String> bufferedContext = beforeExecution != null ? beforeExecution : EMPTY_BUFFER_CONTEXT;
    bufferContext.set(bufferedContext);
  }

  private void deactivateBufferContext() {
    final Map<String, String> bufferedContext = bufferContext.get();
    if (bufferedContext != null) {
      // Converts the sentinel back to null, so restore clears the MDC when no MDC was active
      // before the dequeue.
      final Map<String, String> beforeExecution = bufferedContext == EMPTY_BUFFER_CONTEXT ? null : bufferedContext;
      mdc.restore(beforeExecution);
      bufferContext.remove();
    }
  }

  private void restore(final Object context) {
    // Putting the stashed MDC back and removing the thread-local first prevents a stale stash from
    // being restored by a later event on this thread. The event's own context then wins.
    deactivateBufferContext();
    mdc.restore(context);
  }

}
