/*
 * Shows a fixed-size window where the user names a file in the current directory, presses Load,
 * and reads the objects stored in it as text. initComponents places the widgets at absolute pixel
 * positions. A click on Load runs loadButtonMouseClicked, which reads objects one by one through
 * ObjectFile and appends the text of each CpLogEntry to the read-only text area. Reaching the end
 * of the file, or any other exception, stops the loop and appends an end marker or an error
 * message. Closing the window ends the process.
 */
package ericsson.ein.ss7.commonparts.util.gui;

import com.netbeans.developer.awt.AbsoluteConstraints;
import com.netbeans.developer.awt.AbsoluteLayout;

import ericsson.ein.ss7.commonparts.CpLogEntry;
import ericsson.ein.ss7.commonparts.util.ObjectFile;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.EOFException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class JcpLogBrowser extends JFrame
{
    private JScrollPane jScrollPane1;
    private JButton     jButton1;
    private JTextField  fileTextField;
    private JLabel      jLabel1;
    private JTextArea   traceTextArea;

    public JcpLogBrowser() {
		initComponents();
		// pack runs after all components are added, so the frame is sized to fit their absolute
		// constraints.
		pack();
    }
    
    private void initComponents() 
    {
		setResizable( false );
		setTitle( "EIN SS7 JcpLogBrowser" );
		addWindowListener( new WindowAdapter() {
	    	public void windowClosing( WindowEvent event ) {
				exitForm( event );
	    	}
		});

		getContentPane( ).setLayout( new AbsoluteLayout() );
		jScrollPane1 = new JScrollPane( );
		jScrollPane1.setBackground( Color.white );
		traceTextArea = new JTextArea( );
		traceTextArea.setEditable( false );
		jScrollPane1.add( traceTextArea );

	    // The text area scrolls because it is set as the scroll pane's viewport view.
	    jScrollPane1.setViewportView( traceTextArea );
		// Constraints are x, y, width and height in pixels; -1 elsewhere means the component keeps
		// its preferred size.
		getContentPane( ).add( jScrollPane1, new AbsoluteConstraints( 190, 30, 490, 390) );

		jButton1 = new JButton( );
		jButton1.setText( "Load" );
		jButton1.addMouseListener( new MouseAdapter() {
	    	public void mouseClicked( MouseEvent event ) {
				loadButtonMouseClicked( event );
	    	}
		});

		getContentPane( ).add( jButton1, new AbsoluteConstraints( 20, 310, -1, -1) );
		fileTextField = new JTextField( );
		fileTextField.setText( "einjcptrace.sob");
		getContentPane( ).add( fileTextField, new AbsoluteConstraints( 80, 380, 100, 20));

		jLabel1 = new JLabel( );
		jLabel1.setText( "Log file" );
		getContentPane( ).add( jLabel1, new AbsoluteConstraints( 20, 380, -1, -1) );
    }

    private void loadButtonMouseClicked( MouseEvent event ) 
    {
    	String 		fileName;
    	ObjectFile	objectFile;

		try {
	    	fileName = fileTextField.getText();
	    	if( fileName != null ) {
				// The file is looked up relative to the current working directory.
				objectFile = new ObjectFile( ".", fileName );
				// Reads entries until the end of the file raises EOFException
				while( true ) {
		    		Object	object = objectFile.readObject();
		    		if( object instanceof CpLogEntry ) {
						CpLogEntry entry = (CpLogEntry)object;
						// Entries are appended with no separator, so line breaks come only from
						// each entry's own toString.
						traceTextArea.append( entry.toString() );
		    		}
		    		else {
						traceTextArea.append( "\nWarning, unknown object in file.\n" );
					}
				}
	    	}
	    	else {
				traceTextArea.append( "\nPlease enter name of log file\n" );
	    	}

		}
		catch( EOFException ex ) {
			traceTextArea.append( "\n***END***\n" );
		}
		catch( Exception ex ) {
			// Other read or open failures also end the loop, leaving any entries read so far in
			// place.
			traceTextArea.append( "\nError:\n" + ex.toString() + "\n" );
			traceTextArea.append( "while reading file: " + fileTextField.getText() + "\n" );
		} 
	}

    private void exitForm(WindowEvent evt) {
		// Closing the window exits the whole JVM with status 0.
		System.exit (0);
    }
    
    public static void main( String args[] ) {
		new JcpLogBrowser().show();
    }
}
