/*
 * Wraps a nullable Long bit mask fixed at construction and reports whether given 1-based bit
 * positions are set. A null mask reports every bit as clear. Two FlagSets are equal when their
 * masks are equal or both null, and hashCode follows the same rule.
 */
package com.telnerex.mobile.base.util;

public class FlagSet {


    private Long value;

    public FlagSet(Long _value){

        setValue(_value);
    }

    public Long getValue() {
        return value;
    }

    private void setValue(Long value) {
        this.value = value;
    }

    private boolean isFlagSet(int _bitToCheck){

        if(!hasValue()) return  false;
        return testBit(value, _bitToCheck);
    }

    private boolean hasValue(){

        return value != null;
    }


    /**
     * pos counts from 1, so pos 5 tests mask 1L << 4 = 16, and a value of 48 has bits 5 and 6 set.
     * Meaningful positions run from 1 to 64. A bit counts as set only when the masked result
     * equals the mask exactly.
     */
    private static boolean testBit(long value, int pos)
    {
        int shf = pos - 1;

        // 1 will be shifted by shf position
        long newVal = value & (1l << shf);

        if (newVal != (1l << shf))
            return false;

        else
            return true;
    }

    public boolean isBit5Set()
    {
        return isFlagSet(5);
    }

    public boolean isBit38Set()
    {
        return isFlagSet(38);
    }

    public boolean isBit40Set()
    {
        return isFlagSet(40);
    }

    public boolean isBit6Set()
    {
        return isFlagSet(6);
    }

    @Override
    public boolean equals(Object other) {

        if(other == null || !(other instanceof FlagSet)) return false;
        if(this.value == null && ((FlagSet)other).getValue() == null) return true;
        if(this.value == null || ((FlagSet)other).getValue() == null) return false;

        return this.value.equals(((FlagSet) other).getValue());
    }


    @Override
    public int hashCode()
    {
        return value == null ? 0 : value.hashCode();

    }
}
