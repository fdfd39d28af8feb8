package oracle.ide.persistence;

import java.io.File;

import oracle.ide.model.Workspace;
import oracle.ide.net.URLFileSystem;

/** Gives the storages of the IDE. */
public final class Storages {
    private Storages() {
    }

    /**
     * Gets the application storage of a workspace: a folder beside the workspace file named after
     * it (for app.jws, app.jws.storage), resolving paths against the workspace file's folder.
     */
    public static Storage getApplicationStorage(final Workspace workspace) {
        final File file = new File(URLFileSystem.getPlatformPathName(workspace.getURL()));
        return new Storage(new File(file.getPath() + ".storage"), file.getParentFile().toPath());
    }
}
