package com.renrilin.io;

import java.io.IOException;

/**
 * This exception indicates a file has changed from when it was set to be copied or backed up.
 */
public class FileChangedException extends IOException {
    /**
     * A fixed serial id keeps serialized instances compatible when the class changes.
     */
    static final long serialVersionUID = 5139435084217228478L;

}
