package com.evvirio.cowork;

/**
 * Holds permission name strings; code that checks a permission compares these values exactly.
 */
public final class Manifest {
    public static final class permission {
        public static final String BEEM_SERVICE="com.qualatec.project.beem.BEEM_SERVICE";
        
        public static final String C2D_MESSAGE = "com.evvirio.cowork.permission.C2D_MESSAGE";
    }
}
