/*
 * Declares this package's C2D_MESSAGE permission name as a string constant.
 */
package io.tempage.dorymongo;

public final class Manifest {
    public final static class permission {
        public final static String C2D_MESSAGE = "io.tempage.dorymongo.permission.C2D_MESSAGE";
    }
}
