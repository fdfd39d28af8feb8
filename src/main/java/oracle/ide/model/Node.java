package oracle.ide.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.ide.net.URLFileSystem;

/**
 * A document of the project model at a file: URL. Its file is read each time its contents are
 * asked for, so after a reload the file is seen as it is.
 */
public class Node implements Element {
    // node type to listeners told when a node of that type is closed
    private static final HashMap<Class,List<NodeListener>> NODE_LISTENERS =
        new HashMap<Class,List<NodeListener>>();

    private final URL url;
    private final List<Observer> observers = new ArrayList<Observer>();

    public Node(final URL url) {
        this.url = url;
    }

    public URL getURL() {
        return url;
    }

    /** Gets the file name of this node. */
    public String getShortLabel() {
        return getFile().getName();
    }

    /** Gets the last-modified time of this node's file, or 0 if there is no file. */
    public long getTimestamp() {
        return getFile().lastModified();
    }

    public void attach(final Observer observer) {
        observers.add(observer);
    }

    public void detach(final Observer observer) {
        observers.remove(observer);
    }

    /** Tells the observers that this node is read afresh from its file. */
    public void reload() {
        notifyObservers(new UpdateMessage(UpdateMessage.OBJECT_RELOADED,
                                          Collections.emptyList(), Collections.emptyList()));
    }

    /**
     * Closes this node: tells the listeners registered for its types, and drops it from
     * NodeFactory, so that its URL gives a new node from then on.
     */
    public void close() {
        for(final Map.Entry<Class,List<NodeListener>> entry : NODE_LISTENERS.entrySet()) {
            if(entry.getKey().isInstance(this)) {
                for(final NodeListener listener : entry.getValue()) {
                    listener.nodeClosed(new NodeEvent(this));
                }
            }
        }
        NodeFactory.remove(this);
    }

    /** Registers a listener told when a node of the given type is closed. */
    public static void addNodeListenerForType(final Class type, final NodeListener listener) {
        NODE_LISTENERS.computeIfAbsent(type, t -> new ArrayList<NodeListener>()).add(listener);
    }

    protected void notifyObservers(final UpdateMessage message) {
        for(final Observer observer : new ArrayList<Observer>(observers)) {
            observer.update(this, message);
        }
    }

    /**
     * Gets the nodes that this node's file lists, one path a line, relative to the file's folder.
     * Blank lines are skipped; a missing file lists nothing.
     */
    protected List<Node> getListedNodes() {
        final List<Node> nodes = new ArrayList<Node>();
        // java.io rather than a channel, which an interrupted thread could not read
        try(BufferedReader reader = new BufferedReader(new FileReader(getFile()))) {
            for(String line = reader.readLine(); line != null; line = reader.readLine()) {
                if(!line.isBlank()) {
                    final Path path = getFolder().resolve(line.trim()).normalize();
                    nodes.add(NodeFactory.findOrCreate(path.toUri().toURL()));
                }
            }
        } catch(FileNotFoundException fnfe) {
            // no file lists nothing
        } catch(IOException ioe) {
            throw new UncheckedIOException(ioe);
        } catch(IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException(e);
        }
        return nodes;
    }

    /** Rewrites this node's file with the paths of the given nodes, relative to its folder. */
    protected void setListedNodes(final List<? extends Node> nodes) {
        try(Writer writer = new FileWriter(getFile())) {
            for(final Node node : nodes) {
                final Path path = getFolder().relativize(node.getFile().toPath());
                writer.write(path.toString().replace(File.separatorChar, '/') + "\n");
            }
        } catch(IOException ioe) {
            throw new UncheckedIOException(ioe);
        }
    }

    private File getFile() {
        return new File(URLFileSystem.getPlatformPathName(url));
    }

    private Path getFolder() {
        return getFile().toPath().getParent();
    }
}
