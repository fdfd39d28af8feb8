/*
 * Takes one workspace file path and turns it into a file: URL, so that NodeFactory makes a
 * Workspace for a .jws name. It asks the workspace's dependency cache for each listed project's
 * upstream and downstream projects and prints one line per project; listed files that are not
 * projects are skipped.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import oracle.ide.Context;
import oracle.ide.model.DependencyCache;
import oracle.ide.model.NodeFactory;
import oracle.ide.model.Project;
import oracle.ide.model.Workspace;

/**
 * Prints, for each project of a workspace, the projects it depends on and those that depend on
 * it: java -cp target/classes DependencyCacheExample path/to/app.jws
 */
public class DependencyCacheExample {
    public static void main(final String[] args) throws Exception {
        if(args.length != 1) {
            System.err.println("usage: java -cp target/classes DependencyCacheExample path/to/app.jws");
            System.exit(2);
        }
        // NodeFactory keys nodes by URL text, so normalizing makes a/./app.jws and a/app.jws give
        // one node; a path not ending in .jws gives another node type and the cast throws.
        final Workspace workspace = (Workspace)NodeFactory.findOrCreate(
            new File(args[0]).getAbsoluteFile().toPath().normalize().toUri().toURL());
        final DependencyCache cache = DependencyCache.getInstance(new Context(workspace));
        for(Iterator iterator = workspace.getChildren(); iterator.hasNext(); ) {
            final Object child = iterator.next();
            if(child instanceof Project) {
                final Project project = (Project)child;
                System.out.println(project.getShortLabel() + ": "
                                   + labels(cache.getUpstreamProjects(project)) + " / "
                                   + labels(cache.getDownstreamProjects(project)));
            }
        }
    }

    private static String labels(final Collection<Project> projects) {
        // A null answer prints as none, so with the test's sample the line for app.jpr reads
        // app.jpr: lib.jpr, util.jpr / none.
        if(projects == null) {
            return "none";
        }
        final ArrayList<String> labels = new ArrayList<String>();
        for(final Project project : projects) {
            labels.add(project.getShortLabel());
        }
        return String.join(", ", labels);
    }
}
