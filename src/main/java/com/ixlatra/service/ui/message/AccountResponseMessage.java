/*
 * Response adding account details to the inherited error set: a user-license flag, the computer
 * name tied to the license key, the CPC archive size in bytes and a computer count. The values are
 * filled by the setters or copied in fromObject.
 */
package com.ixlatra.service.ui.message;

public class AccountResponseMessage extends AbstractServiceResponseMessage
{
    static final private long serialVersionUID = 4969329934109532736L;

    private boolean userLicense;
    private String licenseKeyComputerName;
    /**
     * Measured in bytes, and stays 0 until set.
     */
    private long cpcArchiveSizeInBytes;
    private int computerCount;

    @Override
    public long getRemoteId()
    {
        return serialVersionUID;
    }

    @Override
    public void fromObject(Object o)
    {
        // The super call copies the error set first, then the four fields follow. o must be an
        // AccountResponseMessage.
        super.fromObject(o);
        final AccountResponseMessage msg = (AccountResponseMessage) o;
        licenseKeyComputerName = msg.licenseKeyComputerName;
        cpcArchiveSizeInBytes = msg.cpcArchiveSizeInBytes;
        userLicense = msg.userLicense;
        computerCount = msg.computerCount;
    }

    public boolean isUserLicense()
    {
        return userLicense;
    }

    public void setUserLicense(boolean userLicense)
    {
        this.userLicense = userLicense;
    }

    public String getLicenseKeyComputerName()
    {
        return licenseKeyComputerName;
    }

    public void setLicenseKeyComputerName(String licenseKeyComputerName)
    {
        this.licenseKeyComputerName = licenseKeyComputerName;
    }

    public void setCpcArchiveSizeInBytes(long cpcArchiveSizeInBytes)
    {
    	this.cpcArchiveSizeInBytes = cpcArchiveSizeInBytes;
    }

    public long getCpcArchiveSizeInBytes()
    {
        return cpcArchiveSizeInBytes ;
    }

    public void setComputerCount(int computerCount)
    {
    	this.computerCount = computerCount;
    }

    public int getComputerCount()
    {
        return computerCount ;
    }
}
