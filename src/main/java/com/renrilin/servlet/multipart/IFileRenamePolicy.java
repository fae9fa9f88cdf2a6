package com.renrilin.servlet.multipart;

import java.io.File;

/**
 * Strategy for choosing a new name for a given file.
 */
public interface IFileRenamePolicy
{
    /**
     * Returns the file renamed according to a policy.
     * 
     * @param    f the original file to be renamed
     * @return    the renamed file
     */
    public File rename(File f);
}
