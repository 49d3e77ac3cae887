// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
package com.opentext.oscript;

import java.rmi.RemoteException;

/**
 * Callbacks from the VM to the program that runs it.
 */
public interface IOScriptVMListener {

    int checkAsyncStatus() throws RemoteException;

    void dbg(String dbg) throws RemoteException;

    boolean handleDebug(int killStatus) throws RemoteException;

    long getVersion() throws RemoteException;
}
