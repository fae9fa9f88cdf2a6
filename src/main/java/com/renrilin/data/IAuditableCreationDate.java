/*
 * Getter and setter pair for an entity's creation timestamp, held as a Date.
 */
package com.renrilin.data;

import java.util.Date;

public interface IAuditableCreationDate {

	public Date getCreationDate();

	public void setCreationDate(Date creationDate);

}
