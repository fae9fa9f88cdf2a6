/*
 * A no-argument task that Controller.run calls synchronously.
 */
package com.renrilin.mvc;

public interface IAction42 {
    public void run();
}
