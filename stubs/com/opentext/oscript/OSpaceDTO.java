// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
package com.opentext.oscript;

/**
 * An ospace that the VM holds open, with the file it was compiled into.
 */
public class OSpaceDTO {

    public final String name;
    public final String file;

    public OSpaceDTO(String name, String file) {
        this.name = name;
        this.file = file;
    }
}
