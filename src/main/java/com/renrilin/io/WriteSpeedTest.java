package com.renrilin.io;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.RoundSafe;
import com.renrilin.utils.Stopwatch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class WriteSpeedTest
{
	//
	// Constants
	//
	private static final String DEFAULT_FILE_NAME = ".testWriteSpeedFile";
	
	// 
	// Members
	//
	private String rootPath;
	private String filename;
	
	//
	// Constructor
	//
	public WriteSpeedTest(String rootPath)
	{
		// Checked before assignment, so the exception reports a null filename too.
		if (rootPath==null)
			throw new DebugRuntimeException("The rootPath is required.", rootPath, filename);
		
		this.rootPath = rootPath;				
		this.filename = DEFAULT_FILE_NAME;
	}
	
	public WriteSpeedTest(String rootPath, String filename)
	{
		if (rootPath==null || filename==null)
			throw new DebugRuntimeException("A test requires all of the parameters.", rootPath, filename);
		
		this.rootPath = rootPath;		
		this.filename = filename;
	}
	
	//
	// Public Methods
	//
	public WriteSpeedTestResults performTest(int numBytesPerWrite, long numWrites)
		throws IOException
	{
		WriteSpeedTestResults results = new WriteSpeedTestResults();
		
		String seperator = "/";		
		String absoluteFilePath = rootPath + seperator + filename;		
		
		File testFile = new File(absoluteFilePath);		
		// Removes leftovers first; otherwise createNewFile returns false and the test throws.
		cleanup(testFile);
		
		try
		{
			if (testFile.createNewFile()==false)
				throw new IOException("Failed to touch a new file. createNewFile returned false. absoluteFilePath=" + absoluteFilePath);
			
			results = writeData(testFile, numBytesPerWrite, numWrites, results);			
		}
		catch(IOException ioe)
		{ 
			throw ioe;
		}
		finally
		{	
			// Delete the file.
			cleanup(testFile);
		}
		
		return results;
	}

	//
	// Private Methods
	//
	private WriteSpeedTestResults writeData(File file, int numBytesPerWrite, long numWrites, WriteSpeedTestResults results)
		throws IOException
	{
		// Create a buffer and fill it with random bytes, we don't need to worry about the content
		byte[] bytes = new byte[numBytesPerWrite];		
		Random rn = new Random();
		rn.nextBytes(bytes);
		
		// Setup up the stream and controllers
		FileOutputStream fos = new FileOutputStream(file);
		Stopwatch sw = new Stopwatch();
		
		// Loop numWrite times, flush every write
		try
		{
			for(int i=0; i<numWrites; i++)
			{
				fos.write(bytes);
				fos.flush();
			}
		}
		finally
		{
			// Clean up and collect up the results
			fos.close();
		}
		
		// The timing covers every write and the close.
		results.elapsedTime = sw.stop();
		// numWrites is a long, so the product is computed as a long. For example, 65536 bytes
		// times 100000 writes gives 6553600000 without int overflow.
		results.bytesWritten = numBytesPerWrite * numWrites;
		
		/* 	NOTE: Convert the number of bytes written into number of bits.
		*	There are 8 bits per byte
		*	Divide number of bits by number of seconds, we want to find how many whole chunks can be fit into a singe second.
		*/
		results.bps = Math.round((results.bytesWritten * 8) / (results.elapsedTime / 1000.0));
		// Compares against the length the file system reports, so a short write shows as false.
		results.fileSizeCorrect = (results.bytesWritten == file.length());
		
		return results;
	}
	
	private void cleanup(File file)
	{
		try { if (file.exists()) file.delete(); } catch (Throwable t) { /*Intentionally Left Blank*/ }
	}
		
	// 
	// Results Class
	//
	public class WriteSpeedTestResults
	{
		//
		// Members
		//
		private Long bytesWritten;
		private Long elapsedTime;
		private Long bps;
		
		private boolean fileSizeCorrect;
		
		//
		// Constructor
		//
		public WriteSpeedTestResults()
		{
			this.fileSizeCorrect = false;
		}
		
		//
		// Accessors
		//
		public Long getBytesWritten()
		{
			return this.bytesWritten;
		}
		
		public Long getElapsedTime()
		{
			return this.elapsedTime;
		}
		
		public Long getBps()
		{
			return this.bps;
		}
		
		/**
		 * Converts bits per second to mebibytes per second, so 16777216 bps gives 2.0. Returns
		 * null until a test has filled in bps.
		 */
		public Double getMBps()
		{
			if (bps == null)
				return null;
			
			Double MBps = bps / 8.0 / 1024.0 / 1024.0;
			MBps = RoundSafe.round(MBps, 10.0);
			return MBps;
		}
		
		public boolean getFileSizeCorrect()
		{
			return this.fileSizeCorrect;
		}
		
		//
		// Methods
		//
		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("WriteSpeedTestResults: {");
			sb.append("MB=");
			sb.append(Formatter.getFileSizeString(bytesWritten));
			
			sb.append(", ");
			
			sb.append("ms=");
			sb.append(elapsedTime);
			
			sb.append(", ");
			
			sb.append("correct=");
			sb.append(fileSizeCorrect);
			
			sb.append(", ");
			
			sb.append("bps=");
			sb.append(bps);
			
			sb.append(", ");
			
			sb.append("MBps=");
			sb.append(getMBps());
			
			sb.append("}");
			return sb.toString();
		}
	}	
}
