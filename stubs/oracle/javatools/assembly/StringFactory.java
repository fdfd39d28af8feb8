/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Assembles Strings. */
public final class StringFactory extends ObjectFactory {
    public static final StringFactory STRING_FACTORY = new StringFactory();

    private StringFactory() {
    }

    public byte getObjectCode() {
        return -11;
    }

    protected Object assembleImpl(final DataInput in) throws IOException {
        return in.readUTF();
    }

    protected void disassembleImpl(final Object obj, final DataOutput out) throws IOException {
        out.writeUTF((String)obj);
    }
}
