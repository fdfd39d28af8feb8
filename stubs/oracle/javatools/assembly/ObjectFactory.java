/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;

/** A factory that writes its code byte before each object and reads only bytes that begin with it. */
public abstract class ObjectFactory implements AssemblyFactory {
    /** Gets the code byte of the objects of this factory. */
    public abstract byte getObjectCode();

    /** Reads the object that follows the code byte. */
    protected abstract Object assembleImpl(DataInput in) throws IOException, AssemblyException;

    /** Writes the object after the code byte. */
    protected abstract void disassembleImpl(Object obj, DataOutput out)
        throws IOException, ClassCastException, AssemblyException;

    public Object assemble(final byte[] bytes) throws AssemblyException {
        try {
            return assemble(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch(IOException ioe) {
            throw new AssemblyException("Bytes end too soon", ioe);
        }
    }

    public Object assemble(final DataInput in) throws IOException, AssemblyException {
        final byte code = in.readByte();
        if(code != getObjectCode()) {
            throw new AssemblyException("Code " + code + " where " + getObjectCode() + " belongs");
        }
        return assembleImpl(in);
    }

    public byte[] disassemble(final Object obj) throws AssemblyException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            disassemble(obj, new DataOutputStream(bytes));
        } catch(IOException ioe) {
            throw new AssemblyException("Unable to disassemble " + obj, ioe);
        }
        return bytes.toByteArray();
    }

    public void disassemble(final Object obj, final DataOutput out)
            throws IOException, AssemblyException {
        out.writeByte(getObjectCode());
        disassembleImpl(obj, out);
    }
}
