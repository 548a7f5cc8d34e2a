// Stand-in for the Cinnamon agent's no-op Akka HTTP instrumentation.
package cinnamon.instrument.akka.http;

public class EmptyAkkaHttpInstrumentation extends AkkaHttpInstrumentation {}
