/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;

/** Assembles arrays, with a factory for their elements; read back as Object[]. */
public class ObjectArrayFactory extends ObjectFactory {
    private final AssemblyFactory elementFactory;

    public ObjectArrayFactory(final AssemblyFactory elementFactory) {
        this.elementFactory = elementFactory;
    }

    public byte getObjectCode() {
        return -13;
    }

    protected Object assembleImpl(final DataInput in) throws IOException, AssemblyException {
        // grown one element at a time, so a wrong length ends at the end of the bytes
        final ArrayList<Object> elements = new ArrayList<Object>();
        for(int length = in.readInt(); length > 0; length--) {
            elements.add(elementFactory.assemble(in));
        }
        return elements.toArray();
    }

    protected void disassembleImpl(final Object obj, final DataOutput out)
            throws IOException, AssemblyException {
        final Object[] array = (Object[])obj;
        out.writeInt(array.length);
        for(final Object element : array) {
            elementFactory.disassemble(element, out);
        }
    }
}
