/*
 * Declares an empty class with no members; the builders import the class of the same name from
 * com.opentext.allevik.vm.process instead.
 */
package allevik;

public class RemoteOScriptVMProcess {
    
}
