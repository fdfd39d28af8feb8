package oracle.ide.model;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** A project: its file lists what it depends on, one path a line, relative to its folder. */
public class Project extends Node {
    // property key to listeners told when that property changes on any project
    private static final HashMap<String,List<ProjectChangeListener>> LISTENERS =
        new HashMap<String,List<ProjectChangeListener>>();

    public Project(final URL url) {
        super(url);
    }

    /** Registers a listener told when the property under key changes on any project. */
    public static void addProjectChangeListener(final String key,
                                                final ProjectChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> new ArrayList<ProjectChangeListener>()).add(listener);
    }

    /** Tells the listeners registered under key that the property changed on this project. */
    void firePropertiesChanged(final String key) {
        for(final ProjectChangeListener listener :
                LISTENERS.getOrDefault(key, Collections.emptyList())) {
            listener.projectPropertiesChanged(new ProjectChangeEvent(this));
        }
    }
}
