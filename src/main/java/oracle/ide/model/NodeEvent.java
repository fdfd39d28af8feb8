package oracle.ide.model;

/** Names the node a NodeListener is told of. */
public final class NodeEvent {
    private final Node node;

    public NodeEvent(final Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
