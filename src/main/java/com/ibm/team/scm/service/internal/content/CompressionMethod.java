package com.ibm.team.scm.service.internal.content;

/** Tracks the compression method applied on a blob */
public
enum CompressionMethod
{
    /** uncompressed (stored 'raw') */
    RAW(0),
   
    /** bytes represent the delta from another blob (ie. predecessor) */
    DELTA(1),
   
    /** Byte forms are GZip compressed */
    GZIP(2),

    /** Byte forms are Deflated */
    DEFLATE(3);


    /** The value stored into the column of the database */
    private final int columnValue;

    private CompressionMethod(int columnValue)
    {
        // Persisted column value; existing values must stay stable for stored blobs to decode.
        this.columnValue = columnValue;
    }

    /** returns the db column value */
    public int columnValue()
    {
        return columnValue;
    }

    /** returns the CompressionMethod associated with the given column value or throws an IllegalArgumentException */
    public static CompressionMethod getCompressionMethod(int columnValue)
    {
       // Unknown column values throw instead of guessing a method.
       for (CompressionMethod compressionMethod :values()) {
            if (compressionMethod.columnValue() == columnValue) {
                return compressionMethod;
            }
        }
        throw new IllegalArgumentException();
    }
}
