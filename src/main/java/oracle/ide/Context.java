package oracle.ide;

import oracle.ide.model.Workspace;

/** The context of an action: the workspace it works on, or none. */
public final class Context {
    private final Workspace workspace;

    /**
     * Creates a context.
     * @param workspace The workspace of the context, or null if no workspace
     */
    public Context(final Workspace workspace) {
        this.workspace = workspace;
    }

    /** Gets the workspace of this context, or null. */
    public Workspace getWorkspace() {
        return workspace;
    }
}
