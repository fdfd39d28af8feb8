package oracle.ide.model;

/** Told when a node of the type it is registered for is closed. */
public abstract class NodeListener {
    public abstract void nodeClosed(NodeEvent event);
}
