// Stand-in for the process that hosts the OScript VM, which no registry serves: only what this
// project's code uses. The IDE listener that the real process also starts is not rebuilt.
package com.opentext.allevik.vm.process;

import com.opentext.oscript.IOScriptVM;
import com.opentext.oscript.IOScriptVMListener;
import com.opentext.oscript.OScriptVM;

import java.nio.file.Paths;
import java.rmi.RemoteException;

/**
 * Set up by the oclipse.configFile and oclipse.startupScript system properties.
 */
public class RemoteOScriptVMProcess {

    private final String configFile = System.getProperty("oclipse.configFile");
    private final String startupScript = System.getProperty("oclipse.startupScript");
    private RemoteOScriptVM vm;

    RemoteOScriptVMProcess() {
    }

    public String getConfigFile() {
        return configFile;
    }

    public IOScriptVM newVM(IOScriptVMListener listener, boolean debug) {
        vm = new RemoteOScriptVM(new OScriptVM(listener, debug), this);
        return vm;
    }

    /**
     * Compiles the startup script and runs it with the argument true.
     */
    public void runStartupAndListener() throws RemoteException {
        long startup = vm.compileScript(RemoteOScriptVM.read(Paths.get(startupScript)), "file:" + startupScript, null);
        if (startup < 1) {
            throw new RemoteException("The startup script did not compile: " + startupScript);
        }
        long[] params = {vm.stringToValue("true")};
        vm.runScript(startup, params, false);
        vm.deleteValues(params);
    }

    /**
     * Shuts the VM down; the JVM goes on.
     */
    public void exit() {
        if (vm != null) {
            vm.shutdown();
        }
    }
}
