// Stand-in for the Cinnamon agent's no-op Scala Future instrumentation.
package cinnamon.instrument.scala.future;

public class EmptyScalaFutureInstrumentation extends ScalaFutureInstrumentation {}
