/*
 * Runs an action at once on the caller's thread; register stores nothing.
 */
package com.renrilin.mvc;

public class Controller {

    public void register(final IAction42 action) {
    }

    public void run(final IAction42 action) {
        action.run();
    }
}
