package oracle.ide.model;

/** Told when a property of a project changes under the key it is registered for. */
public abstract class ProjectChangeListener {
    public abstract void projectPropertiesChanged(ProjectChangeEvent event);
}
