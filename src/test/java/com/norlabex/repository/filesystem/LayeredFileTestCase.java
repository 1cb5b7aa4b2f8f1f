/*
 * Base for LayeredFile tests: setUp builds a fresh read-only tree under the build directory,
 * holding a VCS directory and a LayeredFileTest directory with its own VCS directory and one text
 * file, and tearDown removes it. Subclasses get root layered files over that tree, with the
 * writeable root taken from the test.tmpdir property.
 */
package com.norlabex.repository.filesystem;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

import junit.framework.TestCase;

public abstract class LayeredFileTestCase extends TestCase
{
	protected final static String WRITEABLE_USER_SPACE_NAME = "./writeableUserSpace";
	protected final static String RELATIVE_DIRNAME = "relative.dirname";
	protected final static String RELATIVE_FILENAME = "relative.filename";
	
	protected File readonlyUserspaceDir;
	
	public LayeredFileTestCase(String testName)
	{
		super(testName);
	}
	
	protected void setUp() throws Exception
	{
		super.setUp();
		// createTempFile only reserves a unique name; the file is deleted so the name can be
		// reused as a directory, and the build directory must already exist or createTempFile
		// throws IOException.
		readonlyUserspaceDir = File.createTempFile("READONLY_", "", new File("build"));
		readonlyUserspaceDir.delete();
		new File(readonlyUserspaceDir, "VCS").mkdirs();
		File contentDir = new File(readonlyUserspaceDir, "LayeredFileTest");
		contentDir.mkdirs();		
		new File(contentDir, "VCS").mkdirs();
		File contentFile = new File(contentDir, "Test.file");
		PrintWriter pout = new PrintWriter(new FileWriter(contentFile));
		pout.println("This is a Test File for the LayeredFile element of the filesystem repository");
		pout.close();
	}
	
	protected void tearDown() throws Exception
	{
		if(readonlyUserspaceDir!=null && readonlyUserspaceDir.exists())
		{
			// Only the read-only tree is removed; the writeable root is left in place.
			delete(readonlyUserspaceDir);
		}
		super.tearDown();
	}
	
	private void delete(File file)
	{
		// Children go first because File.delete fails on a non-empty directory.
		if(file.isDirectory())
		{
			File[] children = file.listFiles();
			for(File child:children)
			{
				delete(child);
			}
		}
		file.delete();
	}
	
	
	protected LayeredFile createRootIFile(File writeableUserSpace)
	{		
		LayeredFile file = new LayeredFile(readonlyUserspaceDir, writeableUserSpace);
		return file;			
	}

	protected  IFile createBasicFileInDirectory()
	{
		LayeredFile base = createRootIFile();
		// Resolves two cached levels, relative.dirname then relative.filename, without creating
		// either on disk.
		IFile dir = base.getIFile(RELATIVE_DIRNAME);
		IFile file = dir.getIFile(RELATIVE_FILENAME);
		return file;
	}
	
	protected LayeredFile createRootIFile()
	{
		return createRootIFile(getRootFile()); 
	}
	
	protected File getRootFile()
	{
		String tmpdir = System.getProperty("test.tmpdir", "build");
		// With the default this is build/./writeableUserSpace.
		File file = new File(tmpdir, WRITEABLE_USER_SPACE_NAME);
		return file;
	}
}
