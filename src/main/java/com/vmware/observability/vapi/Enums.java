/*
 * Maps a two-state status to the integers 0 and 1 from Constants, read back through getValue.
 */
package com.vmware.observability.vapi;

public class Enums {
   public enum EnumStatus {
      DISABLED(Constants.giZero),
      ENABLED(Constants.giOne);

      private int miStatus;

      EnumStatus(int iStatus) {
         miStatus = iStatus;
      }

      public int getValue() {
         return miStatus;
      }
   }
}
