package com.norbevia.cm.cache;

import java.util.List;

/**
 * Utility methods
 */
public class CacheUtils
{
  public static int[] toArray(List<Integer> listOfIntegers)
  {
    int size = listOfIntegers.size();
    int[] intArray = new int[size];
    for (int i = 0; i < size; i++)
    {
      // Throws a NullPointerException when unboxing a null element.
      intArray[i] = listOfIntegers.get(i);
    }
    return intArray;
  }

  // A time based CAM ID starts with "::" followed by a digit
  public static boolean isTimeBasedCamId(String camId)
  {
    // At least three characters are needed: two colons plus one digit.
    if ((camId == null) || (3 > camId.length()) )
    {
      return false;
    }

    if(camId.substring(0, 2).equals("::") &&
       Character.isDigit(camId.charAt(2)))
    {
      return true;
    }

    return false;
  }
}
