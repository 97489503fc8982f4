package com.veltatia.walgreen.appathon.sdk.connection;

import com.veltatia.walgreen.appathon.sdk.html5.HTML5CheckOutServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Posts JSON text to the checkout server and returns its reply. An unreachable server, an I/O
 * failure or a status other than 200 throws HttpPosterException.
 */
public class HttpPoster {

	private static HttpPoster sInstance;

	private HttpPoster ( ) {
	}

	public static synchronized HttpPoster getInstance ( ) {
		if ( sInstance == null )
			sInstance = new HttpPoster ( );
		return sInstance;
	}

	/**
	 * Releases the shared instance; the next getInstance makes a new one.
	 */
	public void destroy ( ) {
		synchronized ( HttpPoster.class ) {
			if ( sInstance == this )
				sInstance = null;
		}
	}

	/**
	 * Returns the reply's body.
	 */
	public String getCartPosterUrl ( String url, String json ) throws HttpPosterException {
		return post ( url, json ).getResponseBody ( );
	}

	/**
	 * Returns the reply's body and its Set-Cookie header values.
	 */
	public HTML5CheckOutServiceImpl.CartPosterResponse getHtml5CheckoutResponse ( String url, String json ) throws HttpPosterException {
		return post ( url, json );
	}

	private HTML5CheckOutServiceImpl.CartPosterResponse post ( String url, String json ) throws HttpPosterException {
		HttpURLConnection connection = null;
		try {
			connection = ( HttpURLConnection ) new URL ( url ).openConnection ( );
			connection.setRequestMethod ( "POST" );
			connection.setDoOutput ( true );
			connection.setRequestProperty ( "Content-Type", "application/json; charset=UTF-8" );
			OutputStream out = connection.getOutputStream ( );
			out.write ( json.getBytes ( StandardCharsets.UTF_8 ) );
			out.close ( );

			int status = connection.getResponseCode ( );
			if ( status != HttpURLConnection.HTTP_OK )
				throw new HttpPosterException ( status, "HTTP status " + status + " from " + url );

			InputStream in = connection.getInputStream ( );
			ByteArrayOutputStream body = new ByteArrayOutputStream ( );
			byte[] buffer = new byte[4096];
			int read;
			while ( ( read = in.read ( buffer ) ) != -1 )
				body.write ( buffer, 0, read );
			in.close ( );

			// Header names are case-insensitive, and servers write them in different cases.
			List<String> cookies = null;
			for ( Map.Entry<String, List<String>> header : connection.getHeaderFields ( ).entrySet ( ) ) {
				if ( "Set-Cookie".equalsIgnoreCase ( header.getKey ( ) ) )
					cookies = header.getValue ( );
			}
			return new HTML5CheckOutServiceImpl.CartPosterResponse ( body.toString ( "UTF-8" ), cookies );
		} catch ( IOException e ) {
			throw new HttpPosterException ( -1, e.toString ( ) );
		} finally {
			if ( connection != null )
				connection.disconnect ( );
		}
	}

	/**
	 * Carries the HTTP status, or -1 when no reply was read.
	 */
	public static class HttpPosterException extends Exception {

		private final int mErrorCode;

		public HttpPosterException ( int errorCode ) {
			this.mErrorCode = errorCode;
		}

		public HttpPosterException ( int errorCode, String message ) {
			super ( message );
			this.mErrorCode = errorCode;
		}

		public int getErrorCode ( ) {
			return mErrorCode;
		}
	}
}
