package com.ixlatra.desktop.task.settings;

/**
 * Thrown inside a settings tab's isModified check to name the first setting that changed.
 */
public class SettingModifiedException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String name;

    public SettingModifiedException(String name) {
        super(name);
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
