/*
 * Prints ten Java runtime and virtual machine system properties to standard output, one per line
 * in the form KEY='value', with a fixed key for each property.
 */
package com.renrilin.utils;

public class JavaEnvironment
{
  public static void main(String[] args)
  {
    // A property the runtime does not define comes back as null, and string concatenation prints
    // it as null inside the quotes rather than failing.
    System.out.println("JAVA_VERSION='" + System.getProperty("java.version") + "'");
    System.out.println("JAVA_VENDOR='" + System.getProperty("java.vendor") + "'");
    System.out.println("JAVA_RUNTIME_VERSION='" + System.getProperty("java.runtime.version") + "'");
    System.out.println("JAVA_SPECIFICATION_VERSION='" + System.getProperty("java.specification.version") + "'");
    System.out.println("JAVA_VM_NAME='" + System.getProperty("java.vm.name") + "'");
    System.out.println("JAVA_VM_VENDOR='" + System.getProperty("java.vm.vendor") + "'");
    System.out.println("JAVA_VM_VERSION='" + System.getProperty("java.vm.version") + "'");
    System.out.println("JAVA_VM_SPECIFICATION_NAME='" + System.getProperty("java.vm.specification.name") + "'");
    System.out.println("JAVA_VM_SPECIFICATION_VENDOR='" + System.getProperty("java.vm.specification.vendor") + "'");
    System.out.println("JAVA_VM_SPECIFICATION_VERSION='" + System.getProperty("java.vm.specification.version") + "'");
  }
}
