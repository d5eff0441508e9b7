/*
 * Holds byte codes for frame types, flags, data tags and classes, along with one header record of
 * kind, size and count that the constructor fills exactly as given.
 */
package com.zaldatix;

public class FrameHeader
{
    /**
     * The nine TYPE codes run from 0 to 8 with no gaps.
     */
    public static final byte TYPE_FIRST = 0;
    public static final byte TYPE_SECOND = 1;

    public static final byte TYPE_THIRD = 2;
    public static final byte TYPE_FOURTH = 3;
    public static final byte TYPE_FIFTH = 4;
    public static final byte TYPE_SIXTH = 5;
    public static final byte TYPE_SEVENTH = 6;
    public static final byte TYPE_EIGHTH = 7;
    public static final byte TYPE_NINTH = 8;

    public static final int VERSION = 3;

    public static final byte FLAG_NONE = 0;
    public static final byte FLAG_START = 1;
    public static final byte FLAG_FORWARD = 2;
    public static final byte FLAG_PENDING = 3;
    public static final byte FLAG_LONG = 4;
    public static final byte FLAG_DATA = 5;

    /**
     * FLAG_CASE sits apart at 8, outside the 0 to 5 run of the other flags.
     */
    public static final byte FLAG_CASE = 8;

    /**
     * The DATA tags run from 0 to 13 with no gaps.
     */
    public static final byte DATA_NULL = 0;
    public static final byte DATA_BYTE = 1;
    public static final byte DATA_SHORT = 2;
    public static final byte DATA_INT = 3;
    public static final byte DATA_LONG = 4;
    public static final byte DATA_OBJECT = 5;

    public static final byte DATA_GOTO = 6;
    public static final byte DATA_MARK = 7;

    public static final byte DATA_CHAR = 8;
    public static final byte DATA_FLOAT = 9;
    public static final byte DATA_DOUBLE = 10;

    public static final byte DATA_STRING = 11;
    public static final byte DATA_TRY = 12;
    public static final byte DATA_VOID = 13;
  
    public static final byte CLASS_FIRST = 0x0;
    public static final byte CLASS_SECOND = 0x1;

    byte kind;
    /**
     * A short holds -32768 to 32767, so an int size must be cast by the caller, and larger values
     * wrap.
     */
    short size;
    int count;
  

    /**
     * Copies the three arguments with no checks, so kind is not tested against the TYPE codes.
     */
    public FrameHeader (byte kind, short size, int count)
    {
	this.kind = kind;
	this.size = size;
	this.count = count;
    }
}
