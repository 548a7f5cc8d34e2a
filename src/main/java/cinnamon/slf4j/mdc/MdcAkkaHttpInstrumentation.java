/*
 * Carries the MDC across Akka HTTP client and server exchanges by writing it into message headers
 * and reading it back. create picks a propagation strategy from configuration, falling back to
 * EncodedHeader. Every call then goes through AkkaHttpWrappingMdcPropagation, which adapts Akka's
 * immutable messages to the small HttpMessage and HttpHeader abstraction that strategies use. On
 * the client, the MDC captured at request time is injected into the outgoing request and later
 * merged with any context extracted from the response. On the server, the request's extracted
 * context is swapped in, and the MDC current when the response is built is injected into it. Two
 * strategies are defined: a single Base64 header holding the serialized map, and one prefixed
 * header per key.
 */
package cinnamon.slf4j.mdc;

import akka.actor.ActorSystem;
import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.http.scaladsl.model.headers.RawHeader;

import cinnamon.akka.AkkaLoggingProvider;
import cinnamon.config.Configuration;
import cinnamon.datastructure.Pair;
import cinnamon.instrument.akka.http.AkkaHttpInstrumentation;
import cinnamon.instrument.akka.http.EmptyAkkaHttpInstrumentation;

import com.lightbend.cinnamon.logging.Logger;
import com.lightbend.cinnamon.logging.LoggingProvider;
import com.typesafe.config.Config;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import scala.util.Try;

public class MdcAkkaHttpInstrumentation extends EmptyAkkaHttpInstrumentation {

  public static final String MDC_HTTP_CONFIG_KEY = "cinnamon.slf4j.mdc.http";

  @SuppressWarnings("unchecked")
  public static AkkaHttpInstrumentation create(final ActorSystem system) {
    final Config config = system.settings().config();
    // Typesafe Config's getConfig throws if this section is missing, so cinnamon.slf4j.mdc.http
    // must be present even when a custom propagation is configured.
    final Config httpConfig = config.getConfig(MDC_HTTP_CONFIG_KEY);
    final ClassLoader classLoader = MdcAkkaHttpInstrumentation.class.getClassLoader();
    final LoggingProvider loggingProvider = new AkkaLoggingProvider(system.eventStream());
    final Logger log = loggingProvider.get(MdcAkkaHttpInstrumentation.class);
    final CinnamonMdc mdc = new CinnamonMdc(config);
    // The lambda offers candidate constructor arguments keyed by type: the shared CinnamonMdc, the
    // sub-config under the resolved key, and the logging provider. This lets a configured class
    // take any of them.
    final MdcPropagation<HttpMessage<?>> propagation =
            (MdcPropagation<HttpMessage<?>>) Configuration.createInstanceFromKey("MdcPropagation", config,
                MDC_HTTP_CONFIG_KEY, "propagation", "propagation-class", classLoader, log,
                    (key) -> Arrays.asList(Pair.of(CinnamonMdc.class, mdc),
                        Pair.of(Config.class, config.getConfig(key)),
                        Pair.of(LoggingProvider.class, loggingProvider))
            ).orElseGet(() -> {
              log.warn("Cannot load the specified MDC propagation for Akka HTTP. Using encoded-header propagation instead.");
              // The fallback reads the encoded-header section, whose name key sets the header
              // used.
              return new EncodedHeader(mdc, httpConfig.getConfig("encoded-header"), loggingProvider);
    });

    return new MdcAkkaHttpInstrumentation(mdc, propagation);
  }

  final CinnamonMdc mdc;
  /**
   * Kept as configured, on the strategy's own HttpMessage type. The propagation field below is the
   * wrapper that callers use on Akka messages.
   */
  final MdcPropagation underlyingPropagation;
  private final MdcPropagation<akka.http.scaladsl.model.HttpMessage> propagation;

  private MdcAkkaHttpInstrumentation(final CinnamonMdc mdc, final MdcPropagation propagation) {
    this.mdc = mdc;
    this.underlyingPropagation = propagation;
    this.propagation = new AkkaHttpWrappingMdcPropagation(underlyingPropagation);
  }

  public int getSerializationLimit() {
    return mdc.getSerializationLimit();
  }

  @Override
  public Object clientRequest(final HttpRequest request, final String routeHint) {
    return mdc.get();
  }

  @Override
  public Object clientRequestDispatched(final HttpRequest request, final Object clientRequestContext, final Object dispatchedTime) {
    return clientRequestContext;
  }

  @Override
  public HttpRequest clientModifyRequest(final HttpRequest request, final Object clientRequestContext) {
    // Only a Map context is injected. A null capture from get leaves the request unchanged.
    return (HttpRequest) propagation.injectContext(request, clientRequestContext);
  }

  @Override
  public Object clientResponse(final HttpRequest req, final Try<HttpResponse> response, final Object clientRequestContext) {
    // A failed response contributes null, which combine skips, so only the request-time context is
    // used. On success, keys extracted from the response override the same request-time keys.
    final Map<String, String> responseContext = response.isSuccess() ? propagation.extract(response.get()) : null;
    // Returns the MDC that was active before the swap, and clientResponseCompleted later passes it
    // to restore.
    return mdc.swapAll(clientRequestContext, responseContext);
  }

  @Override
  public void clientResponseCompleted(final Object clientResponseContext) {
    mdc.restore(clientResponseContext);
  }

  @Override
  public Object serverRequest(final HttpRequest request, final Object requestCompleted) {
    // When the request carries no context, extract returns null and swap clears the MDC for the
    // request's handling.
    final Map<String, String> context = propagation.extract(request);
    return mdc.swap(context);
  }

  @Override
  public Object serverRequestSuspended(final HttpRequest request, final Object requestContext) {
    return mdc.swap(requestContext);
  }

  @Override
  public Object serverRequestResumed(final HttpRequest request, final Object requestContext) {
    // Pairs with the swap in serverRequestSuspended.
    return mdc.swap(requestContext);
  }

  @Override
  public HttpResponse serverResponse(final HttpResponse response, final String uri,final Object requestCompleted, final Object serviceTimeStopped) {
    // Injects the MDC active while the response is built, not the context extracted from the
    // request, so values added during handling are sent back too.
    return (HttpResponse) propagation.injectContext(response, mdc.get());
  }

  @Override
  public void serverRequestCompleted(final HttpRequest request, final Object requestContext) {
    mdc.restore(requestContext);
  }

  /**
   * Minimal message abstraction that strategies work against. addHeader may return a new or
   * changed object, so callers must keep its return value, as MappedHeaders does in its loop.
   */
  public static abstract class HttpMessage<U> {

    abstract public U underlying();

    abstract public HttpMessage<U> addHeader(String name, String value);

    abstract public String getHeader(String name);

    abstract public Iterable<HttpHeader> getHeaders();

  }

  public static abstract class HttpHeader {

    abstract public String name();

    abstract public String value();

  }

  public static abstract class MdcPropagation<M> {

    @SuppressWarnings("unchecked")
    public M injectContext(final M message, final Object context) {
      // Anything that is not a Map, null included, leaves the message untouched, so inject
      // implementations may still get a null map only if called directly.
      if (context instanceof Map)
        return inject(message, (Map<String, String>)context);
      else
        return message;
    }

    abstract public M inject(final M message, final Map<String, String> context);

    abstract public Map<String, String> extract(final M message);

  }

  /**
   * Adapts a strategy written for HttpMessage<U> to raw messages of type U. Each call wraps the
   * message afresh and unwraps with underlying(), so header additions made through the wrapper
   * come back as the resulting message.
   */
  public static abstract class WrappingMdcPropagation<U> extends MdcPropagation<U> {

    private final MdcPropagation<HttpMessage<U>> wrapped;

    @SuppressWarnings("unchecked")
    public WrappingMdcPropagation(final MdcPropagation wrapped) {
      this.wrapped = (MdcPropagation<HttpMessage<U>>) wrapped;
    }

    abstract public HttpMessage<U> wrap(final U message);

    @Override
    public U injectContext(final U message, final Object context) {
      return wrapped.injectContext(wrap(message), context).underlying();
    }

    @Override
    public U inject(final U message, final Map<String, String> context) {
      return wrapped.inject(wrap(message), context).underlying();
    }

    @Override
    public Map<String, String> extract(final U message) {
      return wrapped.extract(wrap(message));
    }

  }

  public static final class AkkaHttpWrappingMdcPropagation
      extends WrappingMdcPropagation<akka.http.scaladsl.model.HttpMessage> {

    public AkkaHttpWrappingMdcPropagation(final MdcPropagation propagation) {
      super(propagation);
    }

    @Override
    public HttpMessage<akka.http.scaladsl.model.HttpMessage> wrap(final akka.http.scaladsl.model.HttpMessage message) {
      return new AkkaHttpMessage(message);
    }

    public static final class AkkaHttpMessage
        extends HttpMessage<akka.http.scaladsl.model.HttpMessage> {

      private akka.http.scaladsl.model.HttpMessage underlying;

      public AkkaHttpMessage(final akka.http.scaladsl.model.HttpMessage underlying) {
        this.underlying = underlying;
      }

      @Override
      public akka.http.scaladsl.model.HttpMessage underlying() {
        return underlying;
      }

      @Override
      public HttpMessage<akka.http.scaladsl.model.HttpMessage> addHeader(final String name, final String value) {
        // Akka messages are immutable and addHeader returns a copy, so the wrapper replaces its
        // reference. underlying() then returns the message with all added headers.
        underlying = underlying.addHeader(new RawHeader(name, value));
        return this;
      }

      @Override
      public String getHeader(final String name) {
        final Optional<akka.http.javadsl.model.HttpHeader> header = underlying.getHeader(name);
        if (header.isPresent()) return header.get().value();
        else return null;
      }

      @Override
      public Iterable<HttpHeader> getHeaders() {
        // Each call to iterator() starts a fresh pass over the message's headers.
        return () -> new Iterator<HttpHeader>() {

          private akka.http.javadsl.model.HttpHeader current = null;

          // One HttpHeader object is reused for every element, and its name and value read
          // whatever header next() last returned. A header obtained earlier therefore changes
          // after the next call, so values must be read before advancing.
          private HttpHeader header = new HttpHeader() {
            @Override
            public String name() {
              return current != null ? current.name() : null;
            }

            @Override
            public String value() {
              return current != null ? current.value() : null;
            }
          };

          // Initialized when the iterator is created, so it iterates the message's headers as of
          // that moment.
          private Iterator<akka.http.javadsl.model.HttpHeader> headers = underlying.getHeaders().iterator();

          @Override
          public boolean hasNext() {
            return headers.hasNext();
          }

          @Override
          public HttpHeader next() {
            current = headers.next();
            return header;
          }

        };
      }

    }

  }

  public static class EncodedHeader extends MdcPropagation<HttpMessage<?>> {

    /**
     * One buffer per thread, allocated at the serialization limit on first use and reused
     * afterwards, so each inject does not allocate its own buffer.
     */
    private static final ThreadLocal<ByteBuffer> localBuffer = new ThreadLocal<>();

    private final CinnamonMdc mdc;
    private final String headerName;
    private final Logger log;

    public EncodedHeader(final CinnamonMdc mdc, final Config config, final LoggingProvider loggingProvider) {
      this.mdc = mdc;
      this.headerName =  config.getString("name");
      this.log = loggingProvider.get(getClass());
    }

    @Override
    public HttpMessage<?> inject(final HttpMessage<?> message, final Map<String, String> context) {
      if (context != null) {
        final ByteBuffer buffer = getLocalBuffer();
        mdc.serialize(context, buffer, log);

        // Position 0 means the serializer wrote nothing, for example because the map exceeded the
        // limit. In that case no header is added.
        if (buffer.position() > 0) {
          // Flipping limits encoding to the bytes just written. Base64 output is ASCII, so turning
          // the array into a String keeps its characters.
          buffer.flip();
          final String value = new String(Base64.getEncoder().encode(buffer).array());
          return message.addHeader(headerName, value);
        } else return message;
      } else return message;
    }

    @Override
    public Map<String, String> extract(final HttpMessage<?> message) {
      final String value = message.getHeader(headerName);
      if (value != null) {
        // Base64.Decoder.decode throws IllegalArgumentException on a value that is not valid
        // Base64.
        final byte[] bytes = Base64.getDecoder().decode(value);
        return mdc.deserialize(ByteBuffer.wrap(bytes));
      } else return null;
    }

    private ByteBuffer getLocalBuffer() {
      final ByteBuffer oldBuffer = localBuffer.get();
      if (oldBuffer == null) {
        final ByteBuffer newBuffer = ByteBuffer.allocate(mdc.getSerializationLimit());
        localBuffer.set(newBuffer);
        return newBuffer;
      } else {
        // clear resets the position to 0, so the position check in inject reflects only this
        // call's writes.
        oldBuffer.clear();
        return oldBuffer;
      }
    }

  }

  /**
   * Maps each MDC entry to its own header named prefix plus key, and back. For example, prefix
   * "mdc-" with {user=42} adds header mdc-user: 42, which extract turns back into {user=42}.
   */
  public static class MappedHeaders extends MdcPropagation<HttpMessage<?>> {

    private final String prefix;

    public MappedHeaders(final Config config) {
      this.prefix = config.getString("prefix");
    }

    @Override
    public HttpMessage<?> inject(HttpMessage<?> message, final Map<String, String> context) {
      if (context != null) {
        for (Map.Entry<String, String> entry: context.entrySet()) {
          message = message.addHeader(prefix + entry.getKey(), entry.getValue());
        }
        return message;
      } else return message;
    }

    @Override
    public Map<String, String> extract(final HttpMessage<?> message) {
      Map<String, String> context = null;
      for (HttpHeader h: message.getHeaders()) {
        // Matching uses case-sensitive startsWith, and the key is whatever follows the prefix.
        if (h.name().startsWith(prefix)) {
          if (context == null) context = new HashMap<>();
          final String name = h.name().substring(prefix.length());
          final String value = h.value();
          context.put(name, value);
        }
      }
      // Stays null when no header has the prefix, so the caller's swap clears the MDC rather than
      // installing an empty map.
      return context;
    }

  }

}
