package com.renrilin.backup.manifest.transaction;

/**
 * Marks the transactions of a version reduction (retention run); a server that applies them needs the
 * source's path sets and retention policy.
 */
public interface IVersionReductionTransaction extends ITransaction {

}
