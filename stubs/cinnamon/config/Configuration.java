// Stand-in for the Cinnamon core library's configuration helper that creates a configured class by reflection.
package cinnamon.config;

import cinnamon.datastructure.Pair;

import com.lightbend.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public class Configuration {

  public static Optional<Object> createInstanceFromKey(final String description, final Config config,
      final String prefix, final String key, final String classKey, final ClassLoader classLoader, final Logger log,
      final Function<String, List<Pair<Class<?>, Object>>> arguments) {
    try {
      final String path = prefix + "." + config.getString(prefix + "." + key);
      final Class<?> instanceClass = classLoader.loadClass(config.getString(path + "." + classKey));
      final List<Pair<Class<?>, Object>> available = arguments.apply(path);
      for (Constructor<?> constructor : instanceClass.getConstructors()) {
        final Class<?>[] types = constructor.getParameterTypes();
        final Object[] values = new Object[types.length];
        int found = 0;
        for (int i = 0; i < types.length; i++) {
          for (Pair<Class<?>, Object> argument : available) {
            if (argument.first.equals(types[i])) {
              values[i] = argument.second;
              found++;
              break;
            }
          }
        }
        if (found == types.length) return Optional.of(constructor.newInstance(values));
      }
      throw new NoSuchMethodException("no public constructor of " + instanceClass.getName() + " takes the given arguments");
    } catch (Exception e) {
      log.warn("Cannot create " + description + ": " + (e.getCause() != null ? e.getCause() : e));
      return Optional.empty();
    }
  }

}
