package com.ibm.team.scm.service.internal.content;

/** Tracks the type of a claim - ie. what the type of document referent is claiming the content */
enum ClaimerType
{
    /** Claim placed on content by a ChangeSet. A metadata claim
     * AKA 'Version delta dependency'.
     */
    CONTRIBUTOR(0),
   
    /** Claim placed on content by a VersionDelta */
    DELTA_PARENT(1),
   
    /** Claim placed on content by a VersionableState (ie. content blob) */
    VERSIONABLE_STATE(2);

    /** The value stored into the column of the database */
    private final int columnValue;
    
    private ClaimerType(int columnValue)
    {
        // columnValue is persisted in the database, so existing values must never be renumbered or
        // reused.
        this.columnValue = columnValue;
    }
    
    /** returns the db column value */
    public int columnValue()
    {
        return columnValue;
    }
    
    /** Returns the ClaimerType associated with the given column value or throws an IllegalArgumentException */
    public static ClaimerType getClaimerType(int columnValue)
    {
       // Linear scan over the three constants; an unknown stored value fails fast.
       for (ClaimerType type :values()) {
            if (type.columnValue() == columnValue) {
                return type;
            }
        }
        throw new IllegalArgumentException();
    }

}
