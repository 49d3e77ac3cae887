/*
 * Answers the OScript VM's callbacks with fixed values: the async status is 0, debug requests are
 * logged and declined, and the version is 1.
 */
package allevik;

import com.opentext.oscript.IOScriptVMListener;

import java.rmi.RemoteException;

public class OScriptVMListener implements IOScriptVMListener {

    public int checkAsyncStatus() throws RemoteException {
        return 0; //No kill of the process should be done.
    }

    public void dbg(String dbg) throws RemoteException {
        System.out.println("dbg=" + dbg);
    }

    public boolean handleDebug(int killStatus) throws RemoteException {
        System.out.println("handleDebug: killStatus=" + killStatus);
        // Returning false answers every debug request the same way, whatever killStatus is.
        return false;
    }

    public long getVersion() throws RemoteException {
        return 1L;
    }
    
}
