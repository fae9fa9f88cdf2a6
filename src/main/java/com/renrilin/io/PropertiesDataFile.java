package com.renrilin.io;

import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.PropertiesUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 *  PropertiesDataFile implements the IDataFile interface for
 *  a more simplified Properties table.   The PropertiesDataFile
 *  is not actually a File (i.e. does not implement {code}IFileWrapper{code}) -
 *  but it is a DataFile since it is a Properties Table.
 */
public class PropertiesDataFile extends Properties implements IDataFile {
	private static final long serialVersionUID = 1214743968399215786L;
    private static final Logger log = LoggerFactory.getLogger( PropertiesDataFile.class.getName() );
    

    private final File propertiesFile;

    protected final PropertiesUtil utils;
    
    public PropertiesDataFile( Properties props ) {
    	// as a simple wrap - we copy the values
    	// so if the wrapped properties get change later
    	// we will not reflect those changes here
    	this.putAll( props );
    	
    	propertiesFile = null;
        utils = new PropertiesUtil( this );
    }
    
    public PropertiesDataFile(final File propertiesFile, final boolean required ) {
        this.propertiesFile = propertiesFile;
        PropertiesUtil.load( this.propertiesFile, this, required );
        utils = new PropertiesUtil( this );
    }
    
    @Override
    public IDataFile open() throws FileNotFoundException, FileLockException, IOException {
    	return this; // always successful - instance of PDF is always open
    }    
    
	@Override
	public boolean isLocked() { return false; }
    
    @Override
    public void close() {
    	// do nothing - we can always be open
    }
    
    @Override
    final public void checkOpen() throws DataFileClosedException {
    	// do nothing - we can always be open
    }
    
    @Override
    public boolean delete() {
    	if ( propertiesFile == null ) return false;
    	return propertiesFile.delete();
    }
    
    /* (non-Javadoc)
     * @see java.util.Properties#clear()
     * StorePolicy:  will always call the store() on a change to the property table
     */
    @Override
    synchronized public void clear() {
        super.clear();
        this.store(); // persist all clear() actions immediately
    }
    
    public boolean isOpen() {	return true; }

    @Override
    public boolean exists() {
    	if ( propertiesFile == null ) return false;
        return propertiesFile.exists();
    }

    @Override
    public long length()  {
    	if ( propertiesFile == null ) return 0;
    	return propertiesFile.length();
    }
    
    @Override
    public boolean canWrite()  {
    	if ( propertiesFile == null ) return false;
    	return propertiesFile.canWrite();
    }

    @Override
    public File getPath() {
    	if ( propertiesFile == null ) return null;
    	return propertiesFile;
    }

    /**
     * StorePolicy: derived classes will call this store()
     * Failures are logged, not thrown.
     */
    public void store() {
    	if ( propertiesFile == null ) return;
    	
    	OutputStream out = null;
		try {
			out = new FileOutputStream( propertiesFile );
			this.store( out, null );
		} catch ( IOException e ) {
            log.warn( "Unable to save properties " + this + ", " + e, e );
            return;
		} finally {
			IOUtil.close( out ); // i don't care if close has error - the store() has finished - nothing more to do
		}
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append( LangUtils.getClassShortName( this.getClass() ) ).append( "[ " );
        if ( propertiesFile != null ) { sb.append( propertiesFile ); }
        sb.append( "; " ).append( super.toString() );
        sb.append( "]" );
        return sb.toString();
    }
    
}
