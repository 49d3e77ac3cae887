// Stand-in for the OScript VM, which no registry serves: only what this project's code uses.
package com.opentext.oscript;

/**
 * An ospace that the VM holds open.
 */
public class OSpaceDTO {
}
