/*
 * Static trace helpers that write text to standard output; the caller forms prefix the caller's
 * runtime class name.
 */
package ericsson.ein.ss7.commonparts.util;

public abstract class AbstractTrace {

    static public void wr(Object caller, String s) {
        wr(caller.getClass().getName() + ": " + s);
    }

    static public void wrln(Object caller, String s) {
        wr(caller, s);
        wr("\n");
    }

    static public void wr(String s) {
        print(s);
    }

    static public void wrln(String s) {
        wr(s);
        wr("\n");
    }

    /**
     * Every wr and wrln variant ends here, so changing where trace output goes means changing only
     * this method.
     */
    static protected void print(String s) {
        System.out.print(s);
    }

}
