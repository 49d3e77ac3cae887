// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
package com.opentext.oscript;

import com.opentext.oscript.compiler.AbstractRemoteCompilerListener;

import java.rmi.RemoteException;

/**
 * The calls that the builders make on a VM. Scripts, values, digests and builders are handles.
 */
public interface IOScriptVM {

    long compileScript(String source, String name, AbstractRemoteCompilerListener listener) throws RemoteException;

    long stringToValue(String text) throws RemoteException;

    void runScript(long script, long[] args, boolean debug) throws RemoteException;

    void deleteValues(long[] values) throws RemoteException;

    long newDigest() throws RemoteException;

    long parseTree(String ospaceName, String sourceFolder, long digest, AbstractRemoteCompilerListener listener) throws RemoteException;

    OSpaceDTO getOSpace(String ospaceName) throws RemoteException;

    void closeOSpace(String ospaceName) throws RemoteException;

    void compileOLL(String targetFile, long builder, AbstractRemoteCompilerListener listener) throws RemoteException;

    void freeOLLBuilder(long builder) throws RemoteException;
}
