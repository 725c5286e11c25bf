package kd.bos.exception;

/** Host platform stand-in: business exception. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
