/*
 * Loads a CpRegistry by deserializing one object from a file through ObjectFile and hands it out
 * through getRegistry. The three constructors differ only in how the file is located, and any
 * failure while reading becomes a critical CpException.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.errorhandler.ErrorEx;
import ericsson.ein.ss7.commonparts.util.ObjectFile;

import java.io.File;
import java.io.Serializable;

public class CpConfiguration implements Serializable
{
   private static final long serialVersionUID = 1L;

   private CpRegistry m_registry;

   public CpConfiguration() throws CpException
   {
      // The no-argument form reads einjcp.cnf from the process working directory.
      final String dir = ".";
      final String file = "einjcp.cnf";
      try
      {
         final ObjectFile objFile = new ObjectFile(dir, file);
         // A stored object that is not a CpRegistry fails this cast with ClassCastException, which
         // the catch below also turns into CpException.
         m_registry = (CpRegistry)objFile.readObject();
      }
      catch (final Exception e)
      {
         // The original exception is kept as the cause, and its text is also put into the message.
         throw new CpException("Exception (" + e + ") while reading configuration file.",
               ErrorEx.CRITICAL, 0, e);
      }
   }

   public CpConfiguration(final String dir, final String file) throws CpException
   {
      try
      {
         final ObjectFile objFile = new ObjectFile(dir, file);
         m_registry = (CpRegistry)objFile.readObject();
      }
      catch (final Exception e)
      {
         throw new CpException("Exception (" + e + ") while reading configuration file.",
               ErrorEx.CRITICAL, 0, e);
      }
   }

   public CpConfiguration(final File file) throws CpException
   {
      try
      {
         final ObjectFile objFile = new ObjectFile(file);
         m_registry = (CpRegistry)objFile.readObject();
      }
      catch (final Exception e)
      {
         throw new CpException("Exception (" + e + ") while reading configuration file.",
               ErrorEx.CRITICAL, 0, e);
      }
   }

   public CpRegistry getRegistry()
   {
      return m_registry;
   }
}
