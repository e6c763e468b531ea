package com.brinoto;

public final class Manifest {
    public static final class permission {
        /**
         * Fully qualified permission name, kept as a string constant so code can refer to it
         * without repeating the literal.
         */
        public static final String C2D_MESSAGE ="com.brinoto.permission.C2D_MESSAGE";
    }
}
