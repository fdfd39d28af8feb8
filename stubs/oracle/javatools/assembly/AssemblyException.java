/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

/** Bytes that cannot be assembled, or an object that cannot be disassembled. */
public class AssemblyException extends Exception {
    public AssemblyException(final String message) {
        super(message);
    }

    public AssemblyException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
