/*
 * Captures, replaces and restores the SLF4J MDC of the current thread, and serializes it to and
 * from byte buffers, optionally keeping only a configured list of keys. Contexts are handed around
 * as plain Objects. Only a Map counts as MDC contents, and restore treats anything else, null
 * included, as an empty MDC. swap returns the thread's previous MDC so the caller can later give
 * it to restore. Serialization goes through one StringMapSerializer capped at the serialization
 * limit.
 */
package cinnamon.slf4j.mdc;

import cinnamon.serialization.StringMapSerializer;

import com.lightbend.cinnamon.logging.Logger;
import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.MDC;

public class CinnamonMdc {

  public static final String FILTER_CONFIG_KEY = "cinnamon.slf4j.mdc.filter";
  public static final String SERIALIZATION_LIMIT_CONFIG_KEY = "cinnamon.slf4j.mdc.serialization.limit";
  public static final int DEFAULT_SERIALIZATION_LIMIT = 512;

  private final List<String> filter;
  private final int serializationLimit;
  private final StringMapSerializer serializer;

  public CinnamonMdc(final Config config) {
    // The limit is read as a byte size. A size that cannot be held in an int becomes 0.
    this(config.getStringList(FILTER_CONFIG_KEY),
        toPositiveInt(config.getBytes(SERIALIZATION_LIMIT_CONFIG_KEY)));
  }

  public CinnamonMdc(final List<String> filter) {
    this(filter, DEFAULT_SERIALIZATION_LIMIT);
  }

  public CinnamonMdc(final List<String> filter, final int serializationLimit) {
    this.filter = filter;
    this.serializationLimit = serializationLimit;
    this.serializer = new StringMapSerializer(serializationLimit);
  }

  private static int toPositiveInt(final long value) {
    // Negative or over-range sizes map to 0. For example, 3000000000 bytes gives 0, while 1024
    // gives 1024.
    return (value >= 0 && value <= Integer.MAX_VALUE) ? (int) value : 0;
  }

  public int getSerializationLimit() {
    return serializationLimit;
  }

  /**
   * With no filter this returns a copy of the whole MDC. With a filter it keeps only the listed
   * keys that are set. For example, filter [a, b] with MDC {a=1, c=3} gives {a=1}.
   */
  public Map<String, String> get() {
    if (filter.isEmpty())
      return MDC.getCopyOfContextMap();
    else {
      Map<String, String> map = new HashMap<>();
      for (String key : filter) {
        String value = MDC.get(key);
        if (value != null)
          map.put(key, value);
      }
      // When no filtered key is set the result is null rather than an empty map, so callers see
      // the context as absent.
      return map.isEmpty() ? null : map;
    }
  }

  public Map<String, String> swap(final Object context) {
    // The copy must be taken before restore overwrites the MDC, or the returned value would be the
    // new context.
    Map<String, String> oldContext = MDC.getCopyOfContextMap();
    restore(context);
    return oldContext;
  }

  public Map<String, String> swapEmpty() {
    return swap(null);
  }

  /**
   * Merges the contexts first and then installs the result in one swap, returning the MDC that was
   * active before.
   */
  public Map<String, String> swapAll(final Object... contexts) {
    Map<String, String> combinedContext = combine(contexts);
    return swap(combinedContext);
  }

  @SuppressWarnings("unchecked")
  public Map<String, String> combine(final Object... contexts) {
    // Stays null unless at least one argument is a Map, so a call with no maps clears the MDC when
    // passed on to swap.
    Map<String, String> combinedContext = null;
    for (int i = 0; i < contexts.length; i++) {
      Object context = contexts[i];
      if (context instanceof Map) {
        final Map<String, String> contextMap = (Map<String, String>) context;
        // The map is created on the first Map argument, even if the filter then copies nothing.
        // Filter [a] with contexts ({b=2}) therefore yields an empty map, not null.
        if (combinedContext == null) combinedContext = new HashMap<>();
        // Arguments are merged in order, so a key in a later map overwrites the same key from an
        // earlier one.
        if (filter.isEmpty())
          combinedContext.putAll(contextMap);
        else {
          for (String key : filter) {
            String value = contextMap.get(key);
            if (value != null) combinedContext.put(key, value);
          }
        }
      }
    }
    return combinedContext;
  }

  @SuppressWarnings("unchecked")
  public void restore(final Object context) {
    // Any context that is not a map clears the MDC.
    if (context instanceof Map)
      MDC.setContextMap((Map<String, String>) context);
    else
      MDC.clear();
  }

  @SuppressWarnings("unchecked")
  public void serialize(final Object context, final ByteBuffer buffer, final Logger logger) {
    // Non-Map contexts write nothing and log nothing.
    if (context instanceof Map) {
      final Map<String, String> mdc = (Map<String, String>) context;
      int pos = buffer.position();
      serializer.toBuffer(mdc, buffer);
      // The warning treats an unchanged buffer position as a sign that the map did not fit within
      // the limit.
      if (buffer.position() == pos) {
        logger.warn("Serialized MDC is over the " + serializationLimit + " bytes limit and will not be sent. " +
            "Configure an MDC filter using '" + FILTER_CONFIG_KEY + "' config to only send specific MDC keys. " +
            "The limit can be increased, if necessary, using the '" + SERIALIZATION_LIMIT_CONFIG_KEY + "' config.");
      }
    }
  }

  public Map<String, String> deserialize(ByteBuffer buffer) {
    return serializer.fromBuffer(buffer);
  }

}
