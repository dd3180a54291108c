/*
 * Collects static integer constants: named index values, several of which share a number, and two
 * arrays of resource identifiers.
 */
package app.resids;

public final class StyleableRes {
   public static final int indexEight = 6;
   public static final int indexFive = 3;
   public static final int indexFour = 2;
   public static final int indexOne = 1;
   public static final int indexSeven = 5;
   public static final int indexSix = 4;
   public static final int indexThree = 1;
   public static final int indexTwo = 0;
   public static final int indexZero = 0;
   public static final int[] iconIds = new int[]{2130837646, 2130837716};
   /**
    * The index constants run from 0 to 6, the seven positions of this array; iconIds has only two
    * entries.
    */
   public static final int[] styleableAttrs = new int[]{16842931, 2130837649, 2130837650, 2130837651, 2130837652, 2130837653, 2130837654};
}
