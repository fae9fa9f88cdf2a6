/*
 * Getter and setter pair for an entity's last-modification timestamp, held as a Date.
 */
package com.renrilin.data;

import java.util.Date;

public interface IAuditableModificationDate {

	public Date getModificationDate();

	public void setModificationDate(Date modificationDate);

}
