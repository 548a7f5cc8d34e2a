// Stand-in for the Cinnamon core library's provider of loggers.
package com.lightbend.cinnamon.logging;

public interface LoggingProvider {

  Logger get(Class<?> source);

}
