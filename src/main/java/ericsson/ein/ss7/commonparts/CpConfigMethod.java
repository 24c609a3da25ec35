/*
 * Declares the user lookups by id, the resolution of both ends of a connection, process-event
 * subscription, local user registration and close; every method but close declares CpException.
 */
package ericsson.ein.ss7.commonparts;

import java.util.SortedSet;

public interface CpConfigMethod
{
   CpMessageUser findLocalUser(final int msgUserId) throws CpException;

   CpMessageUser findRemoteUser(final int threadId, final int msgUserId) throws CpException;

   CpMessageUser getConnectFromUser(final CpMessageUser user) throws CpException;

   CpMessageUser getConnectToUser(final CpMessageUser user) throws CpException;

   void subscribeOnCpProcessEvent(final CpMessageUser from, final CpMessageUser to) throws CpException;

   SortedSet findAllUsers() throws CpException;

   void registerLocalUsers() throws CpException;

   void close();
}
