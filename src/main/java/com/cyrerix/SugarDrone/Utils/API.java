/*
 * HTTP helpers that build an XML request body, append URL query parameters, and send requests that
 * return the raw response bytes. getBytesForURLPost is the main path: it uses HttpURLConnection
 * with timeouts and an attempt count taken from resources, and gives HTTPS connections SSLUtil's
 * context and a MyHostNameVerifier. getBytesForHTTPPost and postFileToURL make a single attempt
 * through Apache's DefaultHttpClient. All three request methods collect bodies with readStream,
 * and they log request failures and return null rather than throwing.
 */
package com.cyrerix.SugarDrone.Utils;

import android.content.res.Resources;

import com.cyrerix.SugarDrone.HttpClient.MyHostNameVerifier;
import com.cyrerix.SugarDrone.HttpClient.SSLUtil;
import com.cyrerix.SugarDrone.R;
import com.cyrerix.SugarDrone.SocratesApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class API {
	/**
	 * Each value passes through Utility.stripNullCharsFromString and then Utility.addCDataTag, but
	 * keys are inserted as tag names unchanged. Elements follow the map's iteration order, and an
	 * empty map yields just the declaration plus <Request></Request>.
	 */
	public static String buildPayload( Map<String, String> params ) {
		StringBuilder builder = new StringBuilder();
		builder.append( "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" );
		builder.append( "<Request>" );
		for ( Entry<String, String> entry : params.entrySet() ) {
			String key = entry.getKey();
			String value = entry.getValue();
			builder.append( "<" + key + ">" + Utility.addCDataTag( Utility.stripNullCharsFromString( value ) ) + "</" + key + ">" );
		}
		builder.append( "</Request>" );
		SocratesApp.log( "XML payload built: " + builder.toString() );
		return builder.toString();
	}
	
	public static String appendQueryString( String urlString, String paramName, String paramData ) {
		// If any argument is null or empty, the URL is returned unchanged.
		if ( !Utility.isStringNullOrEmpty( urlString ) && !Utility.isStringNullOrEmpty( paramName ) && !Utility.isStringNullOrEmpty( paramData ) ) {
			try {
				// URLEncoder turns a space into "+", so the value "b c" is appended as b+c.
				paramData = URLEncoder.encode( paramData, "UTF-8" );
			} catch ( UnsupportedEncodingException e ) {
				e.printStackTrace();
			}
			
			urlString += 
						( ( urlString.contains( "?" ) ) ? 
							( urlString.charAt( urlString.length() - 1 ) == '?' ) ? 
								"" : '&' : '?' ) + 
								paramName + 
								'=' + 
								paramData;
		}
		return urlString;
	}
	
    /**
     * Decodes the stream as UTF-8 in 64K-character chunks until read returns -1. If an exception
     * occurs, it returns the text read up to that point. The stream is not closed here.
     */
    public static String convertStreamToText( InputStream is ) {
        final int BUFFER_SIZE = 1024 * 64;
        final StringBuilder out = new StringBuilder();
        
        try {
            final Reader in = new InputStreamReader( is, "UTF-8" );
            final char[] buffer = new char[ BUFFER_SIZE ];
            int read;
            do {
                read = in.read( buffer, 0, buffer.length );
                if ( read > 0 ) {
                    out.append( buffer, 0, read );
                }
            } while ( read >= 0 );
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return out.toString();
    }
	
	/**
	 * Copies everything until end of stream and returns it, possibly as an empty array; closing
	 * the stream is left to the caller.
	 */
	static byte[] readStream( InputStream inStream ) throws IOException {
		byte[] buffer = new byte[ 1024 ];
		ByteArrayOutputStream outStream = new ByteArrayOutputStream( 1024 );
		
		while ( true ) {
			final int count = inStream.read( buffer );
			if ( count == -1 ) break;
			outStream.write( buffer, 0, count );
		}
		
		return outStream.toByteArray();
	}
	
	public static byte[] getBytesForURLRequest( String urlString ) {
		return getBytesForURLPost( urlString, null );
	}
	
	public static byte[] getBytesForURLPost( String urlString, String payload ) {
		return getBytesForURLPost( urlString, payload, null );
	}
	
	public static byte[] getBytesForURLPost( String urlString, String payload, HashMap<String, String> headers ) {
		SocratesApp.log( "Sending request to: " + urlString );
		Resources res = SocratesApp.getAppResources();
		// The resources hold seconds, and the connection setters take milliseconds.
		int httpConnectionTimeout = 1000 * res.getInteger( R.integer.http_connection_timeout_seconds );
		int httpSocketTimeout = 1000 * res.getInteger( R.integer.http_socket_timeout_seconds );
		byte[] output = null;
		HttpURLConnection urlConnection = null;
		
		// Attempt to get data from the API up to max attempts
		int maxApiAttempts = SocratesApp.getAppResources().getInteger( R.integer.api_max_attempts );
		// With zero or fewer attempts configured, no request is made and null is returned.
		for ( int i = 1; i <= maxApiAttempts; i++ ) {
			try {
				SocratesApp.log( "Starting HTTP request" );
				urlConnection = (HttpURLConnection) new URL( urlString ).openConnection();
				urlConnection.setConnectTimeout( httpConnectionTimeout );
				urlConnection.setReadTimeout( httpSocketTimeout );
				
				if ( urlConnection instanceof HttpsURLConnection ) {
					SSLContext sslCtx = SSLUtil.getSSLContext();
					HostnameVerifier hnVerifier = new MyHostNameVerifier();
					( (HttpsURLConnection) urlConnection ).setHostnameVerifier( hnVerifier );
					( (HttpsURLConnection) urlConnection ).setSSLSocketFactory( sslCtx.getSocketFactory() );
				}
				
				if ( headers != null ) {
					for ( Entry<String, String> entry : headers.entrySet() ) {
						urlConnection.setRequestProperty( entry.getKey(), entry.getValue() );
					}
				}
				
				// send the payload if we have one
				if ( payload != null ) {
					// Enabling output makes HttpURLConnection send a POST; with a null payload the
					// request stays a GET.
					urlConnection.setDoOutput( true );
					// The fixed length must equal the number of bytes written below, so both come
					// from the same getBytes() call with the platform default charset.
					urlConnection.setFixedLengthStreamingMode( payload.getBytes().length );
					
					// send payload
					OutputStream out = urlConnection.getOutputStream();
					out.write( payload.getBytes() );
				}

				output = readStream( urlConnection.getInputStream() );
				SocratesApp.log( "Finshed HTTP request" );
			} catch ( MalformedURLException e ) {
				SocratesApp.log( "Problem occurred with url format" );
				e.printStackTrace();
			} catch ( IOException e ) {
				SocratesApp.log( "Problem occurred with request/connection" );
				byte[] errorOutput = null;
				int responseCode = 0;
				try {
					// If openConnection failed, urlConnection is null, or still holds the previous
					// attempt's disconnected connection. The resulting NullPointerException is
					// caught below and leaves responseCode at 0.
					InputStream errorInputStream = urlConnection.getErrorStream();
					try {
						responseCode = urlConnection.getResponseCode();
					} catch ( IOException ex ) {
					}
					try {
						errorOutput = readStream( errorInputStream );
					} catch ( IOException ex ) {
					}
				} catch ( NullPointerException ex ) {
				}
				// if we received a client error code set the output to the data we retrieved
				if ( responseCode >= 400 && responseCode < 500 && errorOutput != null ) {
					output = errorOutput;
				}
				e.printStackTrace();
			} catch ( Exception e ) {
				e.printStackTrace();
			}  finally {
				if ( urlConnection != null ) {
					urlConnection.disconnect();
				}
			}
			
			// got a response
			if ( output != null ) {
				SocratesApp.log( "Succeeded to get stream on attempt " + i + " of " + maxApiAttempts );
				break;
			}
			
			SocratesApp.log( "Failed to get stream on attempt " + i + " of " + maxApiAttempts );
			try {	
				// The back-off grows by one second per attempt and also runs after the final
				// failure; with three failed attempts that adds 1 + 2 + 3 = 6 seconds before null
				// is returned.
				Thread.sleep( i * 1000 );
			} catch ( InterruptedException e ) {
			}
		}
		
		return output;
	}
	
	/**
	 * Sends payload once as a text/xml POST and returns the response body without checking the
	 * status code, so error pages come back as data. Any exception is logged and null is returned.
	 */
	public static byte[] getBytesForHTTPPost( String urlString, String payload ) {
		byte[] output = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			MyHostNameVerifier hnVerifier = new MyHostNameVerifier();
			sslFactory.setHostnameVerifier( hnVerifier );
			HttpPost httppost = new HttpPost( urlString );
			StringEntity reqEntity = new StringEntity( payload );
			reqEntity.setContentType( "text/xml" );
			httppost.setEntity( reqEntity );
			HttpResponse resp = httpclient.execute( httppost );
			HttpEntity respEntity = resp.getEntity();
			
			InputStream inStream = respEntity.getContent();
			output = readStream( inStream );
			inStream.close();
		} catch ( MalformedURLException e ) {
			SocratesApp.log( "Problem occurred with url format" );
			e.printStackTrace();
		} catch ( IOException e ) {
			SocratesApp.log( "Problem occurred with request/connection" );
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return output;
	}
	
	public static byte[] postFileToURL( String urlString, File file ) {
		byte[] output = null;
		try {
			HttpClient httpclient = new DefaultHttpClient();
			SSLSocketFactory sslFactory = SSLSocketFactory.getSocketFactory();
			MyHostNameVerifier hnVerifier = new MyHostNameVerifier();
			sslFactory.setHostnameVerifier( hnVerifier );
			HttpPost httppost = new HttpPost( urlString );
			// A length of -1 marks the size as unknown, and the entity is sent chunked. A missing
			// file raises FileNotFoundException, which the IOException handler catches, and the
			// method returns null.
			InputStreamEntity reqEntity = new InputStreamEntity( new FileInputStream( file ), -1 );
			reqEntity.setContentType( "binary/octet-stream" );
			reqEntity.setChunked( true );
			httppost.setEntity( reqEntity );
			HttpResponse resp = httpclient.execute( httppost );
			HttpEntity respEntity = resp.getEntity();
			
			InputStream inStream = respEntity.getContent();
			output = readStream( inStream );
			inStream.close();
		} catch ( MalformedURLException e ) {
			SocratesApp.log( "Problem occurred with url format" );
			e.printStackTrace();
		} catch ( IOException e ) {
			SocratesApp.log( "Problem occurred with request/connection" );
			e.printStackTrace();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		return output;
	}
}
