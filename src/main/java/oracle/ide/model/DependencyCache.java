package oracle.ide.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.ide.Context;
import oracle.ide.net.URLFileSystem;
import oracle.ide.performance.PerformanceLogger;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;
import oracle.javatools.assembly.AssemblyException;
import oracle.javatools.assembly.AssemblyFactory;
import oracle.javatools.assembly.MapFactory;
import oracle.javatools.assembly.ObjectArrayFactory;
import oracle.javatools.assembly.ObjectFactory;
import oracle.javatools.assembly.StringFactory;

/** Cache of the up and down stream dependencies for each project in the context. */
public final class DependencyCache {
    /* Dependency storage is kept in the application storage of the workspace.
     * Two records are stored in the namespace:
     *
     * (1) "depcache" is the dependency tree record
     * (2) "deptimestamps" is the timestamps of projects at the time the dependency cache
     *     was persisted
     *
     *   $index.DependencyCache$
     *   |- depcache
     *   `- deptimestamps
     */

    // tools
    private final Workspace WORKSPACE;
    private static Logger logger = Logger.getLogger(DependencyCache.class.getName());

    // observers
    private WorkspaceObserver workspaceObserver;
    private ProjectObserver projectObserver;

    // state
    private boolean dirty = true;
    private boolean loaded = false;

    // tracked projects and dependencies
    HashSet<Project> observedProjects;
    /**
     * Maps each project to the projects it depends on. If A depends on B, up holds A -> [B].
     */
    private final HashMap<Project,Collection<Project>> up;
    /**
     * The reverse of up: maps each project to the projects that depend on it. If A depends on B,
     * down holds B -> [A].
     */
    private final HashMap<Project,Collection<Project>> down;

    // workspace to cache map
    private static final HashMap<Workspace,DependencyCache> INSTANCES =
        new HashMap<Workspace, DependencyCache>();

    // ties cache to configuration changes
    private static final DependencyListener dependencyListener =
        new DependencyListener();

    static {
        // ensures we nuke cache when workspace is closed
        Node.addNodeListenerForType(Workspace.class,
                                    new WorkspaceListener());
        // ensures we mark cache dirty when list of dependencies changes
        Project.addProjectChangeListener(DependencyConfiguration.DATA_KEY + "/dependencyList",
                                         dependencyListener);
    }


    /** Cache hint: Marker for storage namespace. */
    static final String NAMESPACE_KEY = "$index.DependencyCache$";
    /** Cache hint: Code for DependencyCacheStorage. */
    public static final byte STORAGE_CODE = -31;
    /** Cache hint: Code for dependency collection. */
    public static final byte COLLECTION_CODE = -30;
    /** Cache hint: Code for project timestamp. */
    public static final byte TIMESTAMP_STORAGE_CODE = -29;
    /** Cache hint: Factory for collection of dependency paths. */
    protected final CollectionFactory COLLECTION_FACTORY =
        new CollectionFactory(StringFactory.STRING_FACTORY);
    /** Cache hint: Factory for transient dependency cache storage. */
    protected final DependencyCacheStorageFactory STORAGE_FACTORY =
        new DependencyCacheStorageFactory();
    /** Cache hint: Factory for Long timestamp. */
    protected final TimestampFactory TIMESTAMP_FACTORY =
        new TimestampFactory();
    /** Cache hint: Factory for path to dependencies map. */
    protected final AssemblyFactory MAP_FACTORY =
        new MapFactory(StringFactory.STRING_FACTORY,
                       COLLECTION_FACTORY);
    /** Cache hint: Factory for path to timestamp map. */
    protected final AssemblyFactory TIMESTAMP_MAP_FACTORY =
        new MapFactory(StringFactory.STRING_FACTORY,
                       TIMESTAMP_FACTORY);
    /** Cache hint: Factory for up and down map array. */
    private final AssemblyFactory MAP_ARRAY_FACTORY =
        new ObjectArrayFactory(MAP_FACTORY);

    /** Threshold to trigger timing warnings. */
    private final int PERFORMANCE_LOGGER_THRESHOLD = 500;

    // Cache storage section
    private final Storage storage;
    private final String storageKey = "depcache";
    private final String timestampsKey = "deptimestamps";

    /**
     * Gets an instance of the dependency cache associated with the given context.
     * Dependency caches are tracked by the parent workspace.
     */
    public static DependencyCache getInstance(final Context context) {
        // The lock on INSTANCES guards the map for lookups, closes and dependency-change events.
        // Holding it makes the check and put atomic, so one workspace never gets two caches.
        synchronized(INSTANCES) {
            final Workspace workspace = context.getWorkspace();
            DependencyCache instance =
                INSTANCES.get(workspace);
            // A null workspace is a valid key, so a context without a workspace shares one cache.
            // That cache has no storage and is built in memory only.
            if(instance == null) {
                instance = new DependencyCache(workspace);
                INSTANCES.put(workspace, instance);
            }
            return instance;
        }
    }

    /**
     * DependencyCache constructor.
     * @param workspace The associated workspace, or null if no workspace
     */
    private DependencyCache(final Workspace workspace) {
        WORKSPACE          = workspace;
        workspaceObserver  = new WorkspaceObserver();
        projectObserver    = new ProjectObserver();
        dirty              = true;
        loaded             = false;
        observedProjects   = new HashSet<Project>();
        up                 = new HashMap<Project,Collection<Project>>();
        down               = new HashMap<Project,Collection<Project>>();
        // Without a workspace there is no application storage. Because storage is null, every path
        // that logs WORKSPACE.getURL() is reached only when WORKSPACE is non-null.
        if(WORKSPACE != null) {
            WORKSPACE.attach(workspaceObserver);
            storage = Storages.getApplicationStorage(WORKSPACE);
        }
        else {
            storage = null;
        }
    }


    /**
     * Updates the dependency maps associated with this cache. Always call this method
     * before reading the dependency maps.
     * @throws InterruptedException Thrown if update calculations are terminated
     */
    public final synchronized void update() throws InterruptedException {
        // Nothing happens when the cache is loaded and clean. A dirty flag set by an observer or
        // listener forces the next reader to reload or rebuild.
        if(!loaded || dirty) {
            // first attempt to load from last dependency state
            if(storage != null) {
                // loadDependencyCache and loadFromStorage open the same storage again inside this
                // open/close pair. Each open must stay paired with a close in a finally block.
                storage.open();
                try {
                    final NameSpace ns =
                        storage.getNameSpace(NAMESPACE_KEY,
                                             1);
                    // The order matters. Loading the stored graph first may clear dirty, so
                    // updateCache then returns false and nothing is written back.
                    if(ns != null) {
                        try {
                            // Load dependency cache and project timestamps
                            loadDependencyCache(ns);

                            // Update project list
                            final Collection<Project> projects = getProjects();
                            // Check to see if the list of projects for this workspace changed.
                            if(hasMissingProjects(projects)) {
                                // Mark cache as dirty.
                                dirty = true;
                            }
                            // Update the cache as needed
                            final boolean updated = updateCache(projects);
                            // If we updated the cache, make sure we save the contents
                            if(updated) {
                                saveCacheToStorage(ns);
                            }
                        } finally {
                            ns.close();
                        }
                    }
                } finally {
                    storage.close();
                }
            }
            else {
                // Ensure that cache is initialized in memory-only mode
                updateCache(getProjects());
            }
        }
    }

    /**
     * Loads dependency map cache and project timestamps from the provided storage.
     * Dependency cache is ensured to be up to date only if the project timestamps
     * match.
     * <P>
     *  Note that this code does not attempt to sync the file system or perform
     * file comparisons if the timestamps do not match.
     *
     * @param ns The namespace to load values from
     */
    protected void loadDependencyCache(final NameSpace ns) {
        // This stays true when no timestamp record exists, so a stored graph is still loaded in
        // that case. It turns false only on an empty or unreadable record or a mismatching
        // timestamp.
        boolean timestampOK = true;
        if(ns != null) {
            PerformanceLogger.get().startTiming("DependencyCache.loadDependencyCache"
                                                + "#timestamps");
            // Load project timestamps
            byte[] buffer =
                ns.getRecord(timestampsKey);

            // A missing timestamp record skips the whole comparison.
            if(buffer != null) {
                HashMap<String,Long> timestamps = null;
                try {
                    timestamps =
                        (HashMap<String,Long>)TIMESTAMP_MAP_FACTORY.assemble(buffer);
                } catch (AssemblyException e) {
                    logger.log(Level.INFO,
                               "Unable to load project timestamps for " +
                               URLFileSystem.getPlatformPathName(WORKSPACE.getURL()), e);
                }

                // An assembly failure leaves timestamps null, which counts the same as having no
                // timestamps.
                if(timestamps == null || timestamps.isEmpty()) {
                    // No timestamp information
                    timestampOK = false;
                }
                else if(storage != null) {
                    storage.open();
                    try {
                        // Go through stored timestamps, compare with project timestamps
                        for(final String path : timestamps.keySet()) {
                            // A project that cannot be found or created is logged and skipped. It
                            // does not count as a mismatch.
                            try {
                                final Project project =
                                    (Project)NodeFactory.findOrCreate(storage.getURL(path));
                                final long lastTime =
                                    timestamps.get(path).longValue();
                                final long currTime =
                                    project.getTimestamp();

                                // The comparison requires exact equality. A project saved with
                                // 1000 and now reporting 1001 invalidates the whole stored graph.
                                if(lastTime != currTime) {
                                    // Quit if even a single timestamp does not match
                                    timestampOK = false;
                                    break;
                                }
                            } catch(IllegalAccessException iae) {
                                logger.log(Level.INFO, "Unable to load timestamp for a " +
                                           "project in " + URLFileSystem.getPlatformPathName(WORKSPACE.getURL()), iae);
                            } catch(InstantiationException ie) {
                                logger.log(Level.INFO, "Unable to load timestamp for a " +
                                           "project in " + URLFileSystem.getPlatformPathName(WORKSPACE.getURL()), ie);
                            }
                        }
                    } finally {
                        storage.close();
                    }
                }
                else {
                    logger.log(Level.INFO, "Unable to load project timestamps for " +
                               (WORKSPACE == null ? "empty context" :
                                URLFileSystem.getPlatformPathName(WORKSPACE.getURL()))
                               + ". Storage object is null.");
                }
            }
            PerformanceLogger.get().stopTiming("DependencyCache.loadDependencyCache"
                                               + "#timestamps",
                                               "Loaded dependency cache for " +
                                               URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                                               PERFORMANCE_LOGGER_THRESHOLD);

            // On a timestamp mismatch only dirty is set, and the stored graph is not read.
            // updateCache later rebuilds from the live configuration.
            if(!timestampOK) {
                // Mark cache dirty since it is completely out of sync
                // This will trigger dependencies to be recalculated
                dirty = true;
            }
            else if(!loaded) {
                // Load cache
                buffer = ns.getRecord(storageKey);
                // The stored graph is read only once, before the first successful load or build.
                // Later dirty passes with matching timestamps keep dirty set, so the in-memory
                // graph is rebuilt instead.
                if(buffer != null) {
                    boolean loadSuccessful = false;
                    PerformanceLogger.get().startTiming("DependencyCache.loadDependencyCache");
                    try {
                        final Object obj = getStorageFactory().assemble(buffer);

                        loadSuccessful = loadFromStorage(obj);
                    } catch (AssemblyException e) {
                        logger.log(Level.INFO,
                                   "Unable to load dependency cache for " +
                                   URLFileSystem.getPlatformPathName(WORKSPACE.getURL()), e);
                    } finally {
                        // Observers are attached only to the projects the stored graph named.
                        // Projects added since then are caught by hasMissingProjects in update.
                        if(loadSuccessful) {
                            // Set flags and state
                            // Attach observers
                            for(final Project project : observedProjects) {
                                project.attach(projectObserver);
                            }

                            // A successful load stands in for a build. Clearing dirty here makes
                            // updateCache skip the rebuild and the save.
                            dirty = false;
                            loaded = true;
                            PerformanceLogger.get().stopTiming("DependencyCache.loadDependencyCache",
                                                               "Loaded dependency cache for " +
                                                               URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                                                               PERFORMANCE_LOGGER_THRESHOLD);
                        }
                        else {
                            PerformanceLogger.get().stopTiming("DependencyCache.loadDependencyCache",
                                                               null);
                        }
                    }
                }
            }
        }
    }


    /**
     * Load values from the given transient storage object.
     *
     * @param obj The storage object
     * @return {@code true} if loading was successful
     */
    protected boolean loadFromStorage(final Object obj) {
        // The wrapper is expected to be what STORAGE_FACTORY assembles, with up at index 0 and
        // down at index 1.
        final DependencyCacheStorage data = (DependencyCacheStorage)obj;

        boolean loadSuccessful = false;
        if(storage != null) {
            // Since we are converting from String to Project
            storage.open();
            try {
                // Load contents into properties
                up.clear();
                down.clear();
                // Paths are resolved against storage, so this must run while storage is open.
                // Index 0 must stay up and index 1 down, matching saveToStorage.
                getProjectDependencyMap((HashMap<String,Collection<String>>)
                                        data.entries[0], up);
                getProjectDependencyMap((HashMap<String,Collection<String>>)
                                        data.entries[1], down);
                loadSuccessful = true;
            } catch(IllegalAccessException iae) {
                logger.log(Level.INFO,
                           "Unable to load dependency cache from storage for " +
                           URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                           iae);
            } catch(InstantiationException ie) {
                logger.log(Level.INFO,
                           "Unable to load dependency cache from storage for " +
                           URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                           ie);
            } finally {
                storage.close();
                // A failure partway through leaves neither map half filled.
                if(!loadSuccessful) {
                    up.clear();
                    down.clear();
                }
            }
        }
        else {
            logger.log(Level.INFO,
                       "Unable to load dependency cache from storage for " +
                       (WORKSPACE == null ? "empty context" :
                        URLFileSystem.getPlatformPathName(WORKSPACE.getURL())) + ". Storage " +
                       "object is null.");
        }
        return loadSuccessful;
    }


    /**
     * Save dependency cache in the given namespace.
     *
     * @param ns The namespace to save to
     */
    protected void saveCacheToStorage(final NameSpace ns) {
        if(ns != null) {
            try {
                PerformanceLogger.get().startTiming("DependencyCache.saveCacheToStorage");
                final byte[] buffer =
                    getStorageFactory().disassemble(saveToStorage());
                // The graph record is written before the timestamps. Both are flushed together
                // below.
                ns.putRecord(storageKey, buffer);

                // Save timestamps
                final HashMap<String,Long> timestamps =
                    new HashMap<String,Long>();
                // Timestamps come from the keys of both maps. Every workspace project gets an
                // entry because updateCache gives each one keys, even without links. A project in
                // both maps is written twice with the same value.
                for(final Project key : up.keySet()) {
                    timestamps.put(storage.getRelativePath(key.getURL()),
                                   Long.valueOf(key.getTimestamp()));
                }
                for(final Project key : down.keySet()) {
                    timestamps.put(storage.getRelativePath(key.getURL()),
                                   Long.valueOf(key.getTimestamp()));
                }

                final byte[] tsBuffer =
                    TIMESTAMP_MAP_FACTORY.disassemble(timestamps);
                ns.putRecord(timestampsKey, tsBuffer);
                // Without this flush the records put above are not guaranteed to reach storage.
                ns.flush();
            }
            catch (AssemblyException e) {
                logger.log(Level.INFO,
                           "Unable to save dependency cache for " +
                           URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                           e);
            } finally {
                PerformanceLogger.get().stopTiming("DependencyCache.saveCacheToStorage",
                                                   "Saved dependency cache for " +
                                                   URLFileSystem.getPlatformPathName(WORKSPACE.getURL()),
                                                   PERFORMANCE_LOGGER_THRESHOLD);
            }
        }
    }

    /**
     * Convert the given path to dependencies mapping into a project to dependency
     * mapping.
     *
     * @param source The source hash map (String,Collection) to convert
     * @param map The output map in which the dependencies should be stored
     * @throws IllegalAccessException if the anchor project is not accessible
     * @throws InstantiationException if the anchor project was not loaded
     */
    private void getProjectDependencyMap(final HashMap<String,Collection<String>> source,
                                         final HashMap<Project,Collection<Project>> map)
            throws IllegalAccessException, InstantiationException {
        // Map each anchor project to its set of dependencies
        for(final String projectPath : source.keySet()) {
            // Stored keys are paths relative to storage. They are turned back into nodes with
            // findOrCreate, which may create a project node that is not open.
            final Project proj =
                (Project)NodeFactory.findOrCreate(storage.getURL(projectPath));
            // Create collection of dependencies
            final Collection<String> dependencies = source.get(projectPath);
            // The list is a fresh ArrayList, so updateCache and later loads never share it with
            // the assembled data.
            final Collection<Project> projDependencies = new ArrayList<Project>();
            for(final String path : dependencies) {
                projDependencies.add((Project)NodeFactory.findOrCreate(storage.getURL(path)));
            }
            // Add mapping
            map.put(proj, projDependencies);
            // Track projects
            observedProjects.add(proj);
        }
    }

    /**
     * Convert the given dependency map from project to dependencies into a path
     * to dependency mapping.
     *
     * @param map The source map to convert
     * @return The converted value
     */
    private HashMap<String,Collection<String>> getStringDependencyMap(final HashMap<Project,Collection<Project>> map) {
        final HashMap<String,Collection<String>> pathMap =
            new HashMap<String,Collection<String>>();
        for(final Project proj : map.keySet()) {
            final Collection<Project> dependencies = map.get(proj);
            final Collection<String> projects = new ArrayList<String>();
            for(final Project dep : dependencies) {
                projects.add(storage.getRelativePath(dep.getURL()));
            }
            // Keys and values are stored as paths relative to storage, which is the form
            // getProjectDependencyMap reads back.
            pathMap.put(storage.getRelativePath(proj.getURL()), projects);
        }
        return pathMap;
    }

    /**
     * Get dependency cache as transient storage object.
     *
     * @return Transient storage object containing dependency cache
     */
    protected Object saveToStorage() {
        HashMap<String,Collection<String>> upDependencies = null;
        HashMap<String,Collection<String>> downDependencies = null;
        if(storage != null) {
            // Convert current project maps to persistence storage
            storage.open();
            try {
                upDependencies = getStringDependencyMap(this.up);
                downDependencies = getStringDependencyMap(this.down);
            } finally {
                storage.close();
            }
        }

        // Fall back to empty maps
        if(upDependencies == null) {
            // With no storage an empty graph is still written. The stored record then always has
            // both maps.
            upDependencies = new HashMap<String,Collection<String>>();
        }
        if(downDependencies == null) {
            downDependencies = new HashMap<String,Collection<String>>();
        }

        // Store dependency map to storage
        final HashMap[] maps = new HashMap[] { upDependencies, downDependencies };
        // The array order is the on-disk contract: up first, down second.
        return new DependencyCacheStorage(maps);
    }

    /**
     * Gets the factory for dependency cache storage.
     *
     * @return Assembly factory for dependency cache storage
     */
    protected AssemblyFactory getStorageFactory() {
        return STORAGE_FACTORY;
    }


    /**
     * Gets an unmodifiable collection of upstream projects in the current context, or null
     * if no upstream dependencies could be found.
     * @param project Project for which to derive upstream projects
     * @return list Collection of Project objects
     * @throws InterruptedException Thrown if update was interrupted
     */
    public synchronized Collection<Project> getUpstreamProjects(final Project project)
            throws InterruptedException {
        update();
        final Collection<Project> upList = up.get(project);
        // Callers get null, never an empty collection, both for unknown projects and for projects
        // without links.
        if((upList == null) || upList.isEmpty()) {
            return null;
        }

        // A rebuild puts fresh lists in the maps and never appends to old ones. A returned view
        // therefore keeps showing the graph as it was when returned.
        return Collections.unmodifiableCollection(upList);
    }

    /**
     * Gets an unmodifiable collection of downstream projects in the current context, or null
     * if no down stream dependencies could be found.
     * @param project Project for which to derive downstream projects.
     * @return list Collection of Project objects
     * @throws InterruptedException Thrown if update was interrupted
     */
    public synchronized Collection<Project> getDownstreamProjects(final Project project)
            throws InterruptedException {
        update();
        final Collection<Project> downList = down.get(project);
        if((downList == null) || downList.isEmpty()) {
            return null;
        }

        return Collections.unmodifiableCollection(downList);
    }

    /**
     * Only observers are detached here. The maps are left as they are, and the instance is already
     * out of INSTANCES.
     */
    private void dispose() {
        // Detach Observers
        if(WORKSPACE != null) {
            WORKSPACE.detach(workspaceObserver);
        }
        for(final Project project : observedProjects) {
            project.detach(projectObserver);
        }
    }

    private synchronized boolean updateCache(final Collection<Project> projects)
            throws InterruptedException {
        // Returns true only when a rebuild ran. update uses that to decide whether to save.
        if(dirty) {
            PerformanceLogger.get().startTiming("DependencyCache.update");
            try {
                // close previous observers
                for(final Project project : observedProjects) {
                    // Observers are detached before observedProjects is cleared, or projects
                    // dropped from the graph would keep notifying this cache.
                    project.detach(projectObserver);
                }
                // clear collections
                observedProjects.clear();
                up.clear();
                down.clear();
                // start a new graph
                observedProjects.addAll(projects);
                // The walk is breadth first over the workspace projects. Seeding observedProjects
                // first stops workspace projects from being queued a second time when another
                // project depends on them.
                LinkedList<Project> q = new LinkedList<Project>(projects);
                // walk
                while(!q.isEmpty()) {
                    // Thread.interrupted clears the interrupt flag. The thrown exception leaves
                    // dirty true and the maps partly built, so the next reader rebuilds.
                    if(Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    // get next project and attach
                    Project project = q.removeFirst();
                    // Every project reached in the walk gets the observer, including projects
                    // outside the workspace found only as dependencies.
                    project.attach(projectObserver);
                    // find all dependencies of this project
                    Collection<Project> upList = up.get(project);
                    // Both directions are written in the same step, so up and down stay exact
                    // mirrors. For A -> B, A's up list gains B and B's down list gains A.
                    for(Project dependency : getDependencies(project)) {
                        if(upList == null) {
                            // new node
                            upList = new ArrayList<Project>();
                            up.put(project, upList);
                        }
                        // add dependency link
                        upList.add(dependency);
                        // add intercept collection
                        Collection<Project> downList = down.get(dependency);
                        if(downList == null) {
                            // new node
                            downList = new ArrayList<Project>();
                            down.put(dependency, downList);
                        }
                        // add intercept link
                        downList.add(project);
                        // if this dependency was not known about..add the node to the queue
                        if(!observedProjects.contains(dependency)) {
                            // A project outside the workspace is walked once. Its own dependencies
                            // are then added to the graph too.
                            observedProjects.add(dependency);
                            q.add(dependency);
                        }
                    }
                }
                // Make sure that each project has an entry
                for(Project project : projects) {
                    // Include upstream entry
                    if(!up.containsKey(project)) {
                        // Workspace projects without links still get empty entries. This keeps
                        // hasMissingProjects from flagging them, and makes saveCacheToStorage
                        // record their timestamps.
                        up.put(project, new ArrayList<Project>());
                    }
                    // Include downstream entry
                    if(!down.containsKey(project)) {
                        down.put(project, new ArrayList<Project>());
                    }
                }
                // update flags
                loaded = true;
                // Flags change only after a full walk. An interrupt or exception leaves dirty set.
                dirty = false;
            } finally {
                PerformanceLogger.get().stopTiming("DependencyCache.update",
                                                   "Built dependency cache for " +
                                                   (WORKSPACE == null ? "empty context" :
                                                    WORKSPACE.getShortLabel()));
            }
            return true;
        }
        return false;
    }

    /**
     * Checks whether the provided list of projects matches the information known
     * in the cache.
     *
     * @param projects Current list of projects
     * @return {@code true} if there is at least one missing project
     */
    private boolean hasMissingProjects(final Collection<Project> projects) {
        // Perform a quick check against the cached dependency map values
        // Search the provided project list for any not accounted for
        for(final Project project : projects) {
            // Only projects new to the cache are detected. A cached project that left the
            // workspace does not count here; WorkspaceObserver marks dirty for that case.
            if(!(up.containsKey(project) || down.containsKey(project))) {
                return true;
            }
        }
        return false;
    }


    private Collection<Project> getProjects() {
        // Without a workspace the graph is empty. The getters then return null for every project.
        if(WORKSPACE == null) {
            return Collections.emptySet();
        }
        // get projects from context
        final ArrayList<Project> projects = new ArrayList<Project>();
        // Only direct children that are Project instances count as roots of the graph.
        for(Iterator iterator = WORKSPACE.getChildren(); iterator.hasNext(); ) {
            final Object child = iterator.next();
            if(child instanceof Project) {
                projects.add((Project)child);
            }
        }
        return projects;
    }

    private Collection<Project> getDependencies(Project project) {
        // get dependencies for project
        ArrayList<Project> dependencies = new ArrayList<Project>();
        // get the configuration and all dependencies
        DependencyConfiguration dc = DependencyConfiguration.getInstance(project);
        for(Iterator iterator = dc.getDependencies(); iterator.hasNext(); ) {
            // get dependenceItem
            final Dependable dependable = (Dependable)iterator.next();
            // extract the source and resolve it to a node
            final Element source = dependable.getSource();
            // Only dependencies whose source is a Project become graph links. Other dependable
            // sources are ignored.
            if(source instanceof Project) {
                dependencies.add((Project)source);
            }
        }
        return dependencies;
    }

    private static class WorkspaceListener extends NodeListener {
        @Override
        public void nodeClosed(NodeEvent event) {
            final Workspace workspace =
                (Workspace)event.getNode();
            // clean up cache
            synchronized(INSTANCES) {
                // Removing under the INSTANCES lock means a later getInstance for this workspace
                // builds a fresh cache.
                DependencyCache instance =
                    INSTANCES.remove(workspace);
                if(instance != null) {
                    instance.dispose();
                }
            }
        }
    }

    /**
     * One static listener serves every cache. It fires only on changes under the dependencyList
     * key of DependencyConfiguration.
     */
    private static class DependencyListener extends ProjectChangeListener {
        @Override
        public void projectPropertiesChanged(ProjectChangeEvent pce) {
            final Project project = pce.getProject();
            // check to see if changed project is part of a dependency configuration for a cache
            synchronized(INSTANCES) {
                for(final Map.Entry<Workspace,DependencyCache> entry : INSTANCES.entrySet()) {
                    final DependencyCache instance = entry.getValue();
                    // Only caches that already track the changed project are marked dirty. The
                    // cache's own lock makes the mark wait for a rebuild under way, so the end of
                    // that rebuild does not clear it.
                    synchronized(instance) {
                        if(instance.observedProjects.contains(project)) {
                            instance.dirty = true;
                        }
                    }
                }
            }
        }
    }

    /** Observer on the workspace. */
    private class WorkspaceObserver implements Observer {
        public void update(Object reporter, UpdateMessage message) {
            final int id = message.getMessageID();
            // A reload of the workspace invalidates the whole graph.
            if(id == UpdateMessage.OBJECT_RELOADED) {
                // something happened that makes us reset
                dirty = true;
            }
            else if(id == UpdateMessage.CHILD_ADDED) {
                // Adding or removing children that are not projects leaves the cache clean. One
                // project is enough to mark it dirty.
                for(Object o : message.getAddObjects()) {
                    if(o instanceof Project) {
                        // a project was added to the context
                        dirty = true;
                        break;
                    }
                }
            }
            else if(id == UpdateMessage.CHILD_REMOVED) {
                for(Object o : message.getRemoveObjects()) {
                    if(o instanceof Project) {
                        // a project was removed from the context
                        dirty = true;
                        break;
                    }
                }
            }
        }
    }

    /** Observers on individual projects. */
    private class ProjectObserver implements Observer {
        public void update(Object reporter, UpdateMessage message) {
            int id = message.getMessageID();
            // Only a reload of an observed project marks the cache dirty. Dependency-list edits
            // arrive through DependencyListener instead.
            if(id == UpdateMessage.OBJECT_RELOADED) {
                // something happened that makes us reset
                dirty = true;
            }
        }
    }


    /** Wrapper object for dependency cache storage object. */
    protected static class DependencyCacheStorage {
        /** Collection of entities to save/load. */
        protected Object[] entries;

        /** Creates a new storage object with the given entries. */
        public DependencyCacheStorage(Object entries[])
        {
          // The array is kept as given, with index 0 holding up and index 1 holding down.
          this.entries = entries;
        }
    }


    /** Assembler/disassembler for transient dependency cache storage object. */
    protected class DependencyCacheStorageFactory
            extends ObjectFactory {
        /** Gets the unique code for DependencyCacheStorage. */
        public byte getObjectCode() {
            return STORAGE_CODE;
        }

        /** Assembles the DependencyCacheStorage object. */
        public Object assembleImpl(DataInput in)
                throws IOException, AssemblyException {
            // Reads the two maps in the order disassembleImpl wrote them.
            return new DependencyCacheStorage((Object[])MAP_ARRAY_FACTORY.assemble(in));
        }

        /** Disassembles the DependencyCacheStorage object. */
        public void disassembleImpl(Object obj,
                                    DataOutput out)
        throws IOException, ClassCastException, AssemblyException {
            MAP_ARRAY_FACTORY.disassemble(((DependencyCacheStorage)obj).entries, out);
        }
    }

    /**
     * Stores any Collection as an object array and reads it back as a mutable ArrayList.
     */
    private final class CollectionFactory
        extends ObjectFactory
    {
        private AssemblyFactory _arrayFactory;

        public CollectionFactory(final AssemblyFactory objectFactory) {
            _arrayFactory = new ObjectArrayFactory(objectFactory);
        }

        public byte getObjectCode() {
            return COLLECTION_CODE;
        }

        public Object assembleImpl(final DataInput in)
                throws IOException, AssemblyException {
            // Copying out of Arrays.asList gives a list that can grow, which Arrays.asList alone
            // cannot.
            return new ArrayList<Object>(Arrays.asList((Object[])_arrayFactory.assemble(in)));
        }

        public void disassembleImpl(final Object obj, final DataOutput out)
            throws IOException, ClassCastException, AssemblyException {
            // Elements are written in the collection's iteration order.
            _arrayFactory.disassemble(((Collection)obj).toArray(), out);
        }
    }


    /** Assembler to store timestamps values. */
    protected static class TimestampFactory extends ObjectFactory {
        /** Gets the unique code for Long typed timestamps. */
        public byte getObjectCode() {
            return TIMESTAMP_STORAGE_CODE;
        }

        /** Assembles the timestamp object. */
        public Object assembleImpl(DataInput in)
                throws IOException, AssemblyException {
            return Long.valueOf(in.readLong());
        }

        /** Disassembles the timestamp object. */
        public void disassembleImpl(Object obj,
                                    DataOutput out)
        throws IOException, ClassCastException, AssemblyException {
            // DataOutput.writeLong writes eight bytes, high byte first, and readLong above reads
            // them back in the same order.
            out.writeLong(((Long)obj).longValue());
        }
    }
}
