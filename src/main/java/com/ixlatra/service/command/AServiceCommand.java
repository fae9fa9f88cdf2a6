/*
 * Base class that keeps the CPService passed to init for subclasses to use in execute, so init
 * must run first.
 */
package com.ixlatra.service.command;

import com.ixlatra.common.IBackupApp;
import com.ixlatra.common.command.IServiceCommand;
import com.ixlatra.service.CPService;

public abstract class AServiceCommand implements IServiceCommand {

    protected CPService app;

    @Override
    public void init(IBackupApp app) {
        this.app = (CPService) app;
    }
}
