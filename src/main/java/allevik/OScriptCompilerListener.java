/*
 * Prints the OScript compiler's callbacks to standard output: general problems, parse warnings,
 * parse errors and errors. Each handler builds one message from the text and the row and column
 * fields. The error handler passes the call to the superclass before printing. Instances are
 * created once per parse or compile call in OSpaceBuilder.buildOll.
 */
package allevik;

import com.opentext.oscript.compiler.AbstractRemoteCompilerListener;

import java.rmi.RemoteException;

public class OScriptCompilerListener extends AbstractRemoteCompilerListener {

    public OScriptCompilerListener() throws RemoteException {

    }

    protected void problem(int type, String title,
            String details, Integer rowStart, Integer colStart,
            Integer rowEnd) {
            // Each field goes on its own line, and a dashed separator closes the entry; a null
            // Integer prints as "null".
            System.out.println("[PROBLEM] " + title + "\n" + details + "\n" +
                rowStart + "\n" + colStart + "\n" + rowEnd + "\n" + type + "\n-------");
    }

    public void parseWarning(String msg, String filePath, Integer rowStart, Integer colStart,
            Integer rowEnd, Integer colEnd) throws RemoteException {
        // The indexed specifiers put the path first and the message second, followed by the start
        // row and column and the end row and column, for example "[1,5]-[3,2]".
        System.out.println(String.format("[PARSE_WARNING] File %1$s.\n Message: %2$s. Lines: [%3$d,%4$d]-[%5$d,%6$d]",
                filePath, msg, rowStart, colStart, rowEnd, colEnd));
    }

    public void parseError(String msg, String filePath, Integer rowStart, Integer colStart,
            Integer rowEnd, Integer colEnd) throws RemoteException {
        System.out.println(String.format("[PARSE_ERROR] File %1$s.\n Message: %2$s. Lines: [%3$d,%4$d]-[%5$d,%6$d]",
                filePath, msg, rowStart, colStart, rowEnd, colEnd));
    }

    @Override
    public void error(String error, String filePath, Integer rowStart, Integer colStart,
            Integer colEnd) {
        // The superclass handler runs first, so the console line follows whatever it does.
        super.error(error, filePath, rowStart, colStart, colEnd);
        // This callback has no end row, so rowStart fills both the start row and the end row of
        // the printed range.
        System.out.println(String.format("[ERROR] File %1$s.\n Message: %2$s. Lines: [%3$d,%4$d]-[%5$d,%6$d]",
                filePath, error, rowStart, colStart, rowStart, colEnd));
        
    }
    
}
