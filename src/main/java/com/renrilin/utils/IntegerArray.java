package com.renrilin.utils;

public class IntegerArray
{
  private int[] array;

  /**
   * Create a new instance using the specified integer array as a base.
   * 
   * @param initialValues
   *          the initial values of the integer array
   */
  public IntegerArray(int[] initialValues)
  {
    // The caller's array is kept, not copied, so later changes on either side show in both until
    // the next add or remove. A null argument makes add and remove throw NullPointerException.
    this.array = initialValues;
  }

  /**
   * Create a new instance with the specified value.
   * 
   * @param initialValue
   *          the initial value for the array
   */
  public IntegerArray(int initialValue)
  {
    this.array = new int[] { initialValue };
  }

  /**
   * Add the specified int to this <code>IntegerArray</code> instance.
   * 
   * @param toAdd
   *          the int to add
   */
  public void add(int toAdd)
  {
    // Every add allocates a new array one longer and copies, so n adds cost O(n^2) copying in all.
    if (array.length == 0)
    {
      this.array = new int[] { toAdd };
    }
    else
    {
      int[] oldList = this.array;
      int len = oldList.length;
      this.array = new int[len + 1];
      System.arraycopy(oldList, 0, array, 0, len);
      array[len] = toAdd;
    }
  }

  /**
   * Remove all instances of the specified int from this <code>IntegerArray</code> instance.
   * 
   * @param toRemove
   *          the int to remove
   */
  public void remove(int toRemove)
  {
    if (this.array.length > 0)
    {
      // Matches are counted first so the new array can be sized exactly. Example: [4,7,4,9] with
      // remove(4) gives length 2, then [7,9] in the original order.
      int numRemoved = 0;
      for (int value : array)
      {
        if (value == toRemove)
        {
          numRemoved++;
        }
      }
      int newLength = array.length - numRemoved;
      if (newLength >= 0)
      {
        int[] old = array;
        array = new int[newLength];
        int newIndex = 0;
        for (int value : old)
        {
          if (value != toRemove)
          {
            array[newIndex] = value;
            newIndex++;
          }
        }
      }
      else
      {
        array = new int[0];
      }
    }
  }

  /**
   * Retrieve the values of this <code>IntegerArray</code> instance.
   * 
   * @return the values
   */
  public int[] values()
  {
    // This is the live internal array, so writes through it change this instance.
    return this.array;
  }
}
