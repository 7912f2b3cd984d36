/*
 * Records a set of int values as bits in a growable long array, 64 values per word.
 */
package com.torratia.scene.pet;

public class StateHash
{
    private long[] arr;
    
    public StateHash()
    {
        arr = new long[4];
    }
    public StateHash(int[] v)
    {
        this();
        for (int i : v) put(i);
    }
    /**
     * Starts with 256 bits, and put(300) grows the array to 5 words and sets bit 44 of word 4.
     */
    public void put(int val)
    {
        int i = val / 64; 
        if (i >= arr.length)
        {
            long[] narr = new long[i + 1];
            System.arraycopy(arr, 0, narr, 0, arr.length);
            arr = narr;
        }
        arr[val / 64] |= (1L<<(val % 64));
    }
    /**
     * Values beyond the array count as absent: remove does nothing and contains returns false.
     */
    public void remove(int val)
    {
        if (val / 64 < arr.length) arr[val / 64] &= ~(1L<<(val % 64));
    }
    public boolean contains(int val)
    {
        return val / 64 < arr.length && (((arr[val / 64] >> (val % 64)) & 1) == 1);
    }
}
