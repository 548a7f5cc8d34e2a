// Stand-in for the Cinnamon agent's Akka Streams instrumentation hooks: each hook does nothing and returns the empty context.
package cinnamon.instrument.akka.stream;

import akka.stream.impl.fusing.GraphInterpreter;
import akka.stream.stage.GraphStageLogic;

public abstract class AkkaStreamInstrumentation {

  public Object processPullStarted(final GraphInterpreter.Connection connection, final Object afterExecution) { return null; }

  public void processPullCompleted(final GraphInterpreter.Connection connection, final Object beforeExecution) {}

  public Object elementPushed(final GraphInterpreter.Connection connection, final Object afterExecution) { return null; }

  public Object processPushStarted(final GraphInterpreter.Connection connection, final Object beforeExecution, final Object afterExecution) { return null; }

  public void processPushCompleted(final GraphInterpreter.Connection connection, final Object beforeExecution) {}

  public Object boundaryEventScheduled(final GraphStageLogic logic, final Object afterExecution) { return null; }

  public Object boundaryEventStarted(final GraphStageLogic logic, final Object currentContext, final Object afterExecution) { return null; }

  public void boundaryEventCompleted(final GraphStageLogic logic, final Object currentContext, final Object beforeExecution) {}

  public Object bufferEnqueued(final Object element) { return null; }

  public void bufferDequeued(final Object element, final Object context) {}

}
