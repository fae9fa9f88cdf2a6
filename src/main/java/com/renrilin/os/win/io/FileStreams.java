/*
 * Lists the alternate data streams of a Windows file. getNamedStreams opens a handle through the
 * parent class and asks ntdll's NtQueryInformationFile for stream records in a fixed buffer; a
 * finally block closes the handle. The raw records are parsed into StreamWrapper name/length pairs
 * and pruned to those with a non-blank name between colons. Each survivor becomes a
 * NamedStreamFile whose path is the file path, a colon and the stream name. A failed query, or one
 * that yields no records, gives null instead of an exception.
 */
package com.renrilin.os.win.io;

import com.renrilin.exception.InvalidParamException;
import com.renrilin.io.LittleEndian;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.jniwrapper.Function;
import com.jniwrapper.Int;
import com.jniwrapper.Int32;
import com.jniwrapper.Library;
import com.jniwrapper.Parameter;
import com.jniwrapper.Pointer;
import com.jniwrapper.PrimitiveArray;
import com.jniwrapper.Structure;
import com.jniwrapper.UInt32;
import com.jniwrapper.ULongInt;
import com.jniwrapper.Union;
import com.jniwrapper.win32.Handle;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class FileStreams extends AbstractFileIo {
  private static final Logger log = LoggerFactory.getLogger(FileStreams.class.getName());
  
  private static final char COLON = ':';
  private static final String FUNCTION_QUERY_INFORMATION_FILE = "NtQueryInformationFile";
  private static final int FILE_STREAM_INFORMATION_CLASS = 22;
  /**
   * Size in bytes of the single output buffer; the parser reads only what fits in it and makes no
   * second call with a larger one.
   */
  private static final int BUF_SIZE = 1024;
  /**
   * Status that queryInformationFile turns into an empty list instead of an exception, which
   * getNamedStreams then reports as null.
   */
  private static final int STREAMS_NOT_SUPPORTED = -1073741811;

  private Library ntdll;
  
  /**
   * Only constructs the ntdll Library object; any Throwable is rethrown as a checked Exception,
   * with the cause given only in the message text.
   */
  public FileStreams() throws Exception {
    try {
      this.ntdll = new Library("ntdll");
    } catch (Throwable e) {
      throw new Exception("Exception initializing ntdll library - e=" + e);
    }
  }
  
  public NamedStreamFile[] getNamedStreams(File file) throws FileNotFoundException {
    Handle fileHandle = super.createFile(file);
    List<StreamWrapper> streams = new ArrayList<StreamWrapper>();
    try {
      streams = queryInformationFile(fileHandle);
    } catch (InvalidParamException e) {
      e.addObjects(file);
      log.debug("Unable to get named stream for " + file.getAbsolutePath() + ", " + e);
      return null;
    } finally {
      super.closeHandle(fileHandle);
    }
    
    // Empty here means the query found no records or hit the unsupported status; callers get null,
    // not an empty array.
    if (streams.size() == 0) {
      return null;
    }

    // Pruning edits the list in place and rewrites each kept name to the text between its first
    // two colons, so the array below is sized after pruning; if every entry is dropped, the result
    // is an empty array rather than null.
    pruneToNamedStreamsOnly(streams);

    NamedStreamFile[] namedStreams = new NamedStreamFile[streams.size()];
    int i = 0;
    String absPath = file.getAbsolutePath();
    for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
      StreamWrapper stream = iter.next();
      String path = absPath + COLON + stream.getName();
      long length = stream.getLength();
      
      namedStreams[i] = new NamedStreamFile(path, length);
      i++;
    }

    return namedStreams;
  }

  /**
   * Makes one native call and, on status 0, walks the linked records in the buffer. The
   * unsupported status gives an empty list, and any other status throws InvalidParamException
   * carrying the status value.
   */
  private List<StreamWrapper> queryInformationFile(Handle fileHandle) throws InvalidParamException {
    ArrayList<StreamWrapper> streams = new ArrayList<StreamWrapper>();

    IoStatusBlock ioStatusBlock = new IoStatusBlock();
    PrimitiveArray fileStreamInformation = new PrimitiveArray(new byte[BUF_SIZE]);

    Int32 returnVal = new Int32();
    Function functionQueryInfo = this.ntdll.getFunction(FUNCTION_QUERY_INFORMATION_FILE.toString());
    functionQueryInfo.invoke(returnVal, new Parameter[] {fileHandle, new Pointer(ioStatusBlock),
        new Pointer(fileStreamInformation), new UInt32(fileStreamInformation.getLength()),
        new Int(FILE_STREAM_INFORMATION_CLASS)});

    if (returnVal.getValue() == 0) {

      // Each record is read in order: next-entry offset, name length in bytes, stream size,
      // allocation size, then the UTF-16 name. All fields are read little-endian.
      ByteBuffer buf = ByteBuffer.wrap(fileStreamInformation.getBytes());
      int currentPos = 0;
      // The walk also ends when the buffer runs out, so a record chain longer than the buffer is
      // cut off there.
      while(buf.hasRemaining()) {
        int nextEntryOffset = LittleEndian.getInt(buf);
        int streamNameLength = LittleEndian.getInt(buf);
        long streamSize = LittleEndian.getLong(buf);
        // skip the stream allocation size
        LittleEndian.getLong(buf);
        
        // name length is in bytes of UTF-16 characters
        int charLen = streamNameLength / 2;
        CharBuffer cb = CharBuffer.allocate(charLen);
        for (int i=0; i < charLen; i++) {
          cb.put(LittleEndian.getChar(buf));
        }

        streams.add(new StreamWrapper(new String(cb.array()), streamSize));
        // An offset of 0 marks the last record, which has already been added above.
        if (nextEntryOffset == 0) {
            break;
        }

        // Offsets are relative to the start of the current record, so the absolute position is a
        // running sum. For example, a first record with offset 40 and a second with offset 48 put
        // the third record at 88.
        buf.position(currentPos + nextEntryOffset);
        currentPos += nextEntryOffset;
      }
    } else if (returnVal.getValue() == STREAMS_NOT_SUPPORTED) {
      return new ArrayList<StreamWrapper>();
    } else {
      throw new InvalidParamException("NtQueryInformationFile failed, error=" + returnVal.getValue(),
          new Object[] {"method=NtQueryInformationFile", "error=" + returnVal.getValue()});
    }
    
    return streams;
  }

  /**
   * Keeps only names with a non-blank part between the first and second colon, and stores that
   * part as the new name. For example, ":asdf:" becomes "asdf", while ":asdf", "asdf:" and "" are
   * removed.
   */
  private void pruneToNamedStreamsOnly(List<StreamWrapper> streams) {
    for (Iterator<StreamWrapper> iter = streams.iterator(); iter.hasNext();) {
      StreamWrapper stream = iter.next();
      boolean remove = true;
      String name = stream.getName();
      int firstColon = name.indexOf(COLON);
      // Starts the second search just after the first colon, but stays on the colon when it is the
      // last character. The secondColon > firstColon test below then rejects a trailing lone colon
      // such as "asdf:".
      int nextStart = 
        firstColon == -1 ? 0 : firstColon+1 < name.length() ? firstColon+1 : firstColon;
      int secondColon = name.indexOf(COLON, nextStart);
      if (firstColon > -1 && secondColon > -1 && secondColon > firstColon) {
          name = name.substring(firstColon+1, secondColon);
          // A whitespace-only name between the colons is treated like an empty one and removed.
          if (name.trim().length() > 0) {
              remove = false;
              stream.setName(name);
          } 
      } 
      if (remove) {
          iter.remove();
      }
    }
  }

/**
 * Native status block passed to the query call: a union of a status code or pointer, followed by
 * request-dependent information. queryInformationFile does not read its contents.
 */
private static class IoStatusBlock extends Structure {
    // status code or pointer
    private final Union u = new Union(new Parameter[] {new Int32(), new Pointer.Void()});
    
    // request-dependent information
    private final ULongInt information = new ULongInt();
    
    public IoStatusBlock() {
      // The member order given to init must match the native layout, because the structure is
      // passed by pointer.
      super.init(new Parameter[] {u, information});
    }

    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("IoStatusBlock[");
      buffer.append("u = ").append(u);
      buffer.append(", information = ").append(information);
      buffer.append("]");

      return buffer.toString();
    }
  }

  /**
   * The name is mutable because pruning replaces the raw record name with the extracted part,
   * while the length stays as read.
   */
  private static class StreamWrapper {
    private String name;
    private final long length;

    public StreamWrapper(String name, long length) {
      this.name = name;
      this.length = length;
    }

    public long getLength() {
      return this.length;
    }
    
    public String getName() {
      return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append(name);
      buffer.append(":").append(length);
      return buffer.toString();
    }
  }
  
  public static void main(String[] args) {
    TestLibPath.addTestDir();
    try {
    	test1();
        test2();
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }
  
  private static void test1() throws Exception {
	FileStreams fs = new FileStreams();
	NamedStreamFile[] streams = fs.getNamedStreams(new File("C:/Documents and Settings/testuser/My Documents/Sample/rc.firewall.common"));
	System.out.println("namedStreams=" + ((streams != null) ? ("" + Arrays.asList(streams)) : "NONE"));	  
  }
  
  /**
   * Feeds the pruning step its edge cases; only ":asdf:" and "asdf:asdf:" survive, and both are
   * renamed to "asdf".
   */
  private static void test2() throws Exception {
	List<StreamWrapper> testList = new ArrayList<StreamWrapper>();
	testList.add(new StreamWrapper("", 0));
	testList.add(new StreamWrapper(":asdf:", 0));
	testList.add(new StreamWrapper(":asdf", 0));
	testList.add(new StreamWrapper("asdf:", 0));
	testList.add(new StreamWrapper("asdf:asdf:", 0));

	FileStreams fs = new FileStreams();
	fs.pruneToNamedStreamsOnly(testList);
	
	System.out.println("testList=" + testList);
  }
}
