/*
 * Sets and reads the disk I/O policy of the current process by calling setiopolicy_np and
 * getiopolicy_np through the inherited native library, always with disk type and process scope.
 * The policy travels as the int of a MacIOPriority, and a read is mapped back through
 * MacIOPriority.fromValue. A single instance is shared through getInstance. main is a manual
 * console check that round-trips the enum values and then switches the running process to
 * throttled I/O.
 */
package com.renrilin.os.mac.io;

import com.renrilin.logging.Layout42;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
import com.renrilin.test.TestLibPath;
import com.renrilin.utils.SystemProperties;
import com.jniwrapper.Function;
import com.jniwrapper.Int32;
import com.jniwrapper.Parameter;

import org.apache.log4j.Level;

public class IOPolicy extends AMacFileUtility {
    private static final Logger log = LoggerFactory.getLogger(IOPolicy.class.getName());
    private static final IOPolicy instance = new IOPolicy();

    /**
     * int setiopolicy_np(int iotype, int scope, int policy);
     * iopolicytype
     **/
    private static final int IOPOL_TYPE_DISK = 0;
    /**
     * iopolicyscope
     **/
    private static final int IOPOL_SCOPE_PROCESS = 0;

    private IOPolicy() {

    }

    public static IOPolicy getInstance() {
        return instance;
    }

    /**
     *
     * @param priority the priority to set
     * @return 0 if successful.
     */
    public int setIoPolicy(MacIOPriority priority) {
        // The native call returns 0 on success; the result is logged and passed back unchanged,
        // with no exception on failure.
        Function f = library.getFunction("setiopolicy_np");
        Int32 ret = new Int32();
        f.invoke(
            ret,
            new Parameter[] {
                new Int32(IOPOL_TYPE_DISK),
                new Int32(IOPOL_SCOPE_PROCESS),
                new Int32(priority.value())
            });
        int result = (int)ret.getValue();
        log.info("setIoPolicy(): priority=" + priority + ", result=" + result);
        return result;
    }

    /**
     * Get the disk IO policy for this process.
     * @return Returns the policy.
     */
    public MacIOPriority getIoPolicy() {
        Function f = library.getFunction("getiopolicy_np");
        Int32 ret = new Int32();
        f.invoke(
            ret,
            new Parameter[] {
                new Int32(IOPOL_TYPE_DISK),
                new Int32(IOPOL_SCOPE_PROCESS),
            });
        // The raw return value goes straight to fromValue with no status check, so any value it
        // cannot map surfaces from there.
        int result = (int)ret.getValue();
        MacIOPriority priority = MacIOPriority.fromValue(result);
        log.debug("getIoPolicy(): priority=" + priority);
        return priority;
    }

    public static void main(String[] args) {
        Layout42.configureConsoleOnly(Level.DEBUG);
        System.out.println("arch64bit=" + SystemProperties.isArch64bit());
        // Adds the test library directory before any native function is looked up.
        TestLibPath.addTestDir();
        testEnum();

        IOPolicy io = IOPolicy.getInstance();
        MacIOPriority ioPolicy = io.getIoPolicy();
        System.out.println("BEFORE ioPolicy=" + ioPolicy);
        // Changes the policy of the running JVM process itself, and the next read shows whether it
        // took effect.
        io.setIoPolicy(MacIOPriority.IOPOL_THROTTLE);
        ioPolicy = io.getIoPolicy();
        System.out.println("AFTER ioPolicy=" + ioPolicy);
    }

    /**
     * Treats an exception from fromValue(6) as the passing outcome; returning normally prints the
     * failure line.
     */
    private static void testEnum() {
        test(MacIOPriority.IOPOL_DEFAULT);
        test(MacIOPriority.IOPOL_NORMAL);
        test(MacIOPriority.IOPOL_PASSIVE);
        test(MacIOPriority.IOPOL_THROTTLE);
        try {
            MacIOPriority.fromValue(6);
            System.out.println("FAILED invalid valid!");
        }
        catch(Exception e) {
            System.out.println("Passed invalid valid! " + e);
        }
    }

    /**
     * Prints true when value() followed by fromValue yields the same enum constant, checked by
     * identity.
     */
    private static void test(MacIOPriority i) {
        int val = i.value();
        MacIOPriority a = MacIOPriority.fromValue(val);
        System.out.println(i + ": " + val + "; " + (a == i));
    }

}
