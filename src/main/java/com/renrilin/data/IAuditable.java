/*
 * Combines the creation-date and modification-date accessors for entities whose timestamps are
 * tracked.
 */
package com.renrilin.data;

public interface IAuditable extends IAuditableCreationDate, IAuditableModificationDate {
}
