/*
 * Carries the logging MDC across Play WS client calls. Before a request goes out, the current MDC
 * map is written into its headers. When a response arrives, an MDC map read back from its headers
 * is swapped in, and the earlier context is restored once the response completes. The two nested
 * propagation classes adapt Play WS requests and responses to the header interface of a
 * propagation taken from the Akka HTTP MDC instrumentation, so both layers share one header format
 * and one CinnamonMdc.
 */
package cinnamon.slf4j.mdc;

import akka.actor.ActorSystem;
import akka.http.scaladsl.Http;
import akka.http.scaladsl.HttpExt;

import cinnamon.instrument.akka.http.AkkaHttpInstrumentation;
import cinnamon.instrument.play.ws.EmptyPlayWSInstrumentation;
import cinnamon.instrument.play.ws.HttpRequest;
import cinnamon.instrument.play.ws.HttpResponse;
import cinnamon.instrument.play.ws.PlayWSInstrumentation;
import cinnamon.slf4j.mdc.MdcAkkaHttpInstrumentation.HttpHeader;
import cinnamon.slf4j.mdc.MdcAkkaHttpInstrumentation.HttpMessage;
import cinnamon.slf4j.mdc.MdcAkkaHttpInstrumentation.MdcPropagation;
import cinnamon.slf4j.mdc.MdcAkkaHttpInstrumentation.WrappingMdcPropagation;

import java.util.Iterator;
import java.util.Map;

public class MdcPlayWSInstrumentation extends EmptyPlayWSInstrumentation {

  private final CinnamonMdc mdc;
  private final MdcPropagation<HttpRequest> requestPropagation;
  private final MdcPropagation<HttpResponse> responsePropagation;

  public static PlayWSInstrumentation create(ActorSystem system) {
    // Fetches the MdcAkkaHttpInstrumentation for this actor system's Http extension, so Play WS
    // reuses its CinnamonMdc and underlying propagation rather than building its own.
    MdcAkkaHttpInstrumentation instrumentation = (MdcAkkaHttpInstrumentation) AkkaHttpInstrumentation.get((HttpExt) Http.get(system), MdcAkkaHttpInstrumentation.class);
    return new MdcPlayWSInstrumentation(instrumentation.mdc, instrumentation.underlyingPropagation);
  }

  public MdcPlayWSInstrumentation(CinnamonMdc mdc, MdcPropagation propagation) {
    this.mdc = mdc;
    this.requestPropagation = new RequestPropagation(propagation);
    this.responsePropagation = new ResponsePropagation(propagation);
  }

  @Override
  public Object clientRequest(HttpRequest request, Object state) {
    // add the current MDC context to the request
    Map<String, String> map = mdc.get();
    requestPropagation.injectContext(request, map);
    // Returning the captured map makes it the state for this call, which clientResponse later gets
    // back for swapAll.
    return map;
  }

  @Override
  public Object clientResponse(HttpResponse response, Object state) {
    // Headers are read only when isResponse() holds; otherwise swapAll receives null as the new
    // map.
    Map<String, String> map = response.isResponse() ? responsePropagation.extract(response) : null;
    return mdc.swapAll(state, map);
  }

  @Override
  public void clientResponseCompleted(Object state) {
    // Puts back the MDC from the state handed in for this call, ending the context installed by
    // clientResponse.
    mdc.restore(state);
  }

  public static class RequestPropagation extends WrappingMdcPropagation<HttpRequest> {

    public RequestPropagation(MdcPropagation propagation) {
      super(propagation);
    }

    /**
     * The request wrapper is write-only: addHeader sets the header on the Play WS request in
     * place, while getHeader and getHeaders return null, so it serves injection but not
     * extraction.
     */
    @Override
    public HttpMessage<HttpRequest> wrap(HttpRequest message) {
      return new HttpMessage<HttpRequest>() {
        private HttpRequest underlying = message;

        @Override
        public HttpRequest underlying() {
          return underlying;
        }

        @Override
        public HttpMessage<HttpRequest> addHeader(String name, String value) {
          underlying.addHeader(name, value);
          return this;
        }

        @Override
        public String getHeader(String name) {
          return null;
        }

        @Override
        public Iterable<HttpHeader> getHeaders() {
          return null;
        }
      };
    }
  }

  public static class ResponsePropagation extends WrappingMdcPropagation<HttpResponse> {

    public ResponsePropagation(MdcPropagation propagation) {
      super(propagation);
    }

    /**
     * The response wrapper is read-only: addHeader ignores its arguments, and header reads go
     * straight to the Play WS response.
     */
    @Override
    public HttpMessage<HttpResponse> wrap(HttpResponse message) {
      return new HttpMessage<HttpResponse>() {
        private HttpResponse underlying = message;

        @Override
        public HttpResponse underlying() {
          return underlying;
        }

        @Override
        public HttpMessage<HttpResponse> addHeader(String name, String value) {
          return this;
        }

        @Override
        public String getHeader(String name) {
          return underlying.getHeader(name);
        }

        @Override
        public Iterable<HttpHeader> getHeaders() {
          return new Iterable<HttpHeader>() {
            @Override
            public Iterator<HttpHeader> iterator() {
              return new Iterator<HttpHeader>() {

                // One HttpHeader instance is returned for every element and reads the current
                // entry, so each next() changes what earlier returned headers report; callers must
                // copy name and value before advancing. Before the first next(), both are null.
                private HttpHeader header = new HttpHeader() {
                  @Override
                  public String name() {
                    return current != null ? (String) current.getKey() : null;
                  }

                  @Override
                  public String value() {
                    return current != null ? (String) current.getValue() : null;
                  }
                };
                // Elements of the response's header iterator are cast to Map.Entry with String key
                // and value; entries of other types fail those casts.
                private Iterator headers = underlying.getHeaders();
                private Map.Entry current = null;

                @Override
                public boolean hasNext() {
                  return headers.hasNext();
                }

                @Override
                public HttpHeader next() {
                  current = (Map.Entry) headers.next();
                  return header;
                }
              };
            }
          };
        }
      };
    }
  }
}
