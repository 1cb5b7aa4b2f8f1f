/*
 * Presents one tree of files built from two directory roots: reads come from the writeable root
 * when a copy exists there and fall back to the read-only root, while every write goes to the
 * writeable root. Each instance keeps its parent and a cache of children, so getIFile hands back
 * the same object for the same name, and a deleted flag set on one instance is seen by later
 * lookups. Asking for an output path first creates the writeable directories of all ancestors,
 * through getOutputFile, validate and mkdirs calling one another up the parent chain. listFiles
 * merges both layers by name, and delete removes the writeable copy and hides the read-only one.
 */
package com.norlabex.repository.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LayeredFile extends AbstractFile
{
	/**
	 * Children copy both roots from their parent in the private constructor, so one tree shares
	 * the same pair.
	 */
	private File   m_readableRoot;
	private File   m_writeableRoot;

	/** The m_file name. */
	private String m_fileName  = "";

	/** The ifile base dir. */
	private String m_relativePath = "";

	/** names of children that have been deleted from this dir */
	private Set    m_deletedChildren = new HashSet();

	/**
	 * Children keyed by single path component, filled lazily by getIFile so each name maps to
	 * exactly one instance.
	 */
	private Map    m_files    = new HashMap();

	/** The m_parent. */
	private IFile  m_parent = null;

	/**
	 * Set by delete when a read-only copy remains, making exists answer false; getOutputFile
	 * clears it, so any later call that reaches getOutputFile (getFile, length, mkdir, renameTo)
	 * makes exists report from disk again.
	 */
	private boolean m_deleted = false;
	
	/**
	 * Splits a relative path on either forward slashes or back slashes.
	 */
	private final static String regexp = "[\\\\/]";

	/**
	 * Instantiates a new root layered file.
	 * 
	 * @param readableUserSpaceRoot
	 *            the read-only root
	 * @param writeableUserSpaceRoot
	 *            the writeable root
	 */
	public LayeredFile(File readableUserSpaceRoot, File writeableUserSpaceRoot)
	{
		m_readableRoot = readableUserSpaceRoot;
		m_writeableRoot = writeableUserSpaceRoot;
	}

	/**
	 * The parent part of relativePathName is appended to the base path with no separator; getIFile
	 * only passes single components, so it is normally null. Example: base path "a" and name "b"
	 * give m_relativePath "a" and a full relative path "a/b".
	 */
	private LayeredFile(IFile base, String relativePathName)
	{
		m_parent = base;
		m_writeableRoot = base.getWriteableRoot();
		m_readableRoot = base.getReadableRoot();
		File relativePath = new File(relativePathName);
		m_fileName = relativePath.getName(); 
		String parent = relativePath.getParent();
		m_relativePath = base.getPathRelativeToBase();
		if(parent!=null)
		{
			m_relativePath = m_relativePath+parent;
		}
	}

	public File getFile()
	{
		File outputFile = getOutputFile();
		if(outputFile.exists())
		{
			return outputFile;
		}
		return getReadOnlyFile();
	}
	
	private File getReadOnlyFile()
	{
		return new File(m_readableRoot, getPathRelativeToBase());
	}
	
	public String getPathRelativeToBase()
	{
		// The root has an empty name and path, so it maps to "" and resolves to the root
		// directories themselves.
		return m_relativePath.length()==0 ? getName() : m_relativePath+"/"+getName();
	}

	public File getOutputFile()
	{
		m_deleted = false;
		// The parent's writeable directory is made before the path is returned; validate calls
		// back into getOutputFile, so ancestors are handled from the root down.
		LayeredFile parent = (LayeredFile)getParentFile();
		if(parent!=null)
		{
			parent.validate();
		}
		return new File(m_writeableRoot, getPathRelativeToBase());
	}
	
	private void validate()
	{
		File writableFile = getOutputFile();
		if(!writableFile.exists())
		{
			mkdirs();
		} 
	}

	public boolean exists()
	{
		if(m_deleted)
		{
			return false;
		}
		return getFile().exists();
	}

	public String getName()
	{
		return m_fileName;
	}

	public IFile getParentFile()
	{
		return m_parent;
	}

	public long length()
	{
		return getFile().length();
	}

	public boolean mkdirs()
	{
		boolean ok = true;
		if(m_parent!=null)
		{
			ok = getParentFile().mkdirs();
		}
		// Parents are created first, and a directory that already exists in the writeable tree
		// counts as success.
		return ok && (getOutputFile().isDirectory() || mkdir());
	}

	public IFile[] listFiles()
	{
		// Calling getOutputFile here also creates this directory's writeable ancestors; either
		// listing is null when that layer has no such directory.
		File[] outputFiles = getOutputFile().listFiles();
		File[] readOnlyFiles = getReadOnlyFile().listFiles();
		Map map = new HashMap();
		if(outputFiles!=null)
		{
			for(int i=0; i<outputFiles.length; i++)
			{
				map.put(outputFiles[i].getName(), getIFile(outputFiles[i].getName()));
			}
		}
		if(readOnlyFiles!=null)
		{
			for(int i=0; i<readOnlyFiles.length; i++)
			{
				// Read-only entries are kept only while their child is not marked deleted, whereas
				// every writeable entry is kept; a name found in both layers maps to the same
				// cached child, and result order follows the HashMap.
				IFile layeredFile = getIFile(readOnlyFiles[i].getName());
				if(layeredFile.exists())
				{
					map.put(readOnlyFiles[i].getName(), layeredFile);
				}
			}
		}
		IFile[] ifiles = new IFile[map.size()];
		Iterator mapIterator = map.values().iterator();
		int i = 0;
		while(mapIterator.hasNext())
		{
			ifiles[i] = (IFile)mapIterator.next();
			i++;
		}
		return ifiles;
	}

	public boolean delete()
	{
		boolean outputExists = false;
		File outputFile = getOutputFile();
		if(outputFile.exists())
		{
			outputFile.delete();
			outputExists = true;
		}
		// With the writeable copy gone, getFile falls through to the read-only root, so this tests
		// only that layer.
		boolean exists = getFile().exists();
		if(exists)
		{
			m_deleted  = true;
			getParentFile().delete(getName());
		}
		return exists || outputExists;
	}

	public boolean renameTo(IFile dstFile)
	{
		boolean successFullRename = true;
		File outputFile = dstFile.getOutputFile();
		File inputFile = getOutputFile();
		// A writeable copy is moved; a file found only in the read-only root is copied instead,
		// leaving the read-only original in place.
		if(inputFile.exists())
		{
			successFullRename = inputFile.renameTo(outputFile); 
		}
		else
		{
			successFullRename = copyFile(getReadOnlyFile(), outputFile);
		}
		return successFullRename;
	}
	
	/**
	 * An IOException reports false; the streams are closed either way.
	 */
	private boolean copyFile(File inputFile, File outputFile)
	{
		boolean successfullCopy = true;
		try(FileInputStream inputStream = new FileInputStream(inputFile);
		    FileOutputStream outputStream= new FileOutputStream(outputFile))
		{
		    FileChannel inputChannel = inputStream.getChannel();
		    FileChannel outputChannel = outputStream.getChannel();
		    outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
		    inputChannel.close();
		    outputChannel.close();
		}
		catch(IOException ex)
		{
			successfullCopy = false;
		}
		return successfullCopy;
	}

	public boolean mkdir()
	{
		return getOutputFile().mkdir();
	}

	public String[] list()
	{
		IFile[] ifiles = listFiles();
		String[] fileNames = new String[ifiles.length];
		for(int i=0; i<fileNames.length; i++)
		{
			fileNames[i] = ifiles[i].getName();
		}
		return fileNames;
	}

	/**
	 * Gets the path.
	 * 
	 * @see com.norlabex.repository.filesystem.IFile#getPath()
	 * @return the path
	 */
	public String getPath()
	{
		// The path of the copy getFile() names, without getOutputFile's clearing of the deleted flag
		File outputFile = new File(m_writeableRoot, getPathRelativeToBase());
		return (outputFile.exists() ? outputFile : getReadOnlyFile()).getPath();
	}

	public File getWriteableRoot()
	{
		return m_writeableRoot;
	}

	public File getReadableRoot()
	{
		return m_readableRoot;
	}

	public IFile getIFile(String relative_dirname)
	{
		// A string made only of separators splits to no components and returns this; "a/b" gives
		// ["a","b"] and walks two levels down the cache.
		String[] components = relative_dirname.split(regexp);
		if(components.length==0)
		{
			return this;
		}
		return getIFile(components, 0);
	}
	
	private IFile getIFile(String[] components, int pos)
	{
		if(pos==components.length)
		{
			return this;
		}
		String name = components[pos];
		LayeredFile file = (LayeredFile)m_files.get(name);
		if(file==null)
		{
			// Creates and caches the child on first use; nothing is touched on disk here.
			file = new LayeredFile(this, name);
			m_files.put(name, file);

		}
		return file.getIFile(components, pos+1);
	}

	public void delete(String name)
	{
		m_deletedChildren.add(name);
	}

}
