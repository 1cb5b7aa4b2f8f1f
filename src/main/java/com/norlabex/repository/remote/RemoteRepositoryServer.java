package com.norlabex.repository.remote;

import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;

////////////////////////////////////////////////////////////
//
// A wrapper class around local repository which the remote server
// can send messages to.  Messages are converted from XML format and
// passed a local repository instance
////////////////////////////////////////////////////////////

//////// CLASS ////////

/**
 *
 * <p>Description:
 *
 * Remote Repository Server object that is responsable for XML request processing
 *
 * @see <code>RepositoryMessageProcessor</code>
 * @see <code>ServerResponse</code>
 */
public class RemoteRepositoryServer
{

///// PRIVATE VARS /////

    private IRepository repository;
    private RepositoryMessageProcessor repositoryMessageProcessor;

///// CONSTRUCTOR /////

    public RemoteRepositoryServer( IRepository repository )
    {
        this.repository = repository;
        // The processor shares the same repository this server logs out of.
        repositoryMessageProcessor = new RepositoryMessageProcessor( repository );
    }

///// METHODS /////

	/**
	 * Process a request on the server from the client
	 *
	 * @param requestXML holds the request in XML format
	 *
	 * @return a <code>String</code> holding the XML response; errors are
	 * 		reported as exceptions within the response
	 */
    public String processMessage(String requestXML)
    {
    	// A new parser and response for each call, so no request state carries over between
    	// messages.
    	ClientRequestParser requestParser = new ClientRequestParser();
		ServerResponse serverResponse = new ServerResponse();
		// The response is always opened and closed, so callers get well-formed XML even when the
		// request fails.
		serverResponse.startResponse();
		try
		{
			requestParser.parse(requestXML);

			// If the message processor does not handle the command,
			// report it as not understood.
			boolean processed = repositoryMessageProcessor.processRequest(requestParser, serverResponse);

			if (!processed)
			{
				// A command the processor does not know is returned as an exception inside the
				// response, not thrown to the caller.
				GTRepositoryException exception  = new GTRepositoryException("Failed to parse remote request: command \"" + requestParser.getCommand() + "\" not understood");
				serverResponse.exception(exception);
			}
		}
		catch (ParseException e)
		{
			// The cause is not attached, so only its message reaches the client.
			GTRepositoryException exception  = new RemoteParseException("Failed to parse remote request: " + e.getMessage());
			serverResponse.exception(exception);
		}
		catch (GTRepositoryException e)
		{
			serverResponse.exception(e);
		}
		serverResponse.endResponse();

		String xmlResponse =  serverResponse.getXML();

		return xmlResponse;
    }

    public void logout()
    {
        if (repository != null)
        {
            try
            {
                repository.logout();
            }
            catch (GTRepositoryException e)
            {
            	// quietly ignore exceptions at logout.
            }
        }

    }

}
