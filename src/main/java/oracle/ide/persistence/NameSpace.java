package oracle.ide.persistence;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Records of a storage under one name: a folder holding one file a record, each beginning with
 * the version it was written under.
 */
public class NameSpace {
    private final File folder;
    private final int version;
    // records put and not yet flushed
    private final HashMap<String,byte[]> held = new HashMap<String,byte[]>();

    NameSpace(final File folder, final int version) {
        this.folder  = folder;
        this.version = version;
    }

    /** Gets the bytes last flushed under key in this version, or null. */
    public byte[] getRecord(final String key) {
        // java.io rather than a channel, which an interrupted thread could not read
        try(DataInputStream in = new DataInputStream(new FileInputStream(new File(folder, key)))) {
            return in.readInt() == version ? in.readAllBytes() : null;
        } catch(IOException ioe) {
            // no record, or one too short to hold a version
            return null;
        }
    }

    /** Holds the bytes under key until flush. */
    public void putRecord(final String key, final byte[] bytes) {
        held.put(key, bytes);
    }

    /** Writes every held record to its own file. */
    public void flush() {
        folder.mkdirs();
        for(final Map.Entry<String,byte[]> record : held.entrySet()) {
            try(DataOutputStream out = new DataOutputStream(
                    new FileOutputStream(new File(folder, record.getKey())))) {
                out.writeInt(version);
                out.write(record.getValue());
            } catch(IOException ioe) {
                throw new UncheckedIOException(ioe);
            }
        }
        held.clear();
    }

    /** Drops the records not flushed. */
    public void close() {
        held.clear();
    }
}
