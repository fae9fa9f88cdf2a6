package com.ixlatra.common.command;

/**
 * Marker for @Command(cls = CommandImplWrapper.class): no class given, the impl name is loaded by
 * CliExecutor instead.
 */
public final class CommandImplWrapper {
}
