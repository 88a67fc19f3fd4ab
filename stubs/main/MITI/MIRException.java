// Stand-in for the bridge host SDK's MIRException: only the constructors that this project calls.
package MITI;

public class MIRException extends Exception {

    public MIRException(Throwable cause) {
        super(cause);
    }

    public MIRException(String message, Throwable cause) {
        super(message, cause);
    }
}
