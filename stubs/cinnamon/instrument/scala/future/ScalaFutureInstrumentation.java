// Stand-in for the Cinnamon agent's Scala Future instrumentation hooks: each hook does nothing and returns the empty context.
package cinnamon.instrument.scala.future;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public abstract class ScalaFutureInstrumentation {

  public Object futureCompleting(final Future<?> future) { return null; }

  public Object futureCallbackAdded(final Future<?> future, final ExecutionContext context) { return null; }

  public Object futureCallbackScheduled(final Future<?> future, final ExecutionContext context, final Object added, final Object completing) { return null; }

  public Object futureCallbackStarted(final Future<?> future, final ExecutionContext context, final Object scheduled) { return null; }

  public void futureCallbackCompleted(final Future<?> future, final ExecutionContext context, final Object started) {}

  public Object futureRunnableScheduled(final Future<?> future, final ExecutionContext context) { return null; }

  public Object futureRunnableStarted(final Future<?> future, final ExecutionContext context, final Object scheduled) { return null; }

  public void futureRunnableCompleted(final Future<?> future, final ExecutionContext context, final Object started) {}

  public Object futureSyncCallbackStarted(final Future<?> future, final Object completing) { return null; }

  public void futureSyncCallbackCompleted(final Future<?> future, final Object started) {}

}
