// Stand-in for the Cinnamon core library's logger.
package com.lightbend.cinnamon.logging;

public interface Logger {

  void warn(String message);

}
