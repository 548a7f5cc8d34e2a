// Stand-in for the Cinnamon agent's shaded copy of Typesafe Config: hands on to the com.typesafe.config.Config it wraps.
package cinnamon.shaded.typesafe.config;

import java.util.List;

public class Config {

  private final com.typesafe.config.Config config;

  public Config(final com.typesafe.config.Config config) {
    this.config = config;
  }

  public List<String> getStringList(final String path) {
    return config.getStringList(path);
  }

}
