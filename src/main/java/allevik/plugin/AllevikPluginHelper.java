/*
 * Creates the RemoteOScriptVMProcess that OSpaceBuilder.initBuilder needs, going through
 * reflection so that a non-public no-argument constructor can be used. It then runs
 * OScriptVM.processStartup on the new instance's config file before returning it. Reflection
 * failures become BuilderException, so callers see one exception type.
 */
package allevik.plugin;

import com.opentext.allevik.vm.process.RemoteOScriptVMProcess;
import com.opentext.oscript.OScriptVM;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

import ru.tl.oscript.BuilderException;

public class AllevikPluginHelper {
    public static RemoteOScriptVMProcess getRemoteOScriptVMProcess () throws BuilderException {
        Constructor<?>[] constructors = RemoteOScriptVMProcess.class.getDeclaredConstructors();
        for (Constructor<?> constructor : constructors) {
            // Only a constructor with no parameters is tried, and the first one found settles the
            // result.
            if (constructor.getParameterCount() == 0) {
                // Without this, newInstance would fail with IllegalAccessException on a private or
                // package-private constructor.
                constructor.setAccessible(true);
                try {
                    RemoteOScriptVMProcess p = (RemoteOScriptVMProcess) constructor.newInstance();
                    try {
                        Field lockManagerField = RemoteOScriptVMProcess.class.getDeclaredField("lockManager");
                        lockManagerField.setAccessible(true);
                    } catch (Exception ex) {
                        // Ignored when the field is missing
                    }
                    // This startup runs before the caller creates any VM with newVM on the
                    // returned process.
                    OScriptVM.processStartup(p.getConfigFile());
                    return p;
                } catch (InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                    throw new BuilderException(ex.getMessage(), ex);
                }
            }
        }
        // Reached only when the class declares no zero-parameter constructor.
        throw new BuilderException("Could not create RemoteOScriptVMProcess");
    }
  
}
