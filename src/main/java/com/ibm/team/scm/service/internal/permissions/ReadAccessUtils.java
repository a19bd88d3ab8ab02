package com.ibm.team.scm.service.internal.permissions;

import com.ibm.team.repository.common.UUID;

/**
 * Entry point of the read access checks: the custom contexts that mark an item public or private,
 * and the factory of the validators.
 */
public class ReadAccessUtils {
    public static final UUID CUSTOM_PRIVATE = ReadUtils.CUSTOM_PRIVATE;
    public static final UUID CUSTOM_PUBLIC = ReadUtils.CUSTOM_PUBLIC;

    private static final IReadAccessValidatorFactory FACTORY = new ReadAccessValidatorFactory();

    public static IReadAccessValidatorFactory getFactory() {
        return FACTORY;
    }

    public static boolean[] createTrueArray(int length) {
        return ReadUtils.trueArray(length);
    }
}
