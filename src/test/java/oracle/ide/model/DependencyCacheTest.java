/*
 * Writes a three-project workspace into a fresh temporary folder before each test, then checks
 * DependencyCache answers against it: upstream and downstream lists, following edits, reloads,
 * reopening, stored records and their timestamps, bad records, interrupts and a concurrent
 * updater. The up and down helpers fetch the cache for the current workspace on every call and
 * reduce results to file names. reopen closes the workspace, so NodeFactory makes a new Workspace
 * node for the same file while the records stored beside it stay on disk.
 */
package oracle.ide.model;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import oracle.ide.Context;
import oracle.ide.persistence.NameSpace;
import oracle.ide.persistence.Storage;
import oracle.ide.persistence.Storages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/** The jobs of DependencyCache on workspace and project files written to a temporary folder. */
public class DependencyCacheTest {
    /**
     * Each test gets its own folder, so the app.jws.storage folder beside app.jws starts empty.
     * NodeFactory's static map also sees new URLs and so makes new nodes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Workspace workspace;

    /**
     * The first argument of write names the file and the rest are its lines, each a path relative
     * to that file's folder.
     */
    @Before
    public void writeSampleWorkspace() throws Exception {
        // app depends on lib and util, lib on util, util on nothing
        write("app.jws", "app.jpr", "lib.jpr", "util.jpr");
        write("app.jpr", "lib.jpr", "util.jpr");
        write("lib.jpr", "util.jpr");
        write("util.jpr");
        workspace = (Workspace)NodeFactory.findOrCreate(url("app.jws"));
    }

    @Test
    public void upstreamProjects() throws Exception {
        assertEquals(asList("lib.jpr", "util.jpr"), up("app.jpr"));
        // A project with nothing upstream is expected to give null, not an empty list.
        assertNull(up("util.jpr"));
    }

    @Test
    public void directUpdateWaitsForQueryOnOtherThread() throws Exception {
        final DependencyCache cache = DependencyCache.getInstance(new Context(workspace));
        final AtomicBoolean done = new AtomicBoolean();
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        // Failures on this thread are caught into failure, since an assertion error there would
        // not fail the test by itself.
        final Thread updater = new Thread(() -> {
            try {
                while(!done.get()) {
                    project("lib.jpr").reload();
                    cache.update();
                }
            } catch(Throwable t) {
                failure.set(t);
            }
        });
        updater.start();
        try {
            // The loop stops at 300 rounds, or earlier once the updater has failed.
            for(int i = 0; i < 300 && failure.get() == null; i++) {
                project("app.jpr").reload();
                assertEquals(asList("lib.jpr", "util.jpr"), up("app.jpr"));
            }
        } finally {
            done.set(true);
            // Joining before the final check makes sure that the updater's last failure, if any,
            // is seen.
            updater.join();
        }
        assertNull(failure.get());
    }

    @Test
    public void downstreamProjects() throws Exception {
        assertEquals(asList("app.jpr", "lib.jpr"), down("util.jpr"));
        assertNull(down("app.jpr"));
    }

    @Test
    public void storedGraphIsReadBackWhileTimestampsMatch() throws Exception {
        assertEquals(asList("util.jpr"), up("lib.jpr"));
        // Passing no lines empties lib.jpr while keeping its old time, so only the stored graph
        // can still say util.jpr.
        final long time = rewriteKeepingTime("lib.jpr");
        reopen();
        assertEquals(asList("util.jpr"), up("lib.jpr"));
        // Moving the time two seconds later makes the stored timestamp differ, so the cache is
        // expected to read the now empty file and answer null.
        file("lib.jpr").setLastModified(time + 2000);
        reopen();
        assertNull(up("lib.jpr"));
    }

    @Test
    public void changesAreFollowed() throws Exception {
        assertNull(up("util.jpr"));
        // setDependencies rewrites util.jpr to list base.jpr and fires the change under the
        // DependencyConfiguration key; base.jpr need not exist or be in the workspace.
        DependencyConfiguration.getInstance(project("util.jpr"))
            .setDependencies(asList(project("base.jpr")));
        assertEquals(asList("base.jpr"), up("util.jpr"));

        write("tool.jpr", "app.jpr");
        workspace.add(project("tool.jpr"));
        assertEquals(asList("tool.jpr"), down("app.jpr"));
        workspace.remove(project("tool.jpr"));
        assertNull(down("app.jpr"));

        // This writes the file behind the node's back, so only the reload notice tells the cache
        // of the change.
        write("app.jpr", "lib.jpr");
        project("app.jpr").reload();
        assertEquals(asList("lib.jpr"), up("app.jpr"));

        // tool.jpr still lists app.jpr from the earlier write, so listing it again in the
        // workspace file makes it downstream of app once more.
        write("app.jws", "app.jpr", "lib.jpr", "util.jpr", "tool.jpr");
        workspace.reload();
        assertEquals(asList("tool.jpr"), down("app.jpr"));
    }

    @Test
    public void closedWorkspaceGetsNewCache() {
        final DependencyCache cache = DependencyCache.getInstance(new Context(workspace));
        assertSame(cache, DependencyCache.getInstance(new Context(workspace)));
        workspace.close();
        // The same Workspace object is passed after close, so the test expects close itself to
        // drop the cache.
        assertNotSame(cache, DependencyCache.getInstance(new Context(workspace)));
    }

    @Test
    public void projectOutsideWorkspaceIsWalkedAndOtherFilesLeftOut() throws Exception {
        // ext.jar becomes a plain Node, not a Project, and is expected to be left out; ext.jpr is
        // not in the workspace yet is still walked.
        write("app.jpr", "ext/ext.jpr", "ext/ext.jar");
        write("ext/ext.jpr", "../util.jpr");
        assertEquals(asList("ext.jpr"), up("app.jpr"));
        assertEquals(asList("util.jpr"), up("ext/ext.jpr"));
    }

    @Test
    public void contextWithoutWorkspaceAnswersNull() throws Exception {
        final DependencyCache cache = DependencyCache.getInstance(new Context(null));
        assertNull(cache.getUpstreamProjects(project("app.jpr")));
        assertNull(cache.getDownstreamProjects(project("util.jpr")));
    }

    @Test
    public void unreadableRecordsArePassedOverAndGraphRebuilt() throws Exception {
        assertEquals(asList("util.jpr"), up("lib.jpr"));
        rewriteKeepingTime("lib.jpr");
        // NameSpace.getRecord only returns bytes written under the same version, so the bad record
        // is put with version 1 in the cache's name space.
        putRecord("depcache", new byte[] { 1, 2, 3 });
        reopen();
        assertNull(up("lib.jpr"));

        // Here lib.jpr keeps its old time but again lists util.jpr, so a correct answer shows the
        // graph was rebuilt from the files.
        rewriteKeepingTime("lib.jpr", "util.jpr");
        putRecord("deptimestamps", new byte[] { 1, 2, 3 });
        reopen();
        assertEquals(asList("util.jpr"), up("lib.jpr"));
    }

    @Test
    public void projectListedAfterStoreMakesRebuild() throws Exception {
        assertEquals(asList("app.jpr", "lib.jpr"), down("util.jpr"));
        write("tool.jpr", "util.jpr");
        write("app.jws", "app.jpr", "lib.jpr", "util.jpr", "tool.jpr");
        reopen();
        assertEquals(asList("app.jpr", "lib.jpr", "tool.jpr"), down("util.jpr"));
    }

    @Test
    public void interruptedQueryThrowsAndNextQueryRebuilds() throws Exception {
        // With the interrupt flag set, the first query is expected to throw; the following query
        // is expected to answer correctly.
        Thread.currentThread().interrupt();
        try {
            up("app.jpr");
            fail("an interrupted query on a dirty cache answered");
        } catch(InterruptedException expected) {
            // the cache stays dirty
        }
        assertEquals(asList("lib.jpr", "util.jpr"), up("app.jpr"));
    }

    private List<String> up(final String name) throws Exception {
        return labels(DependencyCache.getInstance(new Context(workspace))
                      .getUpstreamProjects(project(name)));
    }

    private List<String> down(final String name) throws Exception {
        return labels(DependencyCache.getInstance(new Context(workspace))
                      .getDownstreamProjects(project(name)));
    }

    /**
     * null is kept rather than turned into an empty list, so that assertNull can check the cache's
     * answer.
     */
    private static List<String> labels(final Collection<Project> projects) {
        if(projects == null) {
            return null;
        }
        final List<String> labels = new ArrayList<String>();
        for(final Project project : projects) {
            labels.add(project.getShortLabel());
        }
        return labels;
    }

    private void reopen() throws Exception {
        workspace.close();
        workspace = (Workspace)NodeFactory.findOrCreate(url("app.jws"));
    }

    /** Rewrites a file and sets its last-modified time back; returns that time. */
    private long rewriteKeepingTime(final String name, final String... lines) throws Exception {
        // Restoring the time after writing makes the cache's timestamp comparison see the file as
        // unchanged.
        final long time = file(name).lastModified();
        write(name, lines);
        file(name).setLastModified(time);
        return time;
    }

    private void putRecord(final String key, final byte[] bytes) {
        final Storage storage = Storages.getApplicationStorage(workspace);
        // getNameSpace throws unless the storage is open, and flush writes the version number and
        // then the bytes.
        storage.open();
        try {
            final NameSpace ns = storage.getNameSpace(DependencyCache.NAMESPACE_KEY, 1);
            ns.putRecord(key, bytes);
            ns.flush();
        } finally {
            storage.close();
        }
    }

    private void write(final String name, final String... lines) throws Exception {
        file(name).getParentFile().mkdirs();
        // Files.write ends each line with a separator, and no lines give an empty file; mkdirs
        // above is needed for ext/ paths.
        Files.write(file(name).toPath(), Arrays.asList(lines));
    }

    private Project project(final String name) throws Exception {
        return (Project)NodeFactory.findOrCreate(url(name));
    }

    private File file(final String name) {
        return new File(folder.getRoot(), name);
    }

    private URL url(final String name) throws Exception {
        // Normalizing gives the same URL text that getListedNodes builds, so the test and the
        // cache share one node per file.
        return file(name).toPath().normalize().toUri().toURL();
    }
}
