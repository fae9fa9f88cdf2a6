/*
 * Describes one registered command: its name, help texts, permission, visibility, aliases and how
 * to find its implementation. CliExecutor builds one from each annotated constant field and stores
 * it under the name and every alias, so one object can sit under several keys. The second
 * constructor makes a placeholder for unknown input. CliExecutor.run uses cls if it is set, or
 * else loads impl with Class.forName.
 */
package com.ixlatra.common.command;

import com.ixlatra.common.command.annotation.Command;
import com.ixlatra.common.command.annotation.CommandDescription;
import com.ixlatra.common.command.annotation.CommandPermission;
import com.ixlatra.common.command.annotation.CommandUsage;
import com.ixlatra.common.command.annotation.RemoteCommand;
import com.ixlatra.common.perm.C42PermissionPro;

import java.io.Serializable;
import java.lang.reflect.Field;

public class CommandInfo implements Serializable {

    /**
     * Fixed so that serialized forms of this class stay compatible while the fields are unchanged.
     */
    private static final long serialVersionUID = -5134178814988794473L;

    private String name;

    private String description;

    private String usage;

    private String permission;

    private boolean visible;

    /**
     * Null when the implementation is given only by class name in impl.
     */
    private Class cls;

    private String impl;

    private String[] aliases;

    /**
     * For dynamic cases where a command is entered in the CLI that isn't registered.
     * 
     * @param name
     *            command name
     */
    public CommandInfo(String name) {
        // Leaves cls and impl null, so this cannot be run; CliExecutor marks it UNKNOWN, and run
        // returns before it would load a class.
        this.name = name;
        this.visible = false;
        this.aliases = new String[] {};
    }

    /**
     * Fill in command definition from annotations.
     * 
     * @param f
     *            Command field
     */
    public CommandInfo(Field f) {
        // string unique identifier for command
        try {
            // Passing null reads a static field; on an instance field this throws, and the
            // RuntimeException reaches addCommandsFromInterface, which logs it and skips the
            // field.
            this.name = (String) f.get(null);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

        // visible and implementation
        if (f.isAnnotationPresent(Command.class)) {
            Command cmd = f.getAnnotation(Command.class);
            this.visible = cmd.visible();
            this.aliases = cmd.aliases();
            Class clz = cmd.cls();
            // CommandImplWrapper works as a marker for "no class given", so the string impl is
            // used and loaded by name at run time.
            if (clz.equals(CommandImplWrapper.class)) {
                this.cls = null;
                this.impl = cmd.impl();
            } else {
                this.cls = clz;
                // impl is still filled in so the override trace log in CliExecutor can print a
                // class name.
                this.impl = cls.getName();
            }
        } else { // @RemoteCommand
            RemoteCommand rcmd = f.getAnnotation(RemoteCommand.class);
            this.visible = rcmd.visible();
            this.aliases = rcmd.aliases();
            this.cls = null;
            this.impl = rcmd.impl();
        }
        // human language brief usage guide for command
        CommandUsage usage = f.getAnnotation(CommandUsage.class);
        if (usage != null) {
            this.usage = usage.value();
        } else {
            // With no usage annotation the usage text is just the name, e.g. "gc".
            this.usage = name;
        }

        // human language brief description for command
        CommandDescription desc = f.getAnnotation(CommandDescription.class);
        if (desc != null) {
            // Otherwise description stays null, which callers get from getDescription.
            this.description = desc.value();
        }

        // get the specific permission
        CommandPermission permission = f.getAnnotation(CommandPermission.class);
        if (permission != null) {
            this.permission = permission.value();
        } else {
            // Commands without @CommandPermission all share this default system command
            // permission.
            this.permission = C42PermissionPro.System.COMMAND.getValue();
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    // this is for permissions checking in the api
    public String getPermission() {
        return permission;
    }

    public String getUsage() {
        return usage;
    }

    public boolean isVisible() {
        return visible;
    }

    public String getImpl() {
        return impl;
    }

    public String[] getAliases() {
        return aliases;
    }

    public Class getCls() {
        return cls;
    }

    /**
     * Returns the name, so CliExecutor's error message "cmd=" + cmd shows the command name.
     */
    public String toString() {
        return getName();
    }
}
