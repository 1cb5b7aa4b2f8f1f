package com.norlabex.repository.remote;

import com.norlabex.common.util.IOUtils;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP endpoint for HTTPTransport: each POST body is a request for RemoteRepositoryServer, answered
 * with its XML. One server per cookie session, logged out once idle past the timeout. System
 * properties: repository.factory.classname (the factory is configured from all system properties),
 * repository.server.port (default 8080), repository.server.session.timeout (ms, default 30 min).
 */
public class HTTPRepositoryServer implements HttpHandler
{
	/**
	 * SID is matched at the start or after a ';', so "XSID=1" is not taken. The value ends at ';'
	 * or whitespace: "a=1; SID=abc" gives "abc".
	 */
	private static final Pattern SESSION_COOKIE = Pattern.compile("(?:^|;)\\s*SID=([^;\\s]+)");

	private final IRepositoryFactory factory;
	private final long timeout;
	/**
	 * Guarded by this object's lock: getSession and expireSessions are both synchronized.
	 */
	private final Map<String, Session> sessions = new HashMap<String, Session>();

	/** A client's server and the time of its last request. */
	private static class Session extends RemoteRepositoryServer
	{
		/**
		 * Written in getSession and read in expireSessions, both under the server lock.
		 */
		long lastUsed = System.currentTimeMillis();

		Session(IRepository repository)
		{
			super(repository);
		}
	}

	private HTTPRepositoryServer(IRepositoryFactory factory, long timeout)
	{
		this.factory = factory;
		this.timeout = timeout;
	}

	public static void main(String[] args) throws Exception
	{
		String factoryClass = System.getProperty("repository.factory.classname",
				"com.norlabex.repository.filesystem.FileSystemRepositoryFactory");
		// Class.newInstance needs a public no-argument constructor. The factory sees all system
		// properties, so its settings are passed with -D.
		IRepositoryFactory factory = (IRepositoryFactory) Class.forName(factoryClass).newInstance();
		factory.configure(new JavaPropertyProvider(System.getProperties()));
		HttpServer http = start(factory, new InetSocketAddress(Integer.getInteger("repository.server.port", 8080)),
				Long.getLong("repository.server.session.timeout", 1800000L));
		System.out.println("Repository server listening on port " + http.getAddress().getPort());
	}

	/**
	 * Starts serving at address; sessions idle longer than timeout ms are logged out.
	 */
	static HttpServer start(IRepositoryFactory factory, InetSocketAddress address, long timeout) throws IOException
	{
		final HTTPRepositoryServer handler = new HTTPRepositoryServer(factory, timeout);
		HttpServer http = HttpServer.create(address, 0);
		http.createContext("/", handler);
		// Requests from different sessions run in parallel; the session lock in handle serializes
		// each session's own requests.
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
		// The check runs at most once a second, so a session is logged out between timeout and
		// timeout plus one second after its last use. Timer(true) is a daemon and does not keep
		// the JVM alive.
		long period = Math.min(timeout, 1000L);
		new Timer(true).schedule(new TimerTask() {
			public void run()
			{
				handler.expireSessions();
			}
		}, period, period);
		return http;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] response;
		try
		{
			// The client names no charset when the repository is not UTF-8 and then sends ISO-8859-1.
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			// "text/xml; charset=UTF-8" gives "UTF-8".
			int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
			String charset = at < 0 ? "ISO-8859-1" : type.substring(at + 8).trim();
			// IOUtils.toString closes the reader, and with it the request body.
			String request = IOUtils.toString(new InputStreamReader(exchange.getRequestBody(), charset));
			Session session = getSession(exchange);
			// Each session's requests run one at a time. logout in expireSessions takes the same
			// lock, so it never runs during a request.
			synchronized (session)
			{
				// The response is always UTF-8, matching the Content-Type set below.
				response = session.processMessage(request).getBytes("UTF-8");
			}
		}
		catch (Exception e)
		{
			// An empty body makes the client report the errortext header.
			exchange.getResponseHeaders().set("errortext", String.valueOf(e).replaceAll("[\r\n]+", " "));
			// Line breaks were replaced above because header values may not hold them. A length of
			// -1 sends no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
			return;
		}
		// Headers, including the Set-Cookie added by getSession, take effect only if set before
		// sendResponseHeaders sends them.
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, response.length);
		exchange.getResponseBody().write(response);
		exchange.close();
	}

	/**
	 * The session named by the request's cookie, or a new one with its cookie set on the response.
	 */
	private synchronized Session getSession(HttpExchange exchange)
	{
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = SESSION_COOKIE.matcher(cookies == null ? "" : cookies);
		// An unknown or expired id gets a fresh session and cookie; the old session's state is not
		// recovered.
		Session session = matcher.find() ? sessions.get(matcher.group(1)) : null;
		if (session == null)
		{
			String id = UUID.randomUUID().toString();
			// newInstance runs under the server lock, so a slow factory holds up session lookup
			// for every client.
			session = new Session(factory.newInstance());
			sessions.put(id, session);
			exchange.getResponseHeaders().add("Set-Cookie", "SID=" + id + "; Path=/");
		}
		// lastUsed is set when the request starts, so a request that runs longer than the timeout
		// can find its session expired once it finishes.
		session.lastUsed = System.currentTimeMillis();
		return session;
	}

	private synchronized void expireSessions()
	{
		for (Iterator<Session> iter = sessions.values().iterator(); iter.hasNext(); )
		{
			Session session = iter.next();
			if (System.currentTimeMillis() - session.lastUsed > timeout)
			{
				// The session is removed first so no new request can pick it up. logout then waits
				// for that session's running request, holding the server lock meanwhile.
				iter.remove();
				synchronized (session)
				{
					session.logout();
				}
			}
		}
	}
}
