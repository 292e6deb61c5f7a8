/*
 * Runs handle-based HTTP requests and file downloads on background threads. Each job sits in a
 * static table under an integer handle that callers poll. A request goes through Connect,
 * OpenRequest and AddRequestHeaders, then SendRequest, which starts a thread;
 * GetResultResponseCode and GetResultBody read the outcome and CloseRequest drops the handle.
 * DownloadFile either streams a URL into app storage on its own thread or passes a content Uri to
 * the game API, and DownloadGetStatus and DownloadGetPath poll and release it. Both tables take
 * handles from one shared counter, so no request and download get the same number.
 */
package com.dorrovo.v3x;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class URLRequest 
{
    static final String TAG = "URLRequest";

	/**
	 * Incremented before each use, so the first handle is 1 and 0 is left free to mean failure in
	 * OpenRequest, AddRequestHeaders and SendRequest.
	 */
	static int s_HandleGenID;
    static Hashtable<Integer, URLBundle> m_HandleRequests = new Hashtable<Integer, URLBundle>();
    static Hashtable<Integer, URLDownload> m_HandleDownloads = new Hashtable<Integer, URLDownload>();

    static Activity getAppActivity()
    {
    	return AppActivity.mSingleton;
    }
    
    /**
     * Scans the download table for the entry whose content Uri equals uri, and returns null when
     * none matches. Entries made from http URLs have a null mUri, so they never match.
     */
    public static URLDownload ReverseLookUp(final Uri uri)
    {
    	URLDownload d = null;
        final Enumeration<Integer> enumKey = m_HandleDownloads.keys();
        
        while (enumKey.hasMoreElements()) 
        {	
        	final Integer key = enumKey.nextElement();
        	d = m_HandleDownloads.get(key); 
        	if (uri.equals(d.mUri))
        	{
        		return d;
        	}
        }		
        
    	return null;
    }
    
    static URLBundle GetURLRequest(int hRequest)
    {
    	if (m_HandleRequests.containsKey(hRequest)) {
    		return m_HandleRequests.get(hRequest);
    	}
    	return null;
    }

    /**
     * Holds one HTTP request: the target URL, method, headers and body set by the static calls,
     * plus responseCode, which stays -1 until the worker thread stores a result.
     */
    public static class URLBundle {
        public Hashtable<String, String> mHeaders = new Hashtable<String, String>();
        public String mBody;
        public String mMethod;
        public StringBuffer response;
        public int responseCode = -1;
        public URL mURI;
        public URL mURIConnect;
        public HttpURLConnection mConnection = null;
        
        private void beginOperation() throws IOException
        {
        	// mURIConnect must already have been set by OpenRequest. The method and every stored
        	// header are applied before any data is sent.
        	mConnection = (HttpURLConnection) mURIConnect.openConnection();
            mConnection.setRequestMethod(mMethod);

        	// set up headers
            final Enumeration<String> enumKey = mHeaders.keys();
            
            while (enumKey.hasMoreElements()) {
              final String key = enumKey.nextElement();
              final String val = mHeaders.get(key); 
              // addRequestProperty appends rather than replaces, and Hashtable order is
              // unspecified, so headers go out in no fixed order.
              mConnection.addRequestProperty(key, val);
            }

            mConnection.setUseCaches (false);
            // A chunk length of 0 asks for the default chunk size, so a body is streamed without a
            // Content-Length header.
            mConnection.setChunkedStreamingMode(0);

            // On API levels above HONEYCOMB_MR2, the server is asked to close the connection after
            // this response instead of keeping it alive.
            if (Build.VERSION.SDK!=null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
                mConnection.setRequestProperty("Connection", "close");
            }
    	}

        private void endOperation()
        {
	        // The buffer is replaced on each call. Each line's own terminator is dropped and '\r'
	        // is appended, so "a\nb\n" is stored as "a\rb\r".
	        response = new StringBuffer();
	        try {
	            // Stored only once the body is read, so a caller that sees the code finds the whole
	            // body.
	            final int code = mConnection.getResponseCode();
	            Log.v(TAG, "response Code: "+code);
	            InputStream is = mConnection.getInputStream();
	            
	            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			 	while (true) 
	            {
			 		final String line = rd.readLine();
			 		if (line == null) {
			 			break;
	        		}
		            response.append(line);
		            response.append('\r');
			 	}		        
			 	
		        rd.close();
		        mConnection.disconnect();
		        mConnection = null;
		        responseCode = code;
		        
	        } catch (FileNotFoundException e) {
				e.printStackTrace();
				// getInputStream throws for error statuses, so such responses and any other read
				// failure are reported as 400 instead of the server's code.
				responseCode = 400;
			} catch (IOException e) {
				e.printStackTrace();
				responseCode = 400;
			} finally {
				// This only has an effect when the read failed before the field was cleared, so
				// the connection is released on every path.
				if (mConnection != null) mConnection.disconnect();
			}
        }
        
        public void operationWithoutBody() throws IOException
        {
        	beginOperation();

            mConnection.setChunkedStreamingMode(0);
            mConnection.setDoOutput(false);
            mConnection.setDoInput(  true);

            endOperation();
        }
        
        public void operationWithBody() throws IOException
        {
        	beginOperation();

            mConnection.setDoOutput(true);
            mConnection.setDoInput(true);

            // The body is sent as UTF-8 bytes before the response is read. getOutputStream needs
            // setDoOutput(true) to have been called first.
            DataOutputStream wr = new DataOutputStream(mConnection.getOutputStream());
            wr.write(mBody.getBytes("UTF-8"));
            wr.flush();
            wr.close();

            endOperation();
        }

        public void operationAsync()
        {
            // Reset to -1 so that pollers see the request as pending until the thread stores a
            // code.
            responseCode = -1;
        	final Runnable r = new Runnable() {
                @Override
                public void run() {
                	try {
                     // An empty body selects a request without output. Any exception thrown in
                     // here ends the request as 500.
                     if (mBody.length() > 0) {
                    	 operationWithBody();
                     } else {
                         operationWithoutBody();
                     }
	                } catch (Exception e) {
	                	responseCode = 500;
	                }
                }
            };

            final Thread t = new Thread(r);
            t.start();
        }

        /**
         * Disconnects con about five seconds after run starts. An interrupted sleep still falls
         * through to the disconnect.
         */
        public class InterruptThread implements Runnable {
            Thread parent;
            HttpURLConnection con;

            public InterruptThread (Thread parent, HttpURLConnection con) {
            	this.parent = parent;
            	this.con = con;
            }

            @Override
            public void run() {
            	try {
                	Thread.sleep(5000);
              	} catch (InterruptedException ie) {
            	}
            	
            	con.disconnect();
            }
        }
    }    
    
    /**
     * Registers a new request for url and returns its handle. A malformed url is logged and leaves
     * mURI null, but a handle is still issued.
     */
    public static int Connect(String url, int port)
    {
    	URL uri = null;
		try {
			uri = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
    	URLBundle newConnection = new URLBundle();
    	newConnection.mURI = uri;
    	
    	s_HandleGenID++;
    	m_HandleRequests.put(s_HandleGenID, newConnection);
    	return s_HandleGenID;
    }
    
    public static int OpenRequest(int hRequest, String Method, String ObjectName)
    {
    	int result = hRequest;
		URLBundle request = GetURLRequest(hRequest);
    	if (request == null) {
    		result = 0;
    	} else {
    		if (ObjectName == null || ObjectName.length() <= 0)
    		{
    			request.mURIConnect = request.mURI; 
    		} else {
    			try {
					request.mURIConnect = new URL(request.mURI + "/" + ObjectName);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
    		}
    		
    		request.mMethod = Method;
    	}
    	return result;
    }
    
    /**
     * Stores one header, and a repeated Name replaces the earlier value. Returns 1, or 0 for an
     * unknown handle.
     */
    public static int AddRequestHeaders(int hRequest, String Name, String Value)
    {
    	int result = 1;
    	URLBundle request = GetURLRequest(hRequest);
    	if (request == null) {
    		result = 0;
    	} else {
    		request.mHeaders.put(Name, Value);
    	}
    	return result;
    }
    
    /**
     * Returns hRequest both when the send starts and when it is refused. Only 0 marks an unknown
     * handle.
     */
    public static int SendRequest(int hRequest, String Body)
    {
    	int result = hRequest;
		URLBundle request = GetURLRequest(hRequest);
    	if (request == null) {
    		result = 0;
    	} else {
    		// A body already handed over (the send is pending) or any non-negative code blocks
    		// sending, including a finished result, so each handle sends at most once.
    		if (request.responseCode >= 0 || request.mBody != null) {
                Log.v(TAG, "Request " + hRequest + " already in progress");
    		} else {
        		request.mBody = Body;
        		// Without a parsed URL the worker thread fails the request as 500.
        		Log.v(TAG, "Request " + hRequest + " " + request.mMethod + " " + (request.mURIConnect == null ? null : request.mURIConnect.getPath() + " " + request.mURI.getPath()));
        		request.operationAsync();
        	}
    	}

    	return result;
    }
    
    /**
     * Yields -1 while the request is pending, the HTTP status or 400/500 once it is done, and 400
     * for an unknown handle. The status is logged only once it is known.
     */
    public static int GetResultResponseCode(int hRequest)
    {
    	int result = 0;
		URLBundle request = GetURLRequest(hRequest);
    	if (request == null) {
    		result = 400;
    	} else {
    		if (request.responseCode != -1) {
                Log.v(TAG, "Request " + hRequest + " status: HTTP/1.1 " + request.responseCode);
    		}
    		result = request.responseCode;
    	}
    	return result;
    }
    
    /**
     * Returns the response text joined with '\r', or "" for an unknown handle.
     */
    public static String GetResultBody(int hRequest)
    {
    	String result = "";
		URLBundle request = GetURLRequest(hRequest);
    	if (request != null) {
    		result = request.response.toString();
    	}
    	return result;
    }
    
    /**
     * Only removes the handle from the request table; download handles are released by
     * DownloadGetPath.
     */
    public static void CloseRequest(int hRequest)
    {
		URLBundle request = GetURLRequest(hRequest);
    	if (request != null) {
    		m_HandleRequests.remove(hRequest);
    	}
    }

    /**
     * Holds one download: mURI for network sources or mUri for content Uris, the written file in
     * mOutput, and responseCode, which is 0 while running, 200 on success and 400 on failure.
     */
    public static class URLDownload {
        public URL mURI;
        public File mOutput;
        public Uri mUri;
        private URLConnection mConnection;
        public int responseCode;
        public boolean mUseCache;
        
        public void operationAsync(final int hDownload)
        {
        	responseCode = 0;
        	final Runnable r = new Runnable() {
                @Override
                public void run() {
                	Operation();
                }
            };

            final Thread t = new Thread(r);
            t.start();
        }
        
        public void Operation()
        {
        	if (mURI == null)
        	{
        		responseCode = 400;
        	} else {
	        	try {
					mOutput = new File(!mUseCache ? getAppActivity().getFilesDir() : getAppActivity().getCacheDir(), (new File(mURI.getPath())).getName());
			    	Log.v(TAG, mURI + " => " + mOutput.getAbsolutePath());

			    	mConnection = mURI.openConnection();
			    	mConnection.connect();
		    		// The data is read through openStream, which opens its own connection separate
		    		// from mConnection.
		    		InputStream input = new BufferedInputStream(mURI.openStream());
				    OutputStream output = new FileOutputStream(mOutput.getAbsolutePath());
			    	
			    	byte data[] = new byte[1024];
			    	int count;
			    	while ((count = input.read(data)) != -1) {
			    	    output.write(data, 0, count);
			    	}
			
			    	output.flush();
			    	output.close();
			    	input.close();
				    // 200 is set only after the whole stream has been copied and closed, so a
				    // poller that sees it can open the file.
				    responseCode = 200;
	        	} catch (Exception e) {
	        		e.printStackTrace();
		            responseCode = 400;
				}
        	}
        } 
    }
    
    public static int DownloadFile(final String inURI)
    {
    	s_HandleGenID++;
        final URLDownload newDownload = new URLDownload();
    	
    	Log.v(TAG, "GET " + inURI);
    	if (inURI.length() <= 1)
    	{
            newDownload.responseCode = 500;
            m_HandleDownloads.put(s_HandleGenID, newDownload);
            
    	} else if (inURI.startsWith("content://")) {

	    	newDownload.mUri = Uri.parse(inURI);
            m_HandleDownloads.put(s_HandleGenID, newDownload);
        	AppActivity.mSingleton.mGameAPI.downloadContentFile(newDownload, s_HandleGenID, newDownload.mUri);
    	
    	} else {
    		
    		try {
	           newDownload.mURI  = new URL(inURI);	
			} catch (MalformedURLException e) {
				e.printStackTrace();
	            newDownload.responseCode = 500;
	            m_HandleDownloads.put(s_HandleGenID, newDownload);
			} finally {
	       		// This also runs after a parse failure. operationAsync resets responseCode to 0,
	       		// then Operation finds mURI null and stores 400, so a malformed URL ends as 400
	       		// rather than 500.
	       		newDownload.operationAsync(s_HandleGenID);
	            m_HandleDownloads.put(s_HandleGenID, newDownload);
	       	}            
		} 
        
        return s_HandleGenID;
    }

    /**
     * Returns 400 for an unknown or already released handle.
     */
    public static int DownloadGetStatus(int hRequest)
    {
        int result = 400;
        if (m_HandleDownloads.containsKey(hRequest)) 
        {
            final URLDownload bundle = m_HandleDownloads.get(hRequest);
            result = bundle.responseCode;
    	}
        
        return result;
    }
    
    /**
     * Removes the handle while reading the path, so each download's path can be fetched only once;
     * later calls return "".
     */
    public static String DownloadGetPath(int hRequest)
    {
        String result = "";
        if (m_HandleDownloads.containsKey(hRequest)) 
        {
            final URLDownload bundle = m_HandleDownloads.get(hRequest);
            m_HandleDownloads.remove(hRequest);            
            result = bundle.mOutput.getAbsolutePath();
    	}
        
        return result;
    }

}
