package ericsson.ein.ss7.commonparts;

/** Internal Exception class.
 *
 */
public class CpInternalException extends CpException {

    public CpInternalException(String text,
                               int id,
                               Object object,
                               int cause,
                               Throwable origException,
                               CpMessageProvider cpMessageProvider) {
        super(text, id, object, cause, origException, cpMessageProvider);
    }

}
