// Stand-in for the OScript compiler, which no registry serves: only what this project's code uses.
package com.opentext.oscript.compiler;

import java.rmi.RemoteException;

/**
 * Receives the compiler's reports. Nothing is exported over RMI.
 */
public abstract class AbstractRemoteCompilerListener {

    /** The problem type of a compile error. */
    protected static final int ERROR = 1;

    protected AbstractRemoteCompilerListener() throws RemoteException {
    }

    public abstract void parseWarning(String msg, String filePath, Integer rowStart, Integer colStart,
            Integer rowEnd, Integer colEnd) throws RemoteException;

    public abstract void parseError(String msg, String filePath, Integer rowStart, Integer colStart,
            Integer rowEnd, Integer colEnd) throws RemoteException;

    protected abstract void problem(int type, String title, String details, Integer rowStart, Integer colStart,
            Integer rowEnd);

    /**
     * Hands a compile error on as a problem; the error has no end row, so it ends on its start row.
     */
    public void error(String error, String filePath, Integer rowStart, Integer colStart, Integer colEnd) {
        problem(ERROR, error, filePath, rowStart, colStart, rowStart);
    }
}
