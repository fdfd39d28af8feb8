package oracle.ide.model;

/** Names the project a ProjectChangeListener is told of. */
public final class ProjectChangeEvent {
    private final Project project;

    public ProjectChangeEvent(final Project project) {
        this.project = project;
    }

    public Project getProject() {
        return project;
    }
}
