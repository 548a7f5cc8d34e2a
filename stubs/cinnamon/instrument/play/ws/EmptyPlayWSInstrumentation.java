// Stand-in for the Cinnamon agent's no-op Play WS client instrumentation.
package cinnamon.instrument.play.ws;

public class EmptyPlayWSInstrumentation extends PlayWSInstrumentation {}
