// Stand-in for the Cinnamon agent's no-op actor and remote instrumentation.
package cinnamon.instrument.akka;

public class EmptyRemoteInstrumentation extends ActorInstrumentation {}
