package oracle.ide.model;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.HashMap;

/** Makes the one node of each URL, of the class that the file's extension picks. */
public final class NodeFactory {
    // URL text to its node
    private static final HashMap<String,Node> NODES = new HashMap<String,Node>();

    private NodeFactory() {
    }

    /**
     * Gets the node already made for the URL, else makes one: a Workspace for .jws, a Project
     * for .jpr, a plain Node for anything else.
     */
    public static synchronized Node findOrCreate(final URL url)
            throws IllegalAccessException, InstantiationException {
        Node node = NODES.get(url.toString());
        if(node == null) {
            final String path = url.getPath();
            final Class<? extends Node> type =
                path.endsWith(".jws") ? Workspace.class :
                path.endsWith(".jpr") ? Project.class : Node.class;
            try {
                node = type.getConstructor(URL.class).newInstance(url);
            } catch(NoSuchMethodException | InvocationTargetException e) {
                throw (InstantiationException)new InstantiationException(e.toString()).initCause(e);
            }
            NODES.put(url.toString(), node);
        }
        return node;
    }

    /** Forgets a closed node. */
    static synchronized void remove(final Node node) {
        NODES.remove(node.getURL().toString(), node);
    }
}
