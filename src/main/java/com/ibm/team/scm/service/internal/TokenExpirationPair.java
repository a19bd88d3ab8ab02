/*
 * Pairs a token string with the Timestamp given at construction, held in two public final fields.
 */
package com.ibm.team.scm.service.internal;

import java.sql.Timestamp;

public class TokenExpirationPair
{
    public final String token;
    public final Timestamp timeSet;

    public TokenExpirationPair(String token, Timestamp time)
    {
        this.token = token;
        this.timeSet = time;
    }
}
