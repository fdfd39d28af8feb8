package oracle.ide.model;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/** A workspace: its file lists its projects, one path a line, relative to its folder. */
public class Workspace extends Node {
    public Workspace(final URL url) {
        super(url);
    }

    /** Gets the nodes that the workspace file lists. */
    public Iterator<Node> getChildren() {
        return getListedNodes().iterator();
    }

    /** Adds a project to the workspace file and tells the observers. */
    public void add(final Project project) {
        final List<Node> children = getListedNodes();
        children.add(project);
        setListedNodes(children);
        notifyObservers(new UpdateMessage(UpdateMessage.CHILD_ADDED,
                                          Collections.singletonList(project), Collections.emptyList()));
    }

    /** Removes a project from the workspace file and tells the observers. */
    public void remove(final Project project) {
        final List<Node> children = getListedNodes();
        children.remove(project);
        setListedNodes(children);
        notifyObservers(new UpdateMessage(UpdateMessage.CHILD_REMOVED,
                                          Collections.emptyList(), Collections.singletonList(project)));
    }
}
