package com.renrilin.io;

import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * This RecordFile class also behaves exactly like it's parent DataFile class except that
 * a RecordFile wraps the writes and gets to a certain record size. This class maintains
 * a variable of the record size and its buffers must be this size.
 */

public class RecordFile extends DataFile {
	private static final Logger log = LoggerFactory.getLogger( RecordFile.class.getName() );

	private final ByteBuffer readRecordBuffer;
    protected final ByteBuffer writeRecordBuffer;
    protected final int recordSize;
    protected long numRecords; // set on init, then only incremented for record write !!
    
    public RecordFile( String path, int recordSize) {
    	this( path, recordSize, 0 );
    }

    public RecordFile( String path, int recordSize, int headerSize) {
        super( path, headerSize );

        this.recordSize = recordSize;
        
        readRecordBuffer = ByteBuffer.allocate(this.recordSize);
        writeRecordBuffer = ByteBuffer.allocate(this.recordSize);
    }

    public synchronized int getRecordSize() { return recordSize; }

    @Override
    public synchronized IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    	if ( isOpen() == false ) {
    		super.open();
    		confirmContentsSize();
    	}
    	return this;
    }
       
    public synchronized long getNumRecords() { return numRecords; }
    
    protected void init() throws IOException {
        super.init();
        confirmContentsSize();
        
        // initialize the file stats
        numRecords = this.getContentsSize() / recordSize;
    }
    
    /** confirms that the contents size matches recordSize  */
    protected void confirmContentsSize() throws IOException {
        long contentsSize = getContentsSize(); 
        if ( (contentsSize % recordSize) != 0 ) {  // Make sure the file size mod with recordSize == 0
            long num = contentsSize / recordSize;
            long newContentsSize = num * recordSize;
            truncate( newContentsSize + getHeaderSize() );
            
            String msg = "File mod does not match!  Truncated to newContentsSize=" + newContentsSize + ", oldContentsSize=" + contentsSize + ", " + this;
            log.warn( msg, new DebugException( msg ) );
            
            if ( (getContentsSize() % recordSize) != 0) {
                throw new DebugRuntimeException( "File mod does not match AFTER attempting to truncate! " + this );
            }
        }
    }
    
    synchronized public void truncateRecords(long numberToRemove) throws IOException {
    	long numRemaining;
    	if ( numberToRemove < numRecords ) {
    		numRemaining = numRecords - numberToRemove;
    	} else {
    		numRemaining = 0;
    	}
    	truncate(numRemaining * recordSize + headerSize);
    }
    
    /**
     * Truncate the file starting at the given record number
     */
    synchronized public void truncateRecordsFromRecordNum( long recordNum ) throws IOException {
    	if ( recordNum < 0 || recordNum >= numRecords ) return;
    	truncate( getRecordPosition( recordNum ) );
    }
    
    /**
     * Get record list beginning from the given record number - uses internal recordSize to determine
     * def see getContents( int recordSize, long startRecordNum, int numRecords )
     */
    synchronized public byte[] getContents( long startRecordNum, int numRecords ) throws IOException {
    	return getContents( getRecordSize(), startRecordNum, numRecords );
    }
    
    /**
     * Get record list beginning from the given record number
     */
    synchronized public byte[] getContents( int recordSize, long startRecordNum, int numRecords ) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate( (numRecords * recordSize) );
        long end = startRecordNum + numRecords;
        for ( long recordNum = startRecordNum; recordNum < end; recordNum++ ) {
        	buf.put( getRecord( recordNum ).array(), 0, recordSize );
        }
        return buf.array();
    }

    synchronized public void writeRecordAtEnd() throws IOException {
        write( writeRecordBuffer ); // write assumes capacity == recordSize, and will update numRecords
    }
    
    synchronized public void writeRecordAtPosition( long position ) throws IOException {
        write( writeRecordBuffer, position ); // write assumes capacity == recordSize, and will update numRecords 
    }
    
    synchronized public void writeRecordForRecordNumber( long recordNum ) throws IOException {
    	long position = this.getRecordPosition( recordNum );
    	write( writeRecordBuffer, position ); 
    }
    
    @Override
    synchronized public void write( ByteBuffer src, long position ) throws IOException {
    	long additionalRecords = 0;
        
    	if ( position >= getEmptyPosition() ) { // we are writing at the very end - remaining bytes must be whole records
    		int rem = src.remaining();
    		if ( rem == 0 && src.capacity() > 0 ) { // debug !!
    			throw new DebugRuntimeException( "Buffer being written has ZERO REMAINING! " + src + ", " + this );
    		}
    		
    		if (  ( rem % recordSize ) != 0 ) {
    		   	throw new DebugRuntimeException( "Additional bytes mod doesn't match!! " + src + ", " + this );
    		}
    		
    		additionalRecords = rem / recordSize;
    	}
    	
    	super.write( src, position ); // essentially if write at end - updates file size
    	
    	if ( additionalRecords > 0 ) {
    		numRecords += additionalRecords;
    	}
    }

    /** 
     * Puts all remaining buffer bytes to file at the EndOfFile, 
     * assumes remaining bytes are a whole number of records, 
     * otherwise error will be thrown.
     */
    @Override
    synchronized public void write( ByteBuffer src ) throws IOException {
    	this.write( src, getEmptyPosition() );
    }
   
	protected final long getRecordPosition( long recordNum ) {
		return ( ( recordSize * recordNum ) + headerSize );
	}

	/** position where the next record should be - will overwrite existing byte content if any
     * @return header size if num records == 0
     */
    protected final long getEmptyPosition() {
    	return ( ( recordSize * numRecords ) + headerSize );
    }
    
    /** recordNum is zero-based */
    protected final ByteBuffer getRecord( long recordNum ) throws IOException {
    	return getRecordAtPosition( getRecordPosition( recordNum ) );
    }

	/**
     * Returns record at the position defined,  however the position will not
     * be compensated:  thus if you wanted a position of zero to represent
     * just past the header - then the calling method should compensate
     *
     */
	protected final ByteBuffer getRecordAtPosition( long position ) throws IOException {
        readRecordBuffer.clear();
        super.get( readRecordBuffer, position );
        readRecordBuffer.flip();
        return readRecordBuffer;
    }
	
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(); 
        buffer.append( super.toString() );
        buffer.append(", recordSize = ").append( recordSize );
        buffer.append(", numRecords = ").append( numRecords );
        buffer.append("]");
        return buffer.toString();
    }
    
}
