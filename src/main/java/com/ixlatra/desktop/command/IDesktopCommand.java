package com.ixlatra.desktop.command;

import com.ixlatra.common.command.ICommand;

/**
 * A command the desktop runs itself (typed with a '>' prefix in the command dialog).
 */
public interface IDesktopCommand extends ICommand {
}
