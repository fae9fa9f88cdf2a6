/*
 * Orders computers for the restore list. Connected computers come first, with this machine counted
 * as connected; then this machine; then display name, compared case-sensitively; and finally guid,
 * so computers with different guids never compare equal.
 */
package com.ixlatra.desktop.task.restore;

import com.ixlatra.desktop.model.ComputerListModel;
import com.ixlatra.desktop.model.ComputerModel;

import java.util.Comparator;

public class RestoreComputerComparator implements Comparator<ComputerModel> {

    @Override
    public int compare( ComputerModel cm1, ComputerModel cm2 ) {

        int result;

        // All connected first
        result = isConnected( cm2 ).compareTo( isConnected( cm1 ) );
        if ( result != 0 ) {
            return result;
        }

        // Me first (if not connected)
        result = new Boolean( cm2.isSelf() ).compareTo( cm1.isSelf() );
        if ( result != 0 ) {
            return result;
        }

        // Name
        String name1 = cm1.getDisplayName();
        String name2 = cm2.getDisplayName();
        result = name1.compareTo( name2 );
        if ( result != 0 ) {
            return result;
        }

        // Guid (to ensure stability)
        return new Long( cm1.getGuid() ).compareTo( cm2.getGuid() );
    }

    private Boolean isConnected( ComputerModel cm ) {
        boolean connected = ComputerListModel.getInstance().isConnected( cm );
        return new Boolean( connected || cm.isSelf() );
    }
}
