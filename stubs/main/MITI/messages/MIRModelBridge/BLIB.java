// Stand-in for the bridge host SDK's message catalog: only DBG_DEBUG, which writes its arguments to
// standard error in place of the host's log.
package MITI.messages.MIRModelBridge;

import java.util.Arrays;

public class BLIB {

    public static final BLIB DBG_DEBUG = new BLIB();

    public void log(Object[] arguments) {
        System.err.println("DEBUG " + Arrays.toString(arguments));
    }
}
