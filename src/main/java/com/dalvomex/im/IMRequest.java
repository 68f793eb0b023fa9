/*
 * Holds one HTTP call's URL, method code, header map, text body and two timeouts, filled through
 * Builder and exposed through getters. Builder starts with GET, an empty header map and the
 * default value for both timeouts, and each setter returns the builder for chaining. Body turns a
 * JSON object, JSON array or string map into content text plus a content type, and leaves its
 * fields unset when given null.
 */
package com.dalvomex.im;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings( "unchecked" )
class IMRequest {
	/**
	 * Starting value, 20000, for both timeouts in every new Builder.
	 */
	private static int defaultTimeout = 20000;
	private final Body body;
	private final URL url;
	private final int method;
	private final Map<String, String> headers;
	private final int connectTimeout;
	private final int readTimeout;

	protected IMRequest( Body body, URL url, int method, Map<String, String> headers, int connectTimeout,
	                     int readTimeout ) {
		this.body = body;
		this.url = url;
		this.method = method;
		this.headers = headers;
		this.readTimeout = readTimeout;
		this.connectTimeout = connectTimeout;
	}

	public static Builder builder() {
		return new Builder();
	}

	public Body getBody() {
		return body;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * Maps the Method code to its name; any other int, for example 7 passed to method(), yields
	 * "UNKNOWN".
	 */
	public String getMethodName() {
		switch ( method ) {
			case Method.GET:
				return "GET";
			case Method.POST:
				return "POST";
			case Method.PUT:
				return "PUT";
			case Method.DELETE:
				return "DELETE";
		}
		return "UNKNOWN";
	}

	public URL getUrl() {
		return url;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Returns null when no body was set, as for every GET request the services build.
	 */
	public String getBodyString() {
		if ( body == null ) {
			return null;
		} else {
			return body.asString();
		}
	}

	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
		int DELETE = 3;
	}

	public static class Builder {
		private URL url;
		private int method;
		private Map<String, String> headers;
		private int connectTimeout;
		private int readTimeout;
		private Body body;

		public Builder() {
			this.method = Method.GET;
			this.headers = new HashMap<String, String>();
			this.connectTimeout = defaultTimeout;
			this.readTimeout = defaultTimeout;
		}

		public Builder( URL url ) {
			this();
			this.url = url;
		}

		public Builder( String url ) throws MalformedURLException {
			this( new URL( url ) );
		}

		public Builder url( URL url ) {
			this.url = url;
			return this;
		}

		/**
		 * A malformed string is rethrown unchecked as a RuntimeException, not as
		 * MalformedURLException or ParrotException, which is why the service methods do not
		 * declare it.
		 */
		public Builder url( String url ) {
			try {
				this.url = new URL( url );
			} catch ( MalformedURLException e ) {
				throw new RuntimeException( e );
			}
			return this;
		}

		public Builder method( int method ) {
			this.method = method;
			return this;
		}

		public Builder get() {
			return method( Method.GET );
		}

		public Builder post() {
			return method( Method.POST );
		}

		public Builder delete() {
			return method( Method.DELETE );
		}

		public Builder put() {
			return method( Method.PUT );
		}

		/**
		 * Replaces the builder's map with the given one rather than copying it. Later addHeader or
		 * addHeaders calls therefore write into the caller's map, and calling this after them
		 * discards what they added.
		 */
		public Builder headers( Map<String, String> headers ) {
			this.headers = headers;
			return this;
		}

		public Builder addHeader( String key, String value ) {
			this.headers.put( key, value );
			return this;
		}

		public Builder addHeaders( Map<String, String> headers ) {
			this.headers.putAll( headers );
			return this;
		}

		public Builder body( Body body ) {
			this.body = body;
			return this;
		}

		public Builder readTimeout( int readTimeout ) {
			this.readTimeout = readTimeout;
			return this;
		}

		public Builder connectTimeout( int connectTimeout ) {
			this.connectTimeout = connectTimeout;
			return this;
		}

		public Builder timeout( int timeout ) {
			this.connectTimeout = timeout;
			this.readTimeout = timeout;
			return this;
		}

		public IMRequest build() {
			return new IMRequest( body, url, method, headers, connectTimeout, readTimeout );
		}
	}

	public static class Body {
		private static final String JSON_CONTENT_TYPE = String.format( "application/json; charset=%s", "utf-8" );
		private static final String FORM_CONTENT_TYPE = String
				.format( "application/x-www-form-urlencoded; charset=%s", "utf-8" );
		private String content;
		private int length;
		private String contentType;

		public Body() {

		}

		/**
		 * A null object leaves content, length and contentType unset, so getBodyString and
		 * getContentType return null.
		 */
		public Body( JSONObject body ) {
			if ( body == null ) {
				return;
			}
			this.content = body.toString();
			this.contentType = JSON_CONTENT_TYPE;
			// length is the byte count of the serialized text; {"a":1} gives 7.
			this.length = body.toString().getBytes().length;
		}

		public Body( JSONArray body ) {
			if ( body == null ) {
				return;
			}
			this.content = body.toString();
			this.contentType = JSON_CONTENT_TYPE;
			this.length = body.toString().getBytes().length;
		}

		public Body( Map<String, String> body ) {
			if ( body == null ) {
				return;
			}
			// The pairs are joined as key=value&..., with keys and values URL-encoded.
			StringBuilder sb = new StringBuilder();
			for ( Map.Entry<String, String> entry : body.entrySet() ) {
				sb.append( Uri.encode( entry.getKey() ) ).append( "=" ).append( Uri.encode( entry.getValue() ) ).append( "&" );
			}
			// drop the trailing separator
			if ( sb.length() > 0 ) {
				// Pairs appear in the map's iteration order: {a=1, b=x y} becomes "a=1&b=x%20y&"
				// and then "a=1&b=x%20y". An empty map skips this step and leaves content "".
				sb.deleteCharAt( sb.length() - 1 );
			}
			this.content = sb.toString();
			this.contentType = FORM_CONTENT_TYPE;
			this.length = this.content.getBytes().length;
		}

		/**
		 * These static factories mirror the constructors, so the services can write
		 * IMRequest.Body.from(...).
		 */
		public static Body from( JSONObject body ) {
			return new Body( body );
		}

		public static Body from( JSONArray body ) {
			return new Body( body );
		}

		public static Body from( Map<String, String> body ) {
			return new Body( body );
		}

		public String asString() {
			return content;
		}

		/**
		 * Encodes the content as UTF-8 bytes, matching the charset named in both content types.
		 */
		public byte[] asBytes() {
			try {
				return content.getBytes( "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				throw new RuntimeException( e );
			}
		}

		public String getContentType() {
			return contentType;
		}
	}
}
