/*
 * Runs the same module build as OSpaceBuilder but starts the VM inside this process instead. The
 * constructor reads its settings from system properties. initBuilder calls processStartup with the
 * config file, wraps a new OScriptVM in RemoteOScriptVM stored in the inherited vm field, and runs
 * the startup script. The inherited field p is never set here.
 */
package ru.tl.oscript.vm;

import com.opentext.allevik.vm.process.RemoteOScriptVM;
import com.opentext.oscript.OScriptVM;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;

import allevik.OScriptVMListener;

import ru.tl.oscript.BuilderException;
import ru.tl.oscript.OSpaceBuilder;

/**
 * Variant that creates the OScriptVM directly instead of going through RemoteOScriptVMProcess. Its
 * settings come from the allevik.* system properties read in the constructor.
 */
public class ModuleBuilder extends OSpaceBuilder {

    /**
     * The field is static, so each new ModuleBuilder overwrites the value for all instances.
     */
    static String startupScript;
    private final String listenerScript = "listener.lxe";
    private final boolean breakAtStartup;
    private final boolean startedByEclipse;
    private final String configFile;
    private String eclipseHost;
    private final int rmiRegistryPort;
    private final String remoteObjectName;

    public static void main(String[] args) throws BuilderException, RemoteException {
        ModuleBuilder builder = new ModuleBuilder();
        builder.process(args);
    }

    @Override
    public void stopBuilder() throws RemoteException {
        // Because process calls stopBuilder in its finally block, the JVM ends here with status 0
        // even after a failed build, before any BuilderException reaches main.
        Runtime.getRuntime().exit(0);
    }
    
     @Override
    public void initBuilder() throws BuilderException, RemoteException {
        try {
            OScriptVM.processStartup(configFile);
            OScriptVM vm = new OScriptVM(new OScriptVMListener(), false);
            this.vm = new RemoteOScriptVM(vm, null);
            runStartupScriptAndStartListener(false);
        }catch (Exception ex) {
            throw new BuilderException(ex.getMessage(), ex);
        }
    }
     
    /**
     * The script is read whole with the platform default charset and compiled under a "file:" name
     * built from its path. It is run with a single argument, the VM value made from the string
     * "true", and that value is freed after the run.
     */
    private void runStartupScriptAndStartListener(boolean debug) throws IOException, Exception {
        String startupScriptContents = new String(Files.readAllBytes(Paths.get(startupScript)));
        long startup = vm.compileScript(startupScriptContents, "file:" + startupScript, null);
        // A handle below 1, such as 0, means the compile failed.
        if (startup < 1) {
            throw new Exception("The startup script did not compile: " + startupScript);
        }
        long readOnly = vm.stringToValue("true");

        long[] params = new long[]{readOnly};
        vm.runScript(startup, params, false);
        // Frees the value created by stringToValue once runScript returns; if runScript throws,
        // the value is not freed.
        vm.deleteValues(params);
    }

    public ModuleBuilder() {
        // If this property is unset, Paths.get(null) later throws NullPointerException, which
        // initBuilder wraps in BuilderException.
        startupScript = System.getProperty("allevik.startupScript");
        breakAtStartup = Boolean.getBoolean("allevik.breakAtStartup");
        startedByEclipse = Boolean.getBoolean("allevik.startByEclipse");
        configFile = System.getProperty("allevik.configFile");
        eclipseHost = System.getProperty("allevik.eclipseHost");
        // Without an integer in allevik.rmiPort, the standard RMI registry port is kept.
        rmiRegistryPort = Integer.getInteger("allevik.rmiPort", Registry.REGISTRY_PORT);
        remoteObjectName = System.getProperty("allevik.remoteObject");

        // An unset or empty host falls back to "localhost".
        if (eclipseHost == null || eclipseHost.isEmpty()) {
            eclipseHost = "localhost"; //NON-NLS-1$
        }
    }

}
