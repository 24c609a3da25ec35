/*
 * Plain text document that rejects any insertion whose result would not parse as an int, such as
 * letters, a lone minus sign, or values beyond int range.
 */
package ericsson.ein.ss7.commonparts.util.gui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

class NIntegerDocument extends PlainDocument 
{
    // Accepts the insertion only if the resulting text parses as an integer
    public void insertString( int offset, String  str, AttributeSet attr )
    throws BadLocationException 
    {
		try {
	    	StringBuffer  buffer = new StringBuffer(getText(0, getLength()));
	    	buffer.insert(offset, str);
	    	// For example, inserting "3" at offset 1 into "12" gives "132", which parses, so the
	    	// insertion goes ahead.
	    	Integer.parseInt( buffer.toString() );

		} 
		catch( NumberFormatException e ) {
	    	return;
		}

		super.insertString( offset, str, attr );
    }
}
