/*
 * Exposes a repository to callers by turning most repository operations into named commands sent
 * to a back-end server, rather than doing repository work locally. Each such operation builds a
 * ClientRequest with startCommand, zero or more parameters and endCommand, then hands it to
 * processRequest. processRequest serialises the request to XML, sends it through the shared
 * transport and parses the reply. It then returns the parsed result, returns null, or throws the
 * server's exception. configure is the only path by which the transport receives its URL and
 * timeouts. The last successful login request is kept so that a later NotLoggedInException can be
 * answered by replaying it once and resending the failed command.
 */
package com.norlabex.repository.remote;

import com.norlabex.common.repository.IVersionHistory;
import com.norlabex.common.repository.VersionControlNotificationListener;
import com.norlabex.common.session.gtx.RepositoryUserInfo;
import com.norlabex.common.util.SearchResult;
import com.norlabex.common.util.properties.IPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryActionMonitor;
import com.norlabex.repository.IRepositoryFactory;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.repository.NotLoggedInException;
import com.norlabex.repository.RepositoryEntry;
import com.norlabex.repository.RepositoryLog;
import com.norlabex.repository.VersionControlPromptListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Implements the repository API required by clients of the repository. This client contains no repository
 * implementation but instead implements the repository API based on calls to a back end server.
 */
public class RemoteRepositoryClient implements IRepository, IRepositoryFactory, IClientRequestProcessor {

    /**
     * Property key for the server's response timeout; unlike the other two keys it is optional,
     * and configure falls back to 0 when it is absent or not a whole number.
     */
    public static final String PARAMETER_RESPONSE_TIMEOUT_TEXT = "repository.response.timeout";
    /**
     * Property key for the server URL; configure rejects a missing or malformed value with a
     * GTRepositoryException before any other key is read.
     */
    public static final String PARAMETER_URL_TEXT = "repository.client.url";
    /**
     * Property key for the connection timeout; required, and parsed with Integer.parseInt, so a
     * non-numeric value surfaces as a NumberFormatException rather than a GTRepositoryException.
     */
    public static final String PARAMETER_TIMEOUT_TEXT = "repository.client.timeout";

    /**
     * Carries every request to the server; being final, one client instance talks through one
     * transport for its whole life, and the synchronized processRequest serialises all traffic on
     * it.
     */
    private final IRemoteTransport transport;
    /**
     * The request of the last login the server accepted, or null before any login and after a
     * successful logout; processRequest replays it when the server answers NotLoggedInException.
     */
    private ClientRequest validLoginRequest;

    /**
     * Creates a new client that uses the default {@link HTTPTransport} to communicate with the server.
     */
    public RemoteRepositoryClient() {
        // The URL and timeouts reach this transport only through configure.
        transport = new HTTPTransport();
        validLoginRequest = null;
    }

    /**
     * Creates a new client that uses the specified transport to communicate with the server.
     *
     * @param transport Transport to use.
     */
    public RemoteRepositoryClient(IRemoteTransport transport) {
        // validLoginRequest keeps its default of null here, so no automatic re-login happens until
        // login succeeds on this instance; getConnectionDetails returns null if a null transport
        // is given.
        this.transport = transport;
    }

    /** {@inheritDoc} */
    public void configureLogging(String logDir, String filename, String threshold) {
        // Delegates to the static RepositoryLog.refresh; no state on this instance changes.
        RepositoryLog.refresh(logDir, filename, threshold);
    }

    /** {@inheritDoc} */
    public void configure(IPropertyProvider provider) throws GTRepositoryException {
        // The URL and the connection timeout are required and checked in that order, so a provider
        // missing both reports the URL key.
        String urlText = provider.getProperty(PARAMETER_URL_TEXT);
        if (urlText == null) {
            throw new GTRepositoryException("Missing required " + PARAMETER_URL_TEXT + " parameter");
        }
        URL url;
        try {
            // java.net.URL checks only for a known protocol and the syntax; no connection is
            // opened at this point.
            url = new URL(urlText);
        } catch (MalformedURLException e) {
            throw new GTRepositoryException("URL parameter is not a valid URL", e);
        }
        String connectionTimeoutText = provider.getProperty(PARAMETER_TIMEOUT_TEXT);
        if (connectionTimeoutText == null) {
            throw new GTRepositoryException("Missing required " + PARAMETER_TIMEOUT_TEXT + " parameter");
        }
        // Example: "10000" becomes 10000 and is handed to the transport unchanged; no range check
        // is applied here.
        int connectionTimeout = Integer.parseInt(connectionTimeoutText);

        String responseTimeoutText = provider.getProperty(PARAMETER_RESPONSE_TIMEOUT_TEXT);
        // Integer.parseInt throws NumberFormatException for null as well as for text such as
        // "30s", so both a missing key and a bad value give 0, while "5000" gives 5000.
        int responseTimeout = 0;
        try {
            responseTimeout = Integer.parseInt(responseTimeoutText);
        } catch (NumberFormatException ex) {
            responseTimeout = 0;
        }

        // Every value is validated before the transport is touched, so a configure call that
        // throws leaves the transport as it was.
        transport.configure(url, connectionTimeout, responseTimeout);
    }

    /**
     * Gets the property names required for this repository implementation.
     *
     * @return a list containing parameter names (java.lang.String) that this implementation expects.
     */
    public static List getParameterNames() {
        // A new list is built on each call, so callers may change the returned list without
        // affecting others; the order is URL, connection timeout, response timeout.
        List parameterNames = new ArrayList();

        parameterNames.add(PARAMETER_URL_TEXT);
        parameterNames.add(PARAMETER_TIMEOUT_TEXT);
        parameterNames.add(PARAMETER_RESPONSE_TIMEOUT_TEXT);

        return parameterNames;
    }

    /** {@inheritDoc} */
    public IRepository newInstance() {
        // Returns this same object rather than a fresh client, so every caller of newInstance
        // shares the transport and the stored login state.
        return this;
    }

    /** {@inheritDoc} */
    public Set getCapabilities() throws GTRepositoryException {
        // Commands without arguments still go through startCommand and endCommand; parseResponse
        // is true because the server's result object is the return value.
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getCapabilities");
        clientRequest.endCommand();

        // The cast expects the server to have sent a Set; any other parsed type raises
        // ClassCastException here.
        Set capabilities = (Set) processRequest(clientRequest, true);
        return capabilities;
    }

    /** {@inheritDoc} */
    public void createUserspace(String name) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("createUserspace");
        clientRequest.addParameter("userspace", name);
        clientRequest.endCommand();

        // With parseResponse false any result in the reply is discarded, but a server-side
        // exception is still thrown to the caller.
        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public List getModules() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getModules");
        clientRequest.endCommand();

        List modules = (List) processRequest(clientRequest, true);
        return modules;
    }

    /** {@inheritDoc} */
    public void getModule(String name) throws GTRepositoryException {
        // A null label means no label parameter is sent at all, not an empty one.
        getModule(name, null);
    }

    /** {@inheritDoc} */
    public void getModule(String name, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getModule");
        clientRequest.addParameter("moduleName", name);
        // The label is optional on the wire and is added only when non-null; the same pattern
        // recurs in getListing, getObject, getProperty, update and login's workspace.
        if (label != null) {
            clientRequest.addParameter("label", label);
        }
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /**
     * {@inheritDoc}
     * <p>The monitor is ignored by this repository implementation</p>
     */
    public void login(String username, String password, IRepositoryActionMonitor monitor) throws GTRepositoryException {
        // Routes to the two-argument login, which in turn passes a null workspace, so no workspace
        // parameter is sent.
        login(username, password);
    }

    /**
     * {@inheritDoc}
     * <p>The monitor is ignored by this repository implementation</p>
     */
    public void login(String username, String password, String workspace, IRepositoryActionMonitor monitor)
            throws GTRepositoryException {
        login(username, password, workspace);
    }

    /**
     * Always returns 0.
     */
    public int getNumStagesInLogin() {
        return 0;
    }

    /** {@inheritDoc} */
    public void login(String username, String password) throws GTRepositoryException {
        // The cast selects the overload taking a String workspace; a bare null would be ambiguous
        // with the overload taking an IRepositoryActionMonitor.
        login(username, password, (String) null);
    }

    /** {@inheritDoc} */
    public void login(String username, String password, String workspace) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("login");
        clientRequest.addParameter("username", username);
        clientRequest.addParameter("password", password);
        // The workspace is sent only when given; otherwise the request carries just username and
        // password.
        if (workspace != null) {
            clientRequest.addParameter("workspace", workspace);
        }
        clientRequest.endCommand();

        // If the server reports a failure, processRequest throws before the assignment below, so
        // validLoginRequest keeps its previous value.
        processRequest(clientRequest, false);
        // Stored only after success; the whole request, credentials included, is what
        // processRequest replays to recover from a NotLoggedInException.
        validLoginRequest = clientRequest;
    }

    /** {@inheritDoc}
     * <p> This will always return true. </p>
     * */
    public boolean isVersionControlRepositoryAvailable() {
        // Answered locally; no request is sent, so the result says nothing about whether the
        // server can be reached.
        return true;
    }

    /** {@inheritDoc}
     * <p> This will always return empty string. </p>
     * */
    public String getServerConnectionFailReason() {
        return "";
    }

    /** {@inheritDoc} */
    public void logout() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("logout");
        clientRequest.endCommand();

        // If the server rejects the logout, the exception skips the clearing below and automatic
        // re-login stays possible.
        processRequest(clientRequest, false);
        // Cleared only after the server accepts the logout, so later NotLoggedInException replies
        // are thrown instead of triggering a re-login.
        validLoginRequest = null;
    }

    /** {@inheritDoc} */
    public List getFullListing() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getFullListing");
        clientRequest.endCommand();

        List list = (List) processRequest(clientRequest, true);
        return list;
    }
    
    /** {@inheritDoc} */
    public List getRecursiveFullListing() throws GTRepositoryException {
        // Sends the same getFullListing command; this client has no separate recursive listing
        // command.
        return getFullListing();
    }
    
    /** {@inheritDoc} */
    public List getListing(String path) throws GTRepositoryException {
        return getListing(path, null);
    }

    /** {@inheritDoc} */
    public List getListing(String path, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getListing");
        clientRequest.addParameter("path", path);
        if (label != null) {
            clientRequest.addParameter("label", label);
        }
        clientRequest.endCommand();

        List list = (List) processRequest(clientRequest, true);
        return list;
    }

    /** {@inheritDoc} */
    public void createPackage(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("createPackage");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public RepositoryEntry getInfo(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getInfo");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        // The parsed result is cast to RepositoryEntry; a null result passes through the cast
        // unchanged.
        RepositoryEntry entry = (RepositoryEntry) processRequest(clientRequest, true);
        return entry;
    }

    /** {@inheritDoc} */
    public IRepositoryObject getObject(String path) throws GTRepositoryException {
        // Delegates with a null label, so the request carries only the path.
        return getObject(path, null);
    }

    /** {@inheritDoc} */
    public IRepositoryObject getObjectAtVersion(String path, String versionName) throws GTRepositoryException {
        // versionName is added unconditionally, unlike the optional label of getObject.
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getObjectAtVersion");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("versionName", versionName);
        clientRequest.endCommand();

        IRepositoryObject obj = (IRepositoryObject) processRequest(clientRequest, true);
        return obj;
    }

    /** {@inheritDoc} */
    public IRepositoryObject getChildObjectAtVersion(String parentPath, String childName, String versionName)
            throws GTRepositoryException {
        // Identifies the object by parent path plus child name rather than one combined path; all
        // three parameters are always sent.
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getChildObjectAtVersion");
        clientRequest.addParameter("parentPath", parentPath);
        clientRequest.addParameter("childName", childName);
        clientRequest.addParameter("versionName", versionName);
        clientRequest.endCommand();

        IRepositoryObject obj = (IRepositoryObject) processRequest(clientRequest, true);
        return obj;
    }

    /** {@inheritDoc} */
    public IRepositoryObject getObject(String path, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getObject");
        clientRequest.addParameter("path", path);
        if (label != null) {
            clientRequest.addParameter("label", label);
        }
        clientRequest.endCommand();

        IRepositoryObject obj = (IRepositoryObject) processRequest(clientRequest, true);
        return obj;
    }

    /** {@inheritDoc} */
    public void putObject(String path, IRepositoryObject object) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("putObject");
        clientRequest.addParameter("path", path);
        // The repository object itself is passed as a parameter value rather than a string; its
        // encoding is left to ClientRequest.
        clientRequest.addParameter("object", object);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void delete(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("delete");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public IProperty getProperty(String path, String propertyName) throws GTRepositoryException {
        return getProperty(path, propertyName, null);
    }

    /** {@inheritDoc} */
    public IProperty getProperty(String path, String propertyName, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getProperty");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("propertyName", propertyName);
        if (label != null) {
            clientRequest.addParameter("label", label);
        }
        clientRequest.endCommand();

        IProperty property = (IProperty) processRequest(clientRequest, true);
        return property;
    }

    /** {@inheritDoc} */
    public void setProperty(String path, String propertyName, IProperty value) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("setProperty");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("propertyName", propertyName);
        // The property value object travels under the name property, while its name goes as
        // propertyName.
        clientRequest.addParameter("property", value);
        clientRequest.endCommand();

        processRequest(clientRequest, false);

    }

    /** {@inheritDoc} */
    public void move(String sourcePath, String targetPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        // move and copy build identical requests apart from the command name; neither reads a
        // result.
        clientRequest.startCommand("move");
        clientRequest.addParameter("sourcePath", sourcePath);
        clientRequest.addParameter("targetPath", targetPath);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void copy(String sourcePath, String targetPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("copy");
        clientRequest.addParameter("sourcePath", sourcePath);
        clientRequest.addParameter("targetPath", targetPath);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /* Version controlled actions */

    /** {@inheritDoc} */
    public boolean checkin(String path, String message, boolean recursive) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("checkin");
        clientRequest.addParameter("path", path);
        // The message goes through addLongParameter, while path and recursive use addParameter.
        clientRequest.addLongParameter("message", message);
        // recursive is sent as the text "true" or "false".
        clientRequest.addParameter("recursive", Boolean.toString(recursive));
        clientRequest.endCommand();

        // The server's Boolean is unboxed on return: true when the check-in made changes.
        Boolean changesMade = (Boolean) processRequest(clientRequest, true);
        return changesMade;
    }

    /** {@inheritDoc} */
    public void checkout(String path, boolean recursive) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("checkout");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("recursive", Boolean.toString(recursive));
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void unlock(String path, boolean recursive) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("unlock");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("recursive", Boolean.toString(recursive));
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void update(String path) throws GTRepositoryException {
        // Delegates with a null label, so the update request carries only the path.
        update(path, null);
    }

    /** {@inheritDoc} */
    public void update(String path, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("update");
        clientRequest.addParameter("path", path);
        if (label != null) {
            clientRequest.addParameter("label", label);
        }
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void revert(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("revert");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }
    
    /** {@inheritDoc} */
    public void addLabel(String path, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        // addLabel and removeLabel send the same path and label pair; only the command name
        // differs.
        clientRequest.startCommand("addLabel");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("label", label);
        clientRequest.endCommand();
        
        processRequest(clientRequest, false);
    }
    
    /** {@inheritDoc} */
    public void removeLabel(String path, String label) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("removeLabel");
        clientRequest.addParameter("path", path);
        clientRequest.addParameter("label", label);
        clientRequest.endCommand();
        
        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public IVersionHistory getVersionHistory(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getVersionHistory");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        IVersionHistory versionHistory = (IVersionHistory) processRequest(clientRequest, true);
        return versionHistory;
    }

    /** {@inheritDoc} */
    public boolean exists(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("exists");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        // The parsed Boolean is unboxed on return.
        Boolean bool = (Boolean) processRequest(clientRequest, true);
        return bool;
    }

    /** {@inheritDoc} */
    public void shutdown() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("shutdown");
        clientRequest.endCommand();

        // Asks the server to shut down; this client's transport and stored login are left
        // untouched.
        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public byte[] getModuleContents(String moduleName, String label, String manifestContents)
            throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getModuleContents");
        clientRequest.addParameter("moduleName", moduleName);
        // The label is added even when null, unlike getModule's optional label; manifestContents
        // goes through addLongParameter.
        clientRequest.addParameter("label", label);
        clientRequest.addLongParameter("manifestContents", manifestContents);
        clientRequest.endCommand();

        // The module contents arrive as a byte array parsed from the response.
        byte[] bytes = (byte[]) processRequest(clientRequest, true);
        return bytes;
    }

    /** {@inheritDoc} */
    public void addUser(RepositoryUserInfo info) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("addUser");
        clientRequest.addParameter("info", info);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void updateUser(RepositoryUserInfo info) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("updateUser");
        // addUser and updateUser both send the whole RepositoryUserInfo as info; the server tells
        // them apart only by command name.
        clientRequest.addParameter("info", info);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public void delUser(String name) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("delUser");
        // The argument is sent under the parameter name username.
        clientRequest.addParameter("username", name);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc} */
    public List getUserList() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getUserList");
        clientRequest.endCommand();

        List list = (List) processRequest(clientRequest, true);
        return list;
    }

    /** {@inheritDoc} */
    public Object processRequest(ClientRequest request, boolean parseResponse) throws GTRepositoryException {
        // Public entry point that always allows one automatic re-login, by calling the private
        // overload with retry set to true.
        return processRequest(request, parseResponse, true);
    }

    /**
     * Runs one round trip: encode, send, parse, then branch on the reply. It is synchronized so
     * requests and any re-login never interleave on the shared transport; Java locks are
     * reentrant, so the nested calls below take the lock again without blocking. The retry flag
     * caps recovery at a single attempt, because the nested calls pass false and a second
     * NotLoggedInException is thrown instead of looping.
     */
    private synchronized Object processRequest(ClientRequest request, boolean parseResponse, boolean retry) throws GTRepositoryException {
        // Encode the details of the operation into xml
        String requestXML = request.getXML();

        // Send the request to the server, and receive the response String
        String responseXML;
        try {
            // Transport failures are wrapped in GTRepositoryException with the transport's message
            // appended and the original kept as the cause.
            responseXML = transport.sendMessage(requestXML);
        } catch (TransportException e) {
            throw new GTRepositoryException("Failed to process remote request - " + e.getMessage(), e);
        }

        // Parse the result
        ServerResponseParser responseParser = new ServerResponseParser();
        try {
            // An unreadable reply raises RemoteParseException; no re-login is attempted for it.
            responseParser.parse(responseXML);
        } catch (ParseException e) {
            throw new RemoteParseException("Failed to parse response from remote server", e);
        }

        // If we got an exception from the server then throw it here.
        if (responseParser.isException()) {
            GTRepositoryException exception = responseParser.getException();
            // Re-login happens only when all three hold: this is a first attempt, the server said
            // NotLoggedInException, and a login has succeeded before. Example: the server session
            // has ended, getModules receives NotLoggedInException, the stored login is replayed
            // with retry false, then getModules is sent again with retry false and its list
            // returned. Any other server exception is rethrown unchanged.
            if (retry && exception instanceof NotLoggedInException && validLoginRequest != null) {
                // The replayed login's result is discarded; if it fails, its exception propagates
                // and the original command is not resent.
                processRequest(validLoginRequest, false, false);
                // The resend keeps the caller's parseResponse, so the caller gets the same kind of
                // value it would have without the re-login.
                Object retval = processRequest(request, parseResponse, false);
                return retval;
            } else {
                throw exception;
            }
        }

        Object retval = null;
        // With parseResponse false the result is never read, so null is returned even when the
        // server sent a value.
        if (parseResponse) {
            retval = responseParser.getResult();
        }
        return retval;
    }

    /**
     * The pinned version travels under the parameter name versionTag, and the path under path.
     */
    @Override
    public void replace(String jcrPath, String pinnedVersion) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("replace");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.addParameter("versionTag", pinnedVersion);
        clientRequest.endCommand();
        
        processRequest(clientRequest, false);
    }

    @Override
    public void refreshVersionInfo(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("refreshVersionInfo");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();
        
        processRequest(clientRequest, false);
    }

    /**
     * The three change-set queries differ only in command name; each returns the server's parsed
     * List through a raw cast.
     */
    @Override
    public List getChangeSetForRevert(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getChangeSetForRevert");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    @Override
    public List getChangeSetForCommit(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getChangeSetForCommit");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    @Override
    public List getChangeSetForUpdate(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getChangeSetForUpdate");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /**
     * The body is empty: no prompt listener is stored, so this client raises no authentication
     * prompts.
     */
    @Override
    public void addVersionControlAuthenticationListener(VersionControlPromptListener listener) {
    }

    /**
     * The body is empty: the notification listener is not kept.
     */
    @Override
    public void setNotificationListener(VersionControlNotificationListener listener) {
    }
    /** {@inheritDoc} */
    public boolean showDeletedFiles() {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("showDeletedFiles");
        clientRequest.endCommand();

        // Never throws to its caller: a failed request prints its stack trace and the method
        // returns false, the same as a server answer of false or a null result.
        Boolean result = null;
        try {
            result = (Boolean) processRequest(clientRequest, true);
        } catch (GTRepositoryException e) {
            e.printStackTrace();
        }

        if (result != null) {
            return result;
        }
        
        return false;
    }
    
    /** {@inheritDoc} */
    public List getLabels(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getLabels");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc} */
    public String getConnectionDetails() {
        // A client built with a null transport reports null here instead of failing.
        if (transport == null) {
            return null;
        }
        return transport.getConnectionString();
    }

    /** {@inheritDoc}
     */
    public void indexWorkspace() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("indexWorkspace");
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc}
     */
    public void indexPath(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("indexPath");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc}
     */
    public List searchForText(String text, String baseLocation, boolean advancedTextSearch) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("searchForText");
        // The search text goes through addLongParameter, while baseLocation and advancedTextSearch
        // use addParameter.
        clientRequest.addLongParameter("text", text);
        clientRequest.addParameter("baseLocation", baseLocation);
        clientRequest.addParameter("advancedTextSearch", advancedTextSearch);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public List searchForName(String text) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("searchForName");
        clientRequest.addParameter("text", text);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public List searchImports(String importPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("searchImports");
        clientRequest.addParameter("importPath", importPath);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public boolean hasIndex() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("hasIndex");
        clientRequest.endCommand();

        return (Boolean) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public void refreshIndex(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("refreshIndex");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc}
     */
    public void disableIndexWorkspace(boolean index) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("disableIndexWorkspace");
        // The flag is sent as the text "true" or "false".
        clientRequest.addParameter("index", Boolean.toString(index));
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    /** {@inheritDoc}
     */
    public boolean isIndexUpToDate() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("isIndexUpToDate");
        clientRequest.endCommand();

        return (Boolean) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public boolean isIndexCorrupted() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("isIndexCorrupted");
        clientRequest.endCommand();

        return (Boolean) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public List searchForType(String text, String baseLocation) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        // searchForType and searchForTypes send identical parameters; only the command name
        // differs.
        clientRequest.startCommand("searchForType");
        clientRequest.addParameter("text", text);
        clientRequest.addParameter("baseLocation", baseLocation);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public List searchForTypes(String text, String baseLocation) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("searchForTypes");
        clientRequest.addParameter("text", text);
        clientRequest.addParameter("baseLocation", baseLocation);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /** {@inheritDoc}
     */
    public String getLockOwner(String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getLockOwner");
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        // The owner is whatever String the server parsed; the cast lets a null result through.
        return (String) processRequest(clientRequest, true);
    }
    /**
     * The whole types list is passed as one parameter, and the reply's List is returned through a
     * raw cast, so its element types are whatever the server response yielded.
     */
    public List<SearchResult> searchForTextInTypes(String searchText, List<String> types) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("searchForTextInTypes");
        clientRequest.addParameter("searchText", searchText);
        clientRequest.addParameter("types", types);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    /**
     * Asks the server whether its index needs upgrading; the parsed Boolean is unboxed on return.
     */
    public boolean doesIndexRequireUpgrade() throws GTRepositoryException{
    	ClientRequest clientRequest = new ClientRequest();
    	clientRequest.startCommand("doesIndexRequireUpgrade");
    	clientRequest.endCommand();
    	
    	return (Boolean) processRequest(clientRequest, true);
    }
    
    /** 
     * Checks in each path separately; returns true if any check-in made changes.
     */
    public boolean checkin(String[] paths, String message, boolean recursive) throws GTRepositoryException {
        boolean changesMade = false;
        for(int ii = 0; ii < paths.length; ii++){
            // The |= operator evaluates the checkin call every time, so later paths are still
            // checked in after one reports changes; for {a, b} with a true and b false, two
            // requests are sent and true is returned. An exception on any path ends the loop,
            // leaving later paths unprocessed.
            changesMade |= checkin(paths[ii], message, recursive);
        }
        return changesMade;
    }
    
    @Override
    public String getFullRepositoryPath() throws GTRepositoryException {
        // Answered locally with an empty string; the server is not asked.
        return "";
    }
    
    @Override
    public void resolveAsMerged(String url) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("resolveAsMerged");
        // The url argument is sent under the parameter name path.
        clientRequest.addParameter("path", url);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    @Override
    public List getFilesWithConflicts(String file) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getFilesWithConflicts");
        // The file argument is sent under the parameter name path, and the server's List is
        // returned through a raw cast.
        clientRequest.addParameter("path", file);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    @Override
    public boolean isLoggedIn() throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("isLoggedIn");
        clientRequest.endCommand();

        // Goes through the same retry path as other commands, so if the server answers
        // NotLoggedInException and a login is stored, that login is replayed before the question
        // is sent again.
        return (Boolean) processRequest(clientRequest, true);
    }
    /**
     * resolveUsingMine and resolveUsingTheirs differ only in command name; both send the path and
     * discard any result.
     */
    @Override
    public void resolveUsingMine(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("resolveUsingMine");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }
    
    @Override
    public void resolveUsingTheirs(String jcrPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("resolveUsingTheirs");
        clientRequest.addParameter("path", jcrPath);
        clientRequest.endCommand();

        processRequest(clientRequest, false);
    }

    @Override
    public List<String> getAssociatedFilePaths(int revisionNumber, String path) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("getAssociatedFilePaths");
        // revisionNumber is converted to decimal text with String.valueOf, so 42 is sent as "42".
        clientRequest.addParameter("revisionNumber", String.valueOf(revisionNumber));
        clientRequest.addParameter("path", path);
        clientRequest.endCommand();

        return (List) processRequest(clientRequest, true);
    }

    @Override
    public boolean checkAndFixEncoding(String objPath) throws GTRepositoryException {
        ClientRequest clientRequest = new ClientRequest();
        clientRequest.startCommand("checkAndFixEncoding");
        clientRequest.addParameter("path", objPath);
        clientRequest.endCommand();

        // The server's Boolean answer for this path is unboxed on return.
        return (Boolean) processRequest(clientRequest, true);
    }

}
