/*
 * Checks that a process can write under a root directory by creating a subfolder and a file in it,
 * writing a small payload, and deleting both. performTest clears leftovers first and removes
 * everything again in a finally block, so an IOException still propagates after cleanup.
 */
package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class WriteAccessTest 
{
	//
	// Constants
	//
	private static final String DEFAULT_FOLDER_NAME = ".testWriteFolder";
	private static final String DEFAULT_FILE_NAME = ".testWriteFile";
	private static final byte[] FILE_CONTENTS = "c".getBytes();
	
	
	//
	// Members
	//
	private String rootPath;
	private String parentFolderName;
	private String filename;
	
	//
	// Constructor
	//
	public WriteAccessTest(String rootPath)
	{
		// Only rootPath is checked; the other fields are not yet set, so the exception receives
		// null for them.
		if (rootPath==null)
			throw new DebugRuntimeException("The rootPath is required.", rootPath, parentFolderName, filename);
		
		this.rootPath = rootPath;				
		this.parentFolderName = DEFAULT_FOLDER_NAME;
		this.filename = DEFAULT_FILE_NAME;
	}
	
	public WriteAccessTest(String rootPath, String parentFolderName, String filename)
	{
		if (rootPath==null || parentFolderName==null || filename==null)
			throw new DebugRuntimeException("A test requires all of the parameters.", rootPath, parentFolderName, filename);
		
		this.rootPath = rootPath;		
		this.parentFolderName = parentFolderName;
		this.filename = filename;
	}
	
	//
	// Public Methods
	//
	public void performTest()
		throws IOException
	{
		String seperator = "/";
		String absoluteDirectoryPath = rootPath + seperator + parentFolderName;
		String absoluteFilePath = absoluteDirectoryPath + seperator + filename;
		
		File newDirectory = new File(absoluteDirectoryPath);
		File newFile = new File(absoluteFilePath);
		
		// Removes leftovers from an earlier run; otherwise mkdir or createNewFile would return
		// false for existing entries and fail the test.
		cleanup(newDirectory, newFile);
		
		try
		{
			// Create the directory
			if (newDirectory.mkdir()==false)
				throw new IOException("Failed to create a directory. mkdir returned false. absoluteDirectoryPath=" + absoluteDirectoryPath);
			
			if (newFile.createNewFile()==false)
				throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath=" + absoluteFilePath);
			
			try (FileOutputStream fos = new FileOutputStream(newFile))
			{
				fos.write(FILE_CONTENTS);
			}
		}
		catch(IOException ioe)
		{ 
			throw ioe;
		}
		finally
		{			
			cleanup(newDirectory, newFile);
		}
	}

	//
	// Private Methods
	//
	private void cleanup(File parentDirectory, File file)
	{
		// The file goes before its directory because File.delete does not remove a directory that
		// still has entries; failures are ignored so cleanup never replaces the test's own
		// outcome.
		try { if (file.exists()) file.delete(); } catch (Throwable t) { /*Intentionally Left Blank*/ }
		try { if (parentDirectory.exists()) parentDirectory.delete(); } catch (Throwable t) { /*Intentionally Left Blank*/ }
	}
}
