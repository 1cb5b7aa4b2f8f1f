package com.norlabex.repository.importing;

import com.norlabex.common.util.properties.JavaPropertyProvider;
import com.norlabex.repository.GTRepositoryException;
import com.norlabex.repository.IRepository;
import com.norlabex.repository.IRepositoryFactory;

import java.io.IOException;

/**
 * A Java application entry point to import a repostitory.
 * Uses system properties to configure where to import from: either a directory
 * or a jar file.
 */
public class RepositoryImportHandler
{

	public static void main(String[] args)
	{


		// Get the import properties from the system.
		String workspace = System.getProperty("import.workspace", "default");
		// An empty or all-blank userspace or jar file counts as not given, so exactly one of the
		// two must hold text.
		String userspace = System.getProperty("import.userspace");
		String jarFile   = System.getProperty("import.jarfile");

		String username = System.getProperty("jackrabbit.gtx_system_username", "gtx_system");
		// The fallback credentials apply whenever the properties are absent; the import logs in
		// with them without any warning.
		String password = System.getProperty("jackrabbit.gtx_system_password", "<password>");

		String strIndexWorkspace = System.getProperty("import.indexWorkspace", "false");
		// Any value other than a case-insensitive "true" leaves indexing off after the import.
		boolean indexWorkspace = Boolean.valueOf(strIndexWorkspace);
		String factoryClass = System.getProperty("repository.factory.classname",
				"com.norlabex.repository.filesystem.FileSystemRepositoryFactory");

		boolean usingJar   = false;
		boolean usingFiles = false;
		if (jarFile != null && jarFile.trim().length() != 0)
		{
			usingJar = true;
		}
		if (userspace != null && userspace.trim().length() != 0)
		{
			usingFiles = true;
		}


		if ((usingJar  && usingFiles) ||
			(!usingJar && !usingFiles))
		{
			if (usingJar  && usingFiles)
			{
				System.err.println("Cannot import: please specify *either* a jar file or a userspace, not both.");
			}
			else
			{
				System.err.println("Cannot import: userspace or jarfile to import from must be specified.");
			}
			return;
		}
		if (workspace.trim().length() == 0)
		{
			System.err.println("Cannot import: workspace must be specified.");
			return;
		}
		

		try
		{
			// The factory must have a public no-argument constructor; otherwise newInstance throws
			// and the import stops before login.
			IRepositoryFactory rf = (IRepositoryFactory) Class.forName(factoryClass).newInstance();
			// The factory is configured from the full set of system properties, so any factory
			// option can be given on the command line.
			rf.configure(new JavaPropertyProvider(System.getProperties()));
			IRepository r = rf.newInstance();

			// Login happens before indexing is disabled, so indexing is switched off within the
			// logged-in workspace.
			r.login(username,password,workspace);
			// Disable indexing while the imports happen;
			r.disableIndexWorkspace(true);
			
			AbstractImportSource source = null;
			if (usingFiles)
			{
				source = new NonInteractiveFileSystemImporter(userspace);
			}
			else
			{
				source = new NonInteractiveJarImporter(jarFile);
			}

			source.setRepositoryObject(r);
			
			long startTime = System.currentTimeMillis();
			source.importRepository();
			long endTime = System.currentTimeMillis();
			
			// Whole seconds only: a 1999 ms import prints "1 seconds".
			System.out.println("Time taken to import userspace: " + ((endTime - startTime)/1000) + " seconds");
			
			// If indexing is on then index the repository now.
			if (indexWorkspace)
			{
				startTime = System.currentTimeMillis();
				// Indexing stays disabled unless import.indexWorkspace is true, so without that
				// flag the workspace is left unindexed.
				r.disableIndexWorkspace(false); // Turn indexing back on before indexing the workspace.
				r.indexWorkspace();
				// indexWorkspace only queues the work for the indexer's daemon thread: wait until it
				// is done, then log out, which shuts the indexer down.
				while (!r.isIndexUpToDate())
				{
					Thread.sleep(100);
				}
				r.logout();
				endTime = System.currentTimeMillis();
				System.out.println("Time taken to index userspace: " + ((endTime - startTime)/1000) + " seconds");
			}
		}
		catch (GTRepositoryException e)
		{
			e.printStackTrace(System.err);
		}
		catch (IOException e)
		{
			e.printStackTrace(System.err);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace(System.err);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

}
