/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Assembles any Map, with a factory for its keys and one for its values; read back as a HashMap. */
public class MapFactory extends ObjectFactory {
    private final AssemblyFactory keyFactory;
    private final AssemblyFactory valueFactory;

    public MapFactory(final AssemblyFactory keyFactory, final AssemblyFactory valueFactory) {
        this.keyFactory   = keyFactory;
        this.valueFactory = valueFactory;
    }

    public byte getObjectCode() {
        return -12;
    }

    protected Object assembleImpl(final DataInput in) throws IOException, AssemblyException {
        final HashMap<Object,Object> map = new HashMap<Object,Object>();
        for(int size = in.readInt(); size > 0; size--) {
            map.put(keyFactory.assemble(in), valueFactory.assemble(in));
        }
        return map;
    }

    protected void disassembleImpl(final Object obj, final DataOutput out)
            throws IOException, AssemblyException {
        final Map<?,?> map = (Map<?,?>)obj;
        out.writeInt(map.size());
        for(final Map.Entry<?,?> entry : map.entrySet()) {
            keyFactory.disassemble(entry.getKey(), out);
            valueFactory.disassemble(entry.getValue(), out);
        }
    }
}
