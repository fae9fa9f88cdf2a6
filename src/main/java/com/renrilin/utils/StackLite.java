/*
 * Keeps a last-in, first-out stack of Objects in an ArrayList whose end is the top. pop and peek
 * return null rather than throwing when the stack is empty.
 */
package com.renrilin.utils;

import java.util.ArrayList;
import java.util.List;

public class StackLite {

    private final List contents = new ArrayList();

    public Object push(Object item) {
        this.contents.add(item);
        return item;
    }

    /**
     * A null return means either an empty stack or a pushed null; isEmpty tells them apart.
     */
    public Object pop() {
        Object obj = null;
        int len = this.contents.size();
        if (len > 0) {
            // pop reads the top through peek before removing index len - 1, so both see the same
            // element.
            obj = peek();
            this.contents.remove(len - 1);
        }
        return obj;
    }

    public Object peek() {
        Object obj = null;
        int len = this.contents.size();
        if (len > 0) {
            obj = this.contents.get(len - 1);
        }
        return obj;
    }

    public boolean isEmpty() {
        return this.contents.size() <= 0;
    }

    /**
     * Prints each expected value next to the value actually returned by the stack.
     */
    public static void main(String[] args) {
        // The demo pushes 0, 1 and 2, then pops down to empty, checking peek after each step.
        Integer num[] = {new Integer(0), new Integer(1), new Integer(2)};
        StackLite stack = new StackLite();
        stack.push(num[0]);
        System.out.println("Expecting 0. Got " + stack.peek());
        stack.push(num[1]);
        System.out.println("Expecting 1. Got " + stack.peek());
        stack.push(num[2]);
        System.out.println("Expecting 2. Got " + stack.peek());
        stack.pop();
        System.out.println("Expecting 1. Got " + stack.peek());
        stack.pop();
        System.out.println("Expecting 0. Got " + stack.peek());
        stack.pop();
        System.out.println("Expecting empty (true). Got " + stack.isEmpty());
    }

}
