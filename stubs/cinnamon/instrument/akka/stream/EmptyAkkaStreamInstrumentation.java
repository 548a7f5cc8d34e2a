// Stand-in for the Cinnamon agent's no-op Akka Streams instrumentation.
package cinnamon.instrument.akka.stream;

public class EmptyAkkaStreamInstrumentation extends AkkaStreamInstrumentation {}
