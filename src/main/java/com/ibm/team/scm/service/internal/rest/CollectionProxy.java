package com.ibm.team.scm.service.internal.rest;

/**
 * Resolves URIs to collection proxies; lookup currently returns null for every input.
 */
public abstract class CollectionProxy {
  
    // No lookup is implemented; always yields null
    public static CollectionProxy lookup(String uri) {
        return null;
    }    
}
