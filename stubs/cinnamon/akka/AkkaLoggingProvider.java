// Stand-in for the Cinnamon agent's Akka logging provider: its loggers publish warnings on the actor system's event stream.
package cinnamon.akka;

import akka.event.EventStream;
import akka.event.Logging;

import com.lightbend.cinnamon.logging.Logger;
import com.lightbend.cinnamon.logging.LoggingProvider;

public class AkkaLoggingProvider implements LoggingProvider {

  private final EventStream eventStream;

  public AkkaLoggingProvider(final EventStream eventStream) {
    this.eventStream = eventStream;
  }

  @Override
  public Logger get(final Class<?> source) {
    return message -> eventStream.publish(new Logging.Warning(source.getName(), source, message));
  }

}
