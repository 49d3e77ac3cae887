// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
package com.opentext.oscript;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The VM itself; the work is done by the RemoteOScriptVM that wraps it.
 */
public class OScriptVM {

    private final IOScriptVMListener listener;

    /**
     * Checks the process-wide config file before any VM is created.
     */
    public static void processStartup(String configFile) {
        if (configFile == null || !Files.isReadable(Paths.get(configFile))) {
            throw new IllegalArgumentException("Cannot read the config file: " + configFile);
        }
    }

    public OScriptVM(IOScriptVMListener listener, boolean debug) {
        this.listener = listener;
    }

    public IOScriptVMListener getListener() {
        return listener;
    }
}
