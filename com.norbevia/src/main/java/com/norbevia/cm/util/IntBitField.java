/*
 * Packs several small unsigned fields into one int. An IntBitField hands out Bits descriptors in
 * allocation order, each taking the next bitSize bits above the previous field. The descriptors
 * keep no value of their own: they read and write their slice of whatever int is passed in and
 * return a new int.
 */
package com.norbevia.cm.util;

public class IntBitField
{

    public IntBitField()
    {
        freeBitsOffset = 0;
    }

    /**
     * Allocation is sequential: allocateBits(3) then allocateBits(2) gives fields at shifts 0 and
     * 3, and the next field would start at bit 5.
     */
    public Bits allocateBits(int bitSize)
    {
        Bits member = new Bits(freeBitsOffset, bitSize);
        freeBitsOffset += bitSize;
        return member;
    }

    private int freeBitsOffset;

    public static class Bits
    {

        private Bits(int bitShift, int bitSize)
        {
            if(bitShift < 0 || bitShift > 31 || bitSize < 1 || bitSize > 32)
            {
                throw new IllegalArgumentException("Only 32-bit bit fields are supported");
            } else
            {
                this.bitShift = bitShift;
                this.bitSize = bitSize;
                for(int i = 0; i < bitSize; i++)
                {
                    // BITMASKS[k] has only bit k set, so bitMask gathers bits bitShift through
                    // bitShift+bitSize-1 and bitMax gathers the lowest bitSize bits; for shift 3
                    // and size 2 that is mask 0x18 and max 3.
                    bitMask += BITMASKS[bitShift + i];
                    bitMax += BITMASKS[i];
                }

                return;
            }
        }

        public int setBits(int bitFieldHolder, boolean b)
        {
            if(bitSize != 1)
            {
                throw new IllegalArgumentException("A boolean argument cannot be used with a multi-bit member");
            } else
            {
                int bits = (int)((b ? 1 : 0) << bitShift & bitMask);
                return (int)(bitFieldHolder & ~bitMask | bits);
            }
        }

        public int setBits(int bitFieldHolder, int i)
        {
            if(i > bitMax)
            {
                throw new IllegalArgumentException("The supplied value (" + i + ") exceeds the maximum (" + bitMax + ")");
            } else
            {
                // Clears the field's bits in the holder, then ORs in the shifted value; with mask
                // 0x18, value 2 becomes 2<<3 = 0x10 in bits 3-4, and all other bits are kept.
                int bits = (int)(i << bitShift & bitMask);
                return (int)(bitFieldHolder & ~bitMask | bits);
            }
        }

        public int getBits(int bitFieldHolder)
        {
            // Masking before the unsigned shift returns the field as a non-negative number, e.g. 2
            // for the field above.
            return (int)((bitFieldHolder & bitMask) >>> bitShift);
        }

        public boolean isSet(int bitFieldHolder)
        {
            if(bitSize != 1)
            {
                throw new IllegalArgumentException("Boolean conversion cannot be used with a multi-bit member");
            } else
            {
                return getBits(bitFieldHolder) == 1;
            }
        }

        private int bitShift;
        private int bitSize;
        private long bitMask;
        private long bitMax;
        private static long BITMASKS[] = {
            0x1L, 0x2L, 0x4L, 0x8L, 0x10L, 0x20L, 0x40L, 0x80L, 0x100L, 0x200L, 0x400L, 0x800L, 0x1000L, 0x2000L, 0x4000L, 0x8000L, 
            0x10000L, 0x20000L, 0x40000L, 0x80000L, 0x100000L, 0x200000L, 0x400000L, 0x800000L, 0x1000000L, 0x2000000L, 0x4000000L, 0x8000000L, 0x10000000L, 0x20000000L, 0x40000000L, 0x80000000L
        };

    }
}
