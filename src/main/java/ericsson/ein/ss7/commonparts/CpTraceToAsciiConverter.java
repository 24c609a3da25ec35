package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.util.FileLog;
import ericsson.ein.ss7.commonparts.util.ObjectFile;

import java.io.EOFException;
import java.io.IOException;

/**
 * Utility class to use for converting a trace file in the binary log format
 * to an ASCII-formated log file.
 */
public class CpTraceToAsciiConverter
{
    /**
     * Main method.
     * Pass the following arguments to the main method:
     * args[0]; 0 = Input directory path 
     * args[1]; 1 = Input file name 
     * args[2]; 2 = Output directory path 
     * args[3]; 3 = Output file name 
     * args[4]; 4 = Decimal or Hex, hex is slower but nicer formatted (dec/hex) 
     * args[5]; 5 = The row length for data areas (20) 
     */
    public static void main(String[] args) throws IOException
    {
        // Converts a trace file of serialized log objects into text, one object at a time.
        boolean isHexFormat; // Decimal(numeric) or hex format.
        ObjectFile ifile; // File to read from
        FileLog ofile; // File to print to
        Object obj = null; 
        int dataAreaOutputRowSize;

        // Check for correct # of arguments
        if(args.length < 6)
        {
            // Fewer than six arguments print the usage and exit with status 1. Extra arguments are
            // ignored.
            System.out.println(
                "Parameters: \n{0: Input directory path}\n" +
                "{1: Input file name}\n{2: Output directory path}\n" +
                "{3: Output file name}\n" +
                "{4: Decimal or Hex, hex is slower but nicer formatted " +
                "(dec/hex)}\n" +
                "{5: The row length for data areas (20)}\n");
            System.exit(1);
        }

        // Only the exact, case-sensitive "hex" selects formatted dumps; any other value prints
        // each entry's toString.
        isHexFormat = args[4].equals("hex");
        // A non-numeric row length throws NumberFormatException before any file is opened.
        dataAreaOutputRowSize = Integer.parseInt(args[5]);

        // The output file is opened before the input file.
        ofile = new FileLog(args[2], args[3]);
        ifile = new ObjectFile(args[0], args[1]);

        try
        {
            // This loop ends only by an exception: EOFException is the normal end of input.
            while(true)
            {
                // Prints one progress dot per object read.
                System.out.print(".");
                obj = ifile.readObject();

                if(obj instanceof CpLogEntry)
                {
                    CpLogEntry a_entry = (CpLogEntry) obj;
                    if(isHexFormat) // Print out a formatted dump.
                    {
                        CpMessage cpMsg = null;
                        if((cpMsg = a_entry.getCpMessage()) != null)
                        {
                            // Each entry is written by a new CpLogProtocol.
                            new CpLogProtocol(".").formattedTextWrite(
                                cpMsg,a_entry.getDate(), a_entry.getMsgNum(),
                                a_entry.getProviderId(), ofile,
                                dataAreaOutputRowSize);
                        }
                        else
                        {
                            ofile.write(
                                "\nWarning, no CpMessage in entry in file.\n"
                                    .getBytes());
                        }
                    }
                    else
                    {
                        // Get CpLogEntry info.
                        ofile.write(a_entry.toString().getBytes());
                    }
                }
                else
                {
                    // Objects that are not log entries are noted in the output and skipped.
                    ofile.write(
                        "\nWarning, unknown object in file.\n".getBytes());
                }
            }
        }
        catch(EOFException e)
        {
            ofile.write("\n***END***\n".getBytes());
            ofile.flush();
        }
        catch(Exception e)
        {
            // Any other failure is written into the output file and the method returns normally.
            ofile.write(("\nError:\n" + e.toString() + "\n").getBytes());
            ofile.write(("while reading file: einjcptrace.sob\n").getBytes());
            ofile.flush();
        }
    }
}
