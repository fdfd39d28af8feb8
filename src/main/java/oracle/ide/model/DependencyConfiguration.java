package oracle.ide.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The dependencies of a project, as its file lists them. */
public final class DependencyConfiguration {
    /** Key of the dependency configuration among a project's properties. */
    public static final String DATA_KEY = "DependencyConfiguration";

    private final Project project;

    private DependencyConfiguration(final Project project) {
        this.project = project;
    }

    public static DependencyConfiguration getInstance(final Project project) {
        return new DependencyConfiguration(project);
    }

    /** Gets one Dependable for each line of the project file. */
    public Iterator<Dependable> getDependencies() {
        final List<Dependable> dependencies = new ArrayList<Dependable>();
        for(final Node node : project.getListedNodes()) {
            dependencies.add(() -> node);
        }
        return dependencies.iterator();
    }

    /** Rewrites the project file with the given dependencies and tells the listeners. */
    public void setDependencies(final List<? extends Node> dependencies) {
        project.setListedNodes(dependencies);
        project.firePropertiesChanged(DATA_KEY + "/dependencyList");
    }
}
