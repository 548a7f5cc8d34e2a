/*
 * Carries the logging MDC into Scala Future callbacks and runnables. The context is captured where
 * work is registered or where the future completes, and swapped onto the thread when the work
 * starts. The prior context is restored when the work finishes. Each started hook returns the
 * result of a swap, and the matching completed hook restores from it.
 */
package cinnamon.slf4j.mdc;

import cinnamon.instrument.scala.future.EmptyScalaFutureInstrumentation;
import cinnamon.instrument.scala.future.ScalaFutureInstrumentation;
import cinnamon.shaded.typesafe.config.Config;

import scala.concurrent.ExecutionContext;
import scala.concurrent.Future;

public class MdcScalaFutureInstrumentation extends EmptyScalaFutureInstrumentation {

  private final CinnamonMdc mdc;

  public static ScalaFutureInstrumentation create(Config config) {
    // MDC filtering comes from the string list under the CinnamonMdc filter key; if that key is
    // missing, the Typesafe Config lookup throws.
    CinnamonMdc mdc = new CinnamonMdc(config.getStringList(CinnamonMdc.FILTER_CONFIG_KEY));
    return new MdcScalaFutureInstrumentation(mdc);
  }

  public MdcScalaFutureInstrumentation(CinnamonMdc mdc) {
    this.mdc = mdc;
  }

  @Override
  public Object futureCompleting(Future<?> future) {
    return mdc.get();
  }

  @Override
  public Object futureCallbackAdded(Future<?> future, ExecutionContext context) {
    return mdc.get();
  }

  @Override
  public Object futureCallbackScheduled(Future<?> future, ExecutionContext context, Object added, Object completing) {
    // Merges the context captured when the callback was added with the one captured when the
    // future completed.
    return mdc.combine(added, completing);
  }

  @Override
  public Object futureCallbackStarted(Future<?> future, ExecutionContext context, Object scheduled) {
    return mdc.swap(scheduled);
  }

  @Override
  public void futureCallbackCompleted(Future<?> future, ExecutionContext context, Object started) {
    mdc.restore(started);
  }

  @Override
  public Object futureRunnableScheduled(Future<?> future, ExecutionContext context) {
    return mdc.get();
  }

  @Override
  public Object futureRunnableStarted(Future<?> future, ExecutionContext context, Object scheduled) {
    return mdc.swap(scheduled);
  }

  @Override
  public void futureRunnableCompleted(Future<?> future, ExecutionContext context, Object started) {
    mdc.restore(started);
  }

  @Override
  public Object futureSyncCallbackStarted(Future<?> future, Object completing) {
    // No scheduled state exists for synchronous callbacks, so the context captured at completion
    // is swapped in directly.
    return mdc.swap(completing);
  }

  @Override
  public void futureSyncCallbackCompleted(Future<?> future, Object started) {
    mdc.restore(started);
  }
}
