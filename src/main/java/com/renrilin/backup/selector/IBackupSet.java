package com.renrilin.backup.selector;

import java.util.ArrayList;

/**
 * A backup set with its destinations, as the selector weighs it.
 */
interface IBackupSet {

    public int getNumberOfCompletedDestinations();

    public ArrayList<ISelectableTargetSet> getAvailableIncompleteTargetSets(StringBuilder logBuffer);
}
