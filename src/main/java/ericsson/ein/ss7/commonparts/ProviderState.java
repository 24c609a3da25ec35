/*
 * Numbers provider states from one; STATE_NAME is indexed by them, slot zero null.
 */
package ericsson.ein.ss7.commonparts;

interface ProviderState {
  public final static int ISCLOSING=1;
  public final static int READY=2;
  public final static int CLOSED=3;
  public final static String[] STATE_NAME =
      new String[] {null,"IS_CLOSING","READY","CLOSED"};
}
