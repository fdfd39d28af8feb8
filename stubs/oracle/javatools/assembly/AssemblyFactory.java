/* Stand-in: a small working replacement of the outside oracle.javatools.assembly library, which no
 * registry serves; written from how DependencyCache calls it. */
package oracle.javatools.assembly;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/** Turns objects of one kind into bytes and back. */
public interface AssemblyFactory {
    Object assemble(byte[] bytes) throws AssemblyException;

    Object assemble(DataInput in) throws IOException, AssemblyException;

    byte[] disassemble(Object obj) throws AssemblyException;

    void disassemble(Object obj, DataOutput out) throws IOException, AssemblyException;
}
