package com.norlabex.repository.remote;

import java.io.UnsupportedEncodingException;
import java.net.URL;

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Direct implementation of <code>IRemoteTransport</code> which passes XML messages
 * straight to a <code>RemoteRepositoryServer</code>. Used as a Unit Test helper.
 *
 * @see <code>IRemoteTransport</code>
 * @see <code>ClientRequest</code>
 * @see <code>ServerResponse</code>
 * @see <code>XMLWrapper</code>
 * @see <code>XMLUnwrapper</code>
 * @see Unit Test: <code>RemoteRepositoryClientTest</code>
 */
public class DirectTransportTestHelper implements IRemoteTransport
{

///// PRIVATE VARS /////

	// reference to remote repository
	private RemoteRepositoryServer remoteServer;

	/**
	 * Public so tests can check which values configure received.
	 */
	public URL m_url;
	public int m_connectionTimeout;
	public int m_responseTimeout;


///// METHODS /////

    /**
     * Creates a helper that sends messages directly to the given server
     *
     * @param server the server that processes the messages
     *
     * @see <code>RemoteRepositoryServer</code>
     */
    public DirectTransportTestHelper(RemoteRepositoryServer server)
    {
        remoteServer = server;
    }

    /**
     * @see <code>IRemoteTransport</code>
     */
    public void configure(URL url, int connectionTimeout, int responseTimeout)
    {
        m_url = url;
        m_connectionTimeout = connectionTimeout;
        m_responseTimeout = responseTimeout;
    }

    /**
     * Processes the request by simulating a network transport. The result is
     * then used as a parameter of the <code>processMessage</code> method of the
     * <code>RemoteRepositoryServer</code>
     *
     */
    public String sendMessage(String message)
    {
        // Running the text through UTF-8 bytes and back mimics the encoding step of a real
        // transport.
        message = simulateHttpRequest(message);
        return remoteServer.processMessage(message);
    }

    private String simulateHttpRequest(String text)
    {
        try {
            byte[] bytes = text.getBytes("UTF-8");
            String plainText = new String(bytes, "UTF-8");
            return plainText;
        } catch (UnsupportedEncodingException e)
        {
            throw new RuntimeException("Unknown encoding exception: " + e.getMessage(), e);
        }
    }


    public String getConnectionString()
    {
    	if (m_url == null)
    	{
    		return null;
    	}
        // A URL with no explicit port gives -1 here, e.g. "host:-1".
        return m_url.getHost() + ":" + m_url.getPort();
    }

}
