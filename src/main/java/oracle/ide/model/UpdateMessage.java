package oracle.ide.model;

import java.util.List;

/** Describes a change of a node to its observers. */
public final class UpdateMessage {
    /** The node was read afresh. */
    public static final int OBJECT_RELOADED = 1;
    /** Children were added to the node. */
    public static final int CHILD_ADDED = 2;
    /** Children were removed from the node. */
    public static final int CHILD_REMOVED = 3;

    private final int messageID;
    private final List<?> addObjects;
    private final List<?> removeObjects;

    public UpdateMessage(final int messageID, final List<?> addObjects,
                         final List<?> removeObjects) {
        this.messageID     = messageID;
        this.addObjects    = addObjects;
        this.removeObjects = removeObjects;
    }

    public int getMessageID() {
        return messageID;
    }

    /** Gets the nodes added. */
    public List<?> getAddObjects() {
        return addObjects;
    }

    /** Gets the nodes removed. */
    public List<?> getRemoveObjects() {
        return removeObjects;
    }
}
