package cern.fesa.control.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cern.fesa.model.type.ProjectType;
import cern.fesa.stubs.StubServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.transport.URIish;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GitUtils on repositories made here: a working project, a bare repository as its origin, a clone,
 * and a git daemon on loopback for the remote checks.
 */
public class GitUtilsTest {

	@ClassRule
	public static TemporaryFolder serverStore = new TemporaryFolder();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static StubServer server;

	/** The git server stand-in, set before GitUtils reads its URL. */
	@BeforeClass
	public static void startServer() throws IOException {
		// Started once for the class and set before GitUtils reads the URL; only the one user with
		// password pw can log in.
		server = new StubServer(serverStore.getRoot(), Map.of("ann", "pw"));
		System.setProperty("fesa.git.url", "http://127.0.0.1:" + server.start());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	/** A class project with one commit and user settings. */
	private File project(String name) throws IOException {
		File root = tmp.newFolder(name);
		// The repository that init returns is closed at once, because the later calls open the
		// project again by path.
		GitUtils.initGitRepository(root).close();
		GitUtils.setUserInfo(root, "ann", "ann@lab.example");
		write(new File(root, "src/" + name + ".design"), "<equipment-model/>");
		for (String folder : new String[] { "Common", "RealTime/UserCode", "Server/UserCode" }) {
			new File(root, "src/" + name + "/" + folder).mkdirs();
		}
		// Ignore settings are written before the first commit, yet the test later finds .gitignore
		// untracked, so that commit leaves it out.
		GitUtils.configureGitIgnoreSettings(root, name, ProjectType.CLASS_PROJECT);
		GitUtils.commit(root, "first");
		return root;
	}

	private static String log(File root) throws Exception {
		try (Git git = Git.open(root)) {
			// The log starts with the newest commit, so this is the message of HEAD.
			return git.log().call().iterator().next().getFullMessage();
		}
	}

	@Test
	public void localRepository() throws Exception {
		File root = project("MyClass");
		// The file has CRLF line ends, so each LF in IGNORE is turned into CRLF for the
		// comparison.
		assertEquals(GitUtils.IGNORE.replace("\n", "\r\n"), Files.readString(new File(root, ".gitignore").toPath()));
		assertEquals("first", log(root));
		assertEquals("ann", GitUtils.getUserInfo(root).get("name"));
		assertEquals("ann@lab.example", GitUtils.getEmailFromProjectGitConfig(root));
		// A full SHA-1 commit ID written in hex has 40 characters.
		assertEquals(40, GitUtils.getLastCommitID(root).length());
		// the design file and the three kept folders are committed, .gitignore is not
		assertEquals(Arrays.asList(new File(root, ".gitignore")), GitUtils.getUntrackedFiles(root));

		write(new File(root, "src/MyClass.design"), "<equipment-model></equipment-model>");
		write(new File(root, "new.txt"), "n");
		GitUtils.addFile(root, "new.txt");
		assertEquals(Arrays.asList(new File(root, "new.txt")), GitUtils.getAddedFiles(root));
		// The paths are relative to the repository: the added file, the edited design and the
		// still untracked .gitignore.
		assertEquals(Set.of("new.txt", "src/MyClass.design", ".gitignore"), GitUtils.getChanges(root));
		GitUtils.addAll(root, "MyClass");
		GitUtils.commit(root, "second");
		// After addAll and the commit, only .gitignore is still reported, since it was never
		// added.
		assertEquals(Arrays.asList(new File(root, ".gitignore")), GitUtils.getStatus(root));

		// configureIgnore only appends what is missing
		write(new File(root, ".gitignore"), "own\r\nbin\r\n");
		GitUtils.configureIgnore(root);
		GitUtils.configureIgnore(root);
		// The result is own followed by IGNORE once: the bin line already there was not doubled,
		// and the second call changed nothing.
		assertEquals("own\r\n" + GitUtils.IGNORE.replace("\n", "\r\n"),
				Files.readString(new File(root, ".gitignore").toPath()));

		GitUtils.createBranch(root, "dev");
		GitUtils.switchToBranch(root, "dev");
		assertEquals("dev", GitUtils.getCurrentBranch(root));
		GitUtils.removeFile(root, "new.txt");
		String before = GitUtils.getLastCommitID(root);
		GitUtils.commitAll(root, "all changes");
		// commitAll also records the removal, and the file is gone from the working tree.
		assertFalse(new File(root, "new.txt").exists());
		assertEquals("all changes", log(root));

		// with two commits or more the tag ends up annotated on HEAD
		GitUtils.createTag(root, "v1");
		try (Repository repo = GitUtils.getRepository(root.getAbsolutePath())) {
			assertEquals(repo.resolve("HEAD"), repo.getRefDatabase().peel(repo.exactRef("refs/tags/v1")).getPeeledObjectId());
			// commitAll made one commit
			assertEquals(before, repo.resolve("HEAD^").getName());
		}
	}

	@Test
	public void tagOnFirstCommit() throws Exception {
		File root = project("One");
		GitUtils.createTag(root, "v1");
		try (Repository repo = GitUtils.getRepository(root.getAbsolutePath())) {
			// With a single commit the tag still peels to HEAD.
			assertEquals(repo.resolve("HEAD"), repo.getRefDatabase().peel(repo.exactRef("refs/tags/v1")).getPeeledObjectId());
		}
	}

	@Test
	public void createBranchRecreatesAtHead() throws Exception {
		File root = project("Branches");
		GitUtils.createBranch(root, "dev");
		String first = GitUtils.getLastCommitID(root);
		write(new File(root, "a.txt"), "a");
		GitUtils.addFile(root, "a.txt");
		GitUtils.commit(root, "second");
		// Creating a branch that already exists moves it to HEAD rather than failing; before, it
		// pointed at the first commit.
		GitUtils.createBranch(root, "dev");
		try (Repository repo = GitUtils.getRepository(root.getAbsolutePath())) {
			assertFalse(first.equals(repo.resolve("dev").getName()));
			assertEquals(repo.resolve("HEAD"), repo.resolve("dev"));
		}
	}

	@Test
	public void remoteRepository() throws Exception {
		File root = project("Remote");
		File bare = new File(tmp.getRoot(), "Remote.git");
		Git.init().setBare(true).setDirectory(bare).call().close();
		// A plain local path serves as the remote URL.
		String url = bare.getAbsolutePath();
		GitUtils.setRemoteRepositoryURL(root, url);
		GitUtils.configureGitRemoteSettings(root, url);
		assertEquals(url, GitUtils.getOriginFromProjectGitConfig(root));
		GitUtils.createBranch(root, "dev");
		GitUtils.pushToRemote(root, "ann", "pw");
		// After the push the remote holds both branches, dev and master.
		assertEquals(Arrays.asList("dev", "master"), GitUtils.listAllRemoteBranches(root));

		File copy = new File(tmp.getRoot(), "Copy");
		GitUtils.clone(copy, url, "ann", "pw");
		assertEquals("first", log(copy));
		write(new File(root, "b.txt"), "b");
		GitUtils.addFile(root, "b.txt");
		GitUtils.commit(root, "second");
		GitUtils.pushToRemote(root, "ann", "pw");
		// update brings the second commit into the clone.
		GitUtils.update(copy, "ann", "pw");
		assertTrue(new File(copy, "b.txt").exists());

		// a local master exists already: it is checked out
		GitUtils.switchToBranch(root, "dev");
		assertEquals("master", GitUtils.switchToMasterBranch(root));
		GitUtils.deleteBranch(root, "dev", true);
		// Deleting with the flag set also removes dev on the remote, which leaves only master.
		assertEquals(Arrays.asList("master"), GitUtils.listAllRemoteBranches(root));

		assertTrue(GitUtils.isValidRepository(root, new URIish(new File(root, ".git").getAbsolutePath())));
		// A path that holds no repository is reported as invalid rather than throwing.
		assertFalse(GitUtils.isValidRepository(root, new URIish(new File(tmp.getRoot(), "none").getAbsolutePath())));
		// no password in the project's git config yet
		assertFalse(GitUtils.isValidRepository(root, new URIish("git://127.0.0.1:1/Remote.git")));
		StoredConfig config = GitUtils.getRepository(root.getAbsolutePath()).getConfig();
		// The password is written to the project's repository config and saved to disk.
		config.setString("user", null, "password", "pw");
		config.save();
		// each credential check removes its clone, so a second check passes too
		for (int i = 0; i < 2; i++) {
			assertTrue(GitUtils.checkCredentials(root, url, "ann", "pw"));
			assertTrue(GitUtils.checkCredentials(root));
		}
		// No Remote folder is left in the working directory after the checks.
		assertFalse(new File("Remote").exists());
		int port;
		// Port 0 gets a free port, which is released on close so that the daemon can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// The daemon exports every repository under the temporary root, with that root as base
		// path, so /Remote.git names the bare repository made above.
		Process daemon = new ProcessBuilder("git", "daemon", "--reuseaddr", "--listen=127.0.0.1", "--port=" + port,
				"--export-all", "--base-path=" + tmp.getRoot(), tmp.getRoot().getAbsolutePath()).inheritIO().start();
		try {
			// Waits up to 100 tries of 50 ms until the daemon accepts connections.
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (IOException e) {
					Thread.sleep(50);
				}
			}
			assertTrue(GitUtils.isValidRepository(root, new URIish("git://127.0.0.1:" + port + "/Remote.git")));
			assertFalse(GitUtils.isValidRepository(root, new URIish("git://127.0.0.1:" + port + "/None.git")));
		} finally {
			// The daemon is stopped and waited for even when an assertion fails.
			daemon.destroy();
			daemon.waitFor();
		}
	}

	@Test
	public void createRemoteOnServer() throws Exception {
		File root = project("ServerClass");
		// A path inside the store the server serves; the checks below look for the repository
		// there.
		File remote = new File(serverStore.getRoot(), "git/fesa-classes/ServerClass.git");
		GitUtils.setRemoteRepositoryURL(root, remote.getPath());
		GitUtils.createRemoteAndPush(root, ProjectType.CLASS_PROJECT, remote.getPath(), "ann", "wrong");
		// With a wrong password nothing is created on the server.
		assertFalse(remote.exists());
		GitUtils.createRemoteAndPush(root, ProjectType.CLASS_PROJECT, remote.getPath(), "ann", "pw");
		assertEquals("first", log(remote));
		// the repository exists already: pushed all the same
		write(new File(root, "c.txt"), "c");
		GitUtils.addFile(root, "c.txt");
		GitUtils.commit(root, "second");
		GitUtils.createRemoteAndPush(root, ProjectType.CLASS_PROJECT, remote.getPath(), "ann", "pw");
		assertEquals("second", log(remote));

		// Credentials are checked directly against the repository path.
		assertTrue(GitUtils.checkCredentials(remote.getPath(), "ann", "pw"));
		assertFalse(GitUtils.checkCredentials(remote.getPath(), "ann", "wrong"));
	}
}
