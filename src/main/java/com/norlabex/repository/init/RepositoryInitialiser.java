/*
 * Holds one shared, lazily built repository connection and passes property, listing and object
 * lookups to it. getRepository builds the repository on first use from a factory class named in
 * system properties and configured with the kernel.repository.options map. It then disables
 * indexing, logs in and registers a shutdown hook that logs out. waitForStartUp polls a root
 * listing with a growing delay until the repository answers or the retries run out.
 */
package com.norlabex.repository.init;

import com.norlabex.common.util.logging.ShipsLog;
import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IProperty;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryFactory;
import com.norlabex.repository.IRepositoryObject;
import com.norlabex.systemProperties.SystemProperties;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class RepositoryInitialiser implements IRepositoryInitialiser
{
	// "default" implementation of the Repository whichs reads its values from the system properties
	private static final int DEFAULT_WAIT_INTERVAL = 10000;
	/**
	 * Failures waitForStartUp allows before giving up; because failCount starts at -1, this
	 * permits 11 listing attempts.
	 */
	private static final int NUMBER_OF_RETRIES = 10;

	/**
	 * Set once by getRepository or injected by setTestRepository; null means not yet built, reset
	 * after a failed login, or cleared by the shutdown hook.
	 */
	private IRepository repository = null;

	/**
	 * Returned by getInstance; setting it to null through setInstance makes the next getInstance
	 * build a fresh RepositoryInitialiser.
	 */
	protected static IRepositoryInitialiser repositoryInitialiser;
	public static IRepositoryInitialiser getInstance()
	{
		if (repositoryInitialiser == null)
		{
			repositoryInitialiser = createRepositoryInitialiser();
		}
		return repositoryInitialiser;
	}
	public static void setInstance(IRepositoryInitialiser repoInit)
	{
		repositoryInitialiser = repoInit;
	}
	protected static IRepositoryInitialiser createRepositoryInitialiser()
	{
		return new RepositoryInitialiser();
	}

	/**
	 * Attempts to instantiate the factory using the specified classname
	 * @param classname is the classname of the factory class
	 */
	IRepositoryFactory createFactoryInstance(String classname)
		throws GTRepositoryException
	{
		// The null check throws GTRepositoryException directly, and no catch clause below
		// intercepts it, so it reaches the caller unchanged; reflective failures are wrapped
		// instead.
		try
		{
			ShipsLog.kernel.asInfo("REPOINIT000", classname, "Creating factory instance using class [{0}]");

			// create the appropriate factory based on the system properties
			if (classname == null)
				throw new GTRepositoryException(
						"Failed to create Factor instance, classname is null!");
			Class clazz = Class.forName(classname);
			IRepositoryFactory factory = (IRepositoryFactory) clazz.newInstance();
			return factory;
		}
		catch (ClassNotFoundException ex)
		{
			throw new GTRepositoryException("Failed to initialise repository factory class. Class not found");
		}
		catch (InstantiationException ex)
		{
			throw new GTRepositoryException("Failed to instantiate repository factory class.\n" + ex.getMessage());
		}
		catch (IllegalAccessException ex)
		{
			throw new GTRepositoryException("Failed to initialise repository factory class.\n" + ex.getMessage());
		}
	}

	/**
	 * Creates Properties from the "kernel.repository.options" property list
	 * @return Properties from the "kernel.repository.options" property list
	 */
	private Properties getFactoryOptions()
	{
		// An absent option map yields empty Properties, so the factory is configured with no
		// options rather than failing.
		Properties properties = new Properties();
		Map map = SystemProperties.getInstance().getPropertyMap("kernel.repository.options");
		if (map!=null)
		{
			Iterator<Map.Entry<String,String>> listIt = map.entrySet().iterator();
			while (listIt.hasNext())
			{
				Map.Entry<String,String> entry = listIt.next();
				String name = entry.getKey();
				String value = entry.getValue();
				ShipsLog.kernel.asInfo("REPOINIT000", name, value, "IRepositoryFactory option {0}={1}");
				properties.put(name, value);
			}

		}
		return properties;
	}

	private synchronized IRepository getRepository()
		throws GTRepositoryException
	{
		// Holding this object's monitor means concurrent first callers build and log in only one
		// repository.
		if (repository==null)
		{
			IRepositoryFactory repositoryFactory = null;

			// create the appropriate factory based on the system properties
			try
			{
				String factoryClass = SystemProperties.getInstance().getValue("kernel.repository.factory");
				repositoryFactory = createFactoryInstance(factoryClass);

				// configure the newly created factory
				repositoryFactory.configure(new JavaPropertyProvider(getFactoryOptions()));
			}
			catch (GTRepositoryException e)
			{
				ShipsLog.kernel.asError("IL000", e,
					"{0} during IRepositoryFactory configuration");
				throw e;
			}

			// Reached only after the factory is created and configured; a failure there is logged
			// and rethrown with repository still null, so a later call starts over.
			repository = repositoryFactory.newInstance();
			String username = null;
			try
			{
				username = SystemProperties.getInstance().getValue("kernel.repository.username");
				String password = SystemProperties.getInstance().getValue("kernel.repository.password");
				String workspace = SystemProperties.getInstance().getValue("kernel.repository.workspace");

				ShipsLog.kernel.asInfo("REPOINIT000", username, workspace,
					"IRepositoryFactory login username={0}, workspace={1}");

				// Disable indexing at startup
				repository.disableIndexWorkspace(true);
				// If login fails, the catch clears repository, so the next call repeats the
				// factory creation and login.
				repository.login(username, password, workspace);
			}
			catch (GTRepositoryException e)
			{
				ShipsLog.kernel.asWarning("IL000", username, e,
					"{1} during Repository Server login for user [{0}]");
				repository = null;
				throw e;
			}

			// Registered only after a successful login, so each repository built here gets a hook
			// that logs it out at JVM exit.
			Runtime.getRuntime().addShutdownHook(new Thread()
			{
				public void run()
				{
					try
					{
						repository.logout();
						repository = null;
					}
					catch (GTRepositoryException e)
					{
						ShipsLog.kernel.asError("IL000",
							"Exception during Repository Server logout");
					}
				}
			});
	    }
	    return repository;

	}

	public IProperty getProperty(String address, String name) throws GTRepositoryException
	{
		IRepository repository = getRepository();
		// All three lookup methods lock the same repository instance, so lookups made through this
		// class run one at a time.
		synchronized (repository)
		{
			return repository.getProperty(address, name);
		}
	}

	public List getListing(String location) throws GTRepositoryException
	{
		IRepository repository = getRepository();
		synchronized (repository)
		{
			return repository.getListing(location);
		}
	}

	public IRepositoryObject getObject(String address) throws GTRepositoryException
	{
		IRepository repository = getRepository();
		synchronized (repository)
		{
			return repository.getObject(address);
		}
	}

	public void setTestRepository(IRepository repository)
	{
		// getRepository builds a repository only when this field is null, so one set here is used
		// as is, with no factory, login or shutdown hook.
		this.repository = repository;
	}

	/* (non-Javadoc)
	 * @see com.norlabex.repository.init.IRepositoryInitialiser#waitForStartUp()
	 */
	public boolean waitForStartUp()
	{
		// Starting at -1 makes the first sleep getTimeout(-1) = 0 ms, so the first check is
		// immediate; later waits are 10 s, 20 s, and so on up to 100 s before the eleventh
		// attempt.
		int failCount = -1;
		boolean success = false;
		do
		{
			try
			{
				// An interrupt sets failCount to the limit and restores the interrupt flag, so
				// exactly one more check runs and then the loop ends.
				Thread.sleep(getTimeout(failCount));
			}
			catch (InterruptedException ie)
			{ failCount = NUMBER_OF_RETRIES; Thread.currentThread().interrupt(); }

			// Could just get the repository object, but we want to make sure
			// that it is actually usable, so call a simple API to check that.
			try
			{
				// Goes through getInstance(), so it tests the shared instance, which may not be
				// this object after setInstance; any GTRepositoryException counts as not yet
				// available.
				RepositoryInitialiser.getInstance().getListing("/");
				success = true; // if no exception from above then it's successful.
			}
			catch (GTRepositoryException e)
			{
				failCount++;
				ShipsLog.kernel.asInfo("BPI001",
					Integer.valueOf(getTimeout(failCount) / 1000), "Retrying repository connection in {0} seconds");
			}
		} while (!success && failCount < NUMBER_OF_RETRIES);
		return success;
	}

	private int getTimeout(int failCount)
	{
		// Linear back-off: failCount 2 gives (2 + 1) × 10000 = 30000 ms with the default interval.
		return (failCount + 1) * getDefaultWaitInterval();
	}
	/**
	 * @return The default wait interval (10s). This is provided as a method so
	 * 		that it can be overridden.
	 */
	protected int getDefaultWaitInterval()
	{
		return DEFAULT_WAIT_INTERVAL;
	}
}
