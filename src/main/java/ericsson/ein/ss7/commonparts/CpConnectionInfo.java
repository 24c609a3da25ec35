/*
 * Holds the user id and instance of both ends of a connection, which are fixed at construction,
 * plus a connection type and a heartbeat flag that can be changed. isBoundToSame tells whether two
 * connections join the same pair of users in either direction, with wildcard instance ids matching
 * any instance.
 */
package ericsson.ein.ss7.commonparts;

import ericsson.ein.ss7.commonparts.config.ModuleIdConverter;

public final class CpConnectionInfo
{
   public static final int HBOFF_ENABLED = 0;

   public static final int HBOFF_DISABLED = 1;

   /**
    * Defaults to 1, and setConnectionType accepts any value without checking it.
    */
   private int m_connectionType = 1;

   /**
    * Any value other than HBOFF_DISABLED prints as hbON in toString.
    */
   private int m_hbOFF = HBOFF_ENABLED;

   private final int m_fromId;

   private final int m_fromIdInstance;

   private final int m_toId;

   private final int m_toIdInstance;

   public CpConnectionInfo(final int fromId, final int fromInst, final int toId,
         final int toInst)
   {
      m_fromIdInstance = fromInst;
      m_fromId = fromId;
      m_toId = toId;
      m_toIdInstance = toInst;
   }

   public int getFromId()
   {
      return m_fromId;
   }

   public int getToId()
   {
      return m_toId;
   }

   public void setHBType(final int hbOFF)
   {
      m_hbOFF = hbOFF;
   }

   public void setConnectionType(final int type)
   {
      m_connectionType = type;
   }

   public int getToIdInstance()
   {
      return m_toIdInstance;
   }

   public int getFromIdInstance()
   {
      return m_fromIdInstance;
   }

   public int getConectionType()
   {
      return m_connectionType;
   }

   public int getHBType()
   {
      return m_hbOFF;
   }

   @Override
   public String toString()
   {
      return "Connection Info "
         + "["
         + ModuleIdConverter.convert(m_fromId)
         + "_"
         + m_fromIdInstance
         + " "
         + "--> "
         + ModuleIdConverter.convert(m_toId)
         + "_"
         + m_toIdInstance
         + ":"
         + (m_hbOFF == HBOFF_DISABLED ? "hbOFF" : "hbON")
         + "]";
   }

   public boolean isBoundToSame(final CpConnectionInfo other)
   {
      // Memorize CpThread Ids and Instances
      final int thId = m_fromId;
      final int thInstId = m_fromIdInstance;
      final int thId2 = m_toId;
      final int thInstId2 = m_toIdInstance;
      // Memorize the argument objects CpThread Ids and Instances
      final int OthId = other.m_fromId;
      final int OthInstId = other.m_fromIdInstance;
      final int OthId2 = other.m_toId;
      final int OthInstId2 = other.m_toIdInstance;

      // The ids must match in either direction; then the instances must
      // match exactly or through wildcard instance ids.
      if (((thId == OthId && thId2 == OthId2) || (thId == OthId2 && thId2 == OthId)) == false)
      {
         return false;
      }
      int exactMatch = 0;
      int wildcardMatch = 0;
      // When the ids match in the same direction, only same-direction instance pairing is tested,
      // even if the reversed pairing would also fit.
      if (thId == OthId)
      {
         exactMatch =
               (thInstId == OthInstId && thInstId2 == OthInstId2) == true ? 1 : 0;
         if (exactMatch == 0)
         {
            // A match needs a wildcard at one end's instance on either side, with the other end's
            // instances equal or wildcard. For example, (5,W→7,2) against (5,3→7,2) matches
            // through W.
            wildcardMatch =
                  ((thInstId == CpConst.WILD_CARD_INST_ID_
                  || OthInstId == CpConst.WILD_CARD_INST_ID_)
                  && (thInstId2 == OthInstId2
                  || thInstId2 == CpConst.WILD_CARD_INST_ID_
                  || OthInstId2 == CpConst.WILD_CARD_INST_ID_)
                  || ((thInstId2 == CpConst.WILD_CARD_INST_ID_
                  || OthInstId2 == CpConst.WILD_CARD_INST_ID_)
                  && (thInstId == OthInstId
                  || thInstId == CpConst.WILD_CARD_INST_ID_
                  || OthInstId == CpConst.WILD_CARD_INST_ID_))) ? 1 : 0;
         }
      }
      else
      {
         if (thId == OthId2)
         {
            // Reversed case example: (5,1→7,2) against (7,2→5,1). Here 1 equals the other's
            // to-instance and 2 equals its from-instance, so this is an exact match.
            exactMatch =
                  (thInstId == OthInstId2 && thInstId2 == OthInstId) == true ? 1 : 0;
            if (exactMatch == 0)
            {
               wildcardMatch =
                     ((thInstId == CpConst.WILD_CARD_INST_ID_
                     || OthInstId2 == CpConst.WILD_CARD_INST_ID_)
                     && (thInstId2 == OthInstId
                     || thInstId2 == CpConst.WILD_CARD_INST_ID_
                     || OthInstId == CpConst.WILD_CARD_INST_ID_)
                     || ((thInstId2 == CpConst.WILD_CARD_INST_ID_
                     || OthInstId == CpConst.WILD_CARD_INST_ID_) && (thInstId == OthInstId2
                     || thInstId == CpConst.WILD_CARD_INST_ID_
                     || OthInstId2 == CpConst.WILD_CARD_INST_ID_))) ? 1 : 0;
            }
         }
         else
         {
            // This cannot be reached, because passing the direction test means thId equals either
            // OthId or OthId2.
            throw new RuntimeException("Bug in JCP if this statement reached!");
         }
      }
      return exactMatch != 0 || wildcardMatch != 0;
   }
}
