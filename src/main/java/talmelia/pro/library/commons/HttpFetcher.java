/*
 * Fetches a url's body as text over HttpURLConnection, following redirects by hand and retrying
 * whole attempts. downloadText, downloadFlat and download all funnel into downloadWithRetries with
 * one attempt, differing only in the line separator. Each fetch first installs a default TLS
 * socket factory for HTTPS and relaxes the calling thread's StrictMode policy. When every attempt
 * fails, the result is the string "exception" rather than a thrown exception, so callers must
 * compare against it.
 */
package talmelia.pro.library.commons;

import android.os.Build;
import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpFetcher
{
	/**
	 * Installs a TLS context using the platform's default trust managers
	 * as the default for HTTPS connections.
	 */
	public static void installDefaultTls() 
	{
		try
		{
        	SSLContext sc = SSLContext.getInstance( "TLS" );
        	// Null key and trust manager arrays make init use the platform defaults. The new
        	// factory becomes the process-wide default for later HttpsURLConnections, and on
        	// failure the error is only printed, leaving the previous default in place.
        	sc.init( null, null, new SecureRandom() );
        	HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		}
		catch( Exception e)
		{ 
			e.printStackTrace();
		}
    }

	public static String downloadText(String urlStr)
	{
		// Each line is trimmed and followed by a newline, so the text ends with one, and no user
		// agent header is sent.
		return download( urlStr, "", "\n" );
	}
	
	public static String downloadFlat(String urlStr)
	{
		// Lines are trimmed and joined with nothing between them, so " <a> " and "<b>" give
		// "<a><b>".
		return download( urlStr, "", "" );
	}

	public static String download(String urlStr, String userAgent_,  String sSep)
	{
		return downloadWithRetries( urlStr, userAgent_, sSep, 1 );
	}
	
	/**
	 * userAgent_ must be non-null, since it is read outside the try and a null would throw out of
	 * the method. An attempts value below one skips the loop and returns "exception".
	 */
	public static String downloadWithRetries(String urlStr, String userAgent_, String sSep, int attempts )
	{
		int sdk = Build.VERSION.SDK_INT;
		String userAgent = userAgent_;
		if( userAgent_.contains("cPro.") )
			// substitute a browser user agent
			userAgent = "Mozilla/5.0 (Linux; Android 5.0.2; Android SDK built for x86 Build/LSY66K) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/37.0.0.0 Mobile Safari/537.36";

		installDefaultTls();
		
		// scheme and host of the url, used to resolve relative redirects
		String pipBase = urlStr.replaceAll( "(^\\S*?//[^/]+?)/\\S*?$", "$1" );
		if( pipBase.length() == 0 )
			pipBase = urlStr;
		
		// Lets network I/O run on the calling thread, including the main thread, without a
		// StrictMode violation, and the policy stays set on that thread after return.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		URL url = null;
		// A malformed url leaves url null, so openConnection throws inside the try and every
		// attempt fails.
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException badly) {
			// ignore
		}
		
		boolean success = false;
		int nTries = 0;
		StringBuilder sb = new StringBuilder();
		BufferedReader rd = null;
		
		while( (!success) && (nTries < attempts) )
		{
			HttpURLConnection conn = null;
			// Clears text left by a failed earlier attempt so that only one full body is returned.
			sb.setLength(0);
			// this will retry the fetch if necessary 
			try{	
		
                    conn = (HttpURLConnection) url.openConnection();

                    // Caching is turned off unless "html" appears anywhere in the url text,
                    // including its path or query.
                    if( false == urlStr.contains("html") ) {
                    	conn.setUseCaches(false);
                    }
                    if( sdk > 13 )
                    {
            			conn.setRequestProperty("Connection", "close");
                    }
                    if( userAgent.compareTo("") != 0 ) 
                    {
                            conn.addRequestProperty("user-agent",userAgent);
                    }
                    // Timeouts are in milliseconds: 90 seconds to connect and 180 seconds per
                    // read.
                    conn.setConnectTimeout(90000);
                    conn.setReadTimeout(180000);

                    int redirects = 0;
                    boolean bRedirect = true;

                    // follow redirects by hand, at most 10 times
                    while( (redirects++ < 10) && bRedirect )
                    {
                    	// redirects is tested before it is incremented, so the loop body runs at
                    	// most ten times. If the tenth response is still a 3xx, the loop ends
                    	// holding a fresh unconnected connection, which getInputStream below
                    	// connects.
                    	bRedirect = false;
                    	conn.setInstanceFollowRedirects( false );
                    	conn.connect();
                    	int code = conn.getResponseCode();
						
                    	// Any 3xx, including 304, counts as a redirect. A missing Location header
                    	// leaves rUrl null, so the attempt fails.
                    	if( (code >= 300) && (code < 400) )
                    	{
                    		String rUrl = conn.getHeaderField("Location");
                    		rUrl = rUrl.replaceAll(" ", "%20");
                    		if( rUrl.startsWith("//" ))
                    			// protocol-relative location
                    			rUrl = conn.getURL().getProtocol() + ":" + rUrl;
                    		else if( !rUrl.startsWith("http") ) {
                    			if( !rUrl.startsWith("/"))
                    				rUrl = "/" + rUrl;
                    			rUrl = pipBase + rUrl;
                    		}
                        		
                    		bRedirect = true;
                    		// Open new connection
                    		
                    		conn.disconnect();
                    		// The new connection repeats the first one's setup because its request
                    		// properties and timeouts start fresh.
                    		conn = (HttpURLConnection) (new URL(rUrl)).openConnection();
                    		
                    		if( false == urlStr.contains("html") ) {
                    	    	conn.setUseCaches(false);
                    	    }
                    	    if( sdk > 13 )
                    	    {
                    			conn.setRequestProperty("Connection", "close");
                    	    }
                    	    if( userAgent.compareTo("") != 0 ) 
                    	    {
                    	            conn.addRequestProperty("user-agent",userAgent);
                    	    }	
                    	    conn.setConnectTimeout(90000);
                            conn.setReadTimeout(180000);
                    		// and continue processing...
                    	}
                    }

                    // Reading connects if needed, and a 4xx or 5xx status makes getInputStream
                    // throw, which fails the attempt.
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"), 8192);
                    String line = null;
                    while ((line = rd.readLine()) != null) 
                    {
                            // sSep is appended after every line, including the last.
                            sb.append(line.trim() + sSep);
                    }

                    conn.disconnect();
                    success = true;
                }
                catch(Exception e)
                {
                    success = false;
                }
				finally
				{
					if( null != conn )
					{
						conn.disconnect();
					}
					if( null != rd )
					{
						try{
							rd.close();
						}
						catch( Exception e )
						{
							// ignore
						}
					}
				}

                if( !success )
                {	// and retry
                	
                	// The one-second pause also follows the final failed attempt, and
                	// single-attempt calls never pause.
                	if( attempts > 1 ) 
                	{
						try
						{
							// If we fail, pause a sec
							Thread.sleep(1000);
						}
						catch( Exception e)
						{
							// ignore
						}
                	}
                }

                nTries++;
        }
        
        if( !success )
        {
            // Failure is reported only as this literal string, never as null or a thrown
            // exception.
            return "exception";
        }
        
        return sb.toString();
	}
}
