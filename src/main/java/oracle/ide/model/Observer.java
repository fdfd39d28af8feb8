package oracle.ide.model;

/** Told of each change of a node it is attached to. */
public interface Observer {
    /**
     * Called when the observed object changes.
     * @param reporter The object that changed
     * @param message What changed
     */
    void update(Object reporter, UpdateMessage message);
}
