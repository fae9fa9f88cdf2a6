package com.ixlatra.common.command;

/**
 * A command that runs inside the service (the impl classes of ServiceCommand).
 */
public interface IServiceCommand extends ICommand {
}
