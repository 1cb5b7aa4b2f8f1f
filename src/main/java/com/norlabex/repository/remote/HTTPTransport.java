package com.norlabex.repository.remote;

import com.norlabex.common.repository.RepositoryEncoding;
import com.norlabex.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.httpclient.DefaultMethodRetryHandler;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;

////////////////////////////////////////////////////////////
// Object responsible for sending and receiving XML data from
// the remote repository.  See IRemoteTransport
////////////////////////////////////////////////////////////

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Implement IRemoteTransport interface using HTTP protocol.  Send <code>String</code>messages
 * to specified URL
 *
 * @see <code>IRemoteTransport</code>
 * @see <code>ClientRequest</code>
 * @see <code>ServerResponse</code>
 * @see <code>XMLWrapper</code>
 * @see <code>XMLUnwrapper</code>
 * @see Unit Test: <code>DirectTransportTestHelper</code>
 */
public class HTTPTransport implements IRemoteTransport
{

///// PRIVATE VARS /////

    private URL url = null;
    /**
     * Connection timeout in ms, used only until configure replaces it.
     */
    private int timeout = 10000;
    private HttpClient clientSession = null;
    private int responseTimeout;

///// METHODS /////

    /**
     * @see <code>IRemoteTransport</code>
     */
    public void configure(URL newURL, int newTimeout, int responseTimeout)
    {
        url = newURL;
        timeout = newTimeout;

        this.responseTimeout = responseTimeout;
    }

    /**
     * Creates an HTTP connection over to the server's listening thread for data
     * and streams in a result. This method is used by the <code>RemoteRepositoryClient</code>
     * proxy.
     *
     * @see <code>IRemoteTransport</code>
     */
    public String sendMessage(String message)
        throws TransportException
    {
        // create connection if not already done
        if (clientSession == null)
        {
            // The session is built on first use and reused; its host, port and timeouts are fixed
            // until a redirect clears it.
            clientSession = new HttpClient();
            // Selects the client library's compatibility cookie policy.
            clientSession.getState().setCookiePolicy(CookiePolicy.COMPATIBILITY);
            HostConfiguration hostConfig = new HostConfiguration();
            hostConfig.setHost(url.getHost(), url.getPort(), url.getProtocol());
            clientSession.setHostConfiguration(hostConfig);
            clientSession.setTimeout(responseTimeout);
            clientSession.setConnectionTimeout(timeout);
        }

        HttpMethodBase method = new PostMethod(url.toString());
        if (RepositoryEncoding.isRepositoryUTF8Enabled())
		{
        	method.setRequestHeader("Content-Type", "text/xml; charset=UTF-8");
		}
        else
        {
        	method.setRequestHeader("Content-Type", "text/xml");
        }
        ((PostMethod)method).setRequestBody(message);

        // allow a retry even if the request has already been sent
        DefaultMethodRetryHandler methodRetryHandler =
            new DefaultMethodRetryHandler();
        // Also retries requests already sent, so the server may receive the same command twice.
        methodRetryHandler.setRequestSentRetryEnabled(true);
        method.setMethodRetryHandler(methodRetryHandler);

        // set the content length
        try
        {
            // The length is computed in the repository encoding; a body sent in a different
            // charset would get a wrong length.
            method.setRequestHeader("Content-Length", ""+message.getBytes(RepositoryEncoding.getRepositoryEncodingType()).length);
        }
        catch (UnsupportedEncodingException e)
        {
        	throw new TransportException(e.getMessage(),e);
        }

        // transmit the request
     	try
        {
            clientSession.executeMethod(method);
        }
        catch (IOException e)
        {
        	throw new TransportException(e.getMessage(),e);
        }

     	// Check if the call has been redirected. If so we need to work out the
        // new url.  We set this.url to this new URL also since we want that
    	// to be used for future calls (to save duplication in redirecting in
    	// each call).
        int statusCode = method.getStatusCode();
        if (statusCode == HttpStatus.SC_MOVED_PERMANENTLY  ||
        	statusCode == HttpStatus.SC_MOVED_TEMPORARILY  ||
        	statusCode == HttpStatus.SC_SEE_OTHER ||
        	statusCode == HttpStatus.SC_TEMPORARY_REDIRECT)
        {
        	// Dropping the session makes the next call build one for the new host.
        	clientSession = null; // clear off and re-start on next call

            Header locationHeader = method.getResponseHeader("Location");
            if (locationHeader == null)
            {
                throw new TransportException("Client received redirect with missing Location header: ");
            }
            String location = locationHeader.getValue();
            try {
				// The new URL stays in place for all later calls, not just this one.
				url = new URL(location);
			} catch (MalformedURLException e)
			{
	            throw new TransportException("Client received redirect with invalid Location url: " + location);
			}

         	// recurse to resend with the new url.
           return sendMessage(message);
        }

        if (statusCode != HttpStatus.SC_OK)
        {
            throw new TransportException("Failed to communicate with remote repository server, response received: " +
                                         method.getStatusLine());
        }

        String response;
		try
		{
		    response =
		        IOUtils.toString(new InputStreamReader(
		            method.getResponseBodyAsStream(), method.getResponseCharSet()));
		}
		catch (UnsupportedEncodingException ex)
		{
			throw new TransportException("UnsupportedEncodingException during reading stream: " + ex.toString(),ex);
		}
		catch (IOException ex)
		{
			throw new TransportException("IOException during reading stream: " + ex.toString(),ex);
		}

        // An empty body counts as failure, and the server's reason is then looked for in the
        // "errortext" header.
        if (response == null || response.length() == 0)
        {
        	String errortext;
            Header errortextHeader = method.getResponseHeader("errortext");
            if (errortextHeader != null)
            {
            	errortext = errortextHeader.getValue();
            }
            else
            {
            	errortext = "No error message was specified";
            }

            throw new TransportException("No response from remote repository request: " + errortext);
        }

        return response;
    }

    public String getConnectionString()
    {
    	if (url == null)
    	{
    		return null;
    	}
        // Host and port only, for use in error messages.
        return url.getHost() + ":" + url.getPort();
    }

}
