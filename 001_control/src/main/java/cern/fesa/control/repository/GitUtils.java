/*
 * Wraps JGit and an HTTP client in static helpers that run Git operations on a project folder
 * whose repository lives in the folder's .git directory. Almost every method opens its own
 * Repository through getRepository, runs one or more JGit commands, and catches any exception,
 * logging its message and returning a fallback such as null, false, an empty string or a partial
 * list instead of throwing. The project's author identity, stored password and origin URL are read
 * from the repository's own config. Those config values therefore have to be set, through
 * setUserInfo and configureGitRemoteSettings, before commit, isValidRemoteRepository or
 * checkCredentials(File) can rely on them. createRemoteAndPush first creates a repository on the
 * server through its REST API and then force-pushes the local history to the configured origin.
 */
package cern.fesa.control.repository;

import cern.fesa.model.type.ProjectType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.LsRemoteCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RemoteAddCommand;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.internal.storage.file.FileRepository;
import org.eclipse.jgit.lib.Config;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryState;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GitUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LabRepositoryManager.class);

    /**
     * Nine ignore patterns, one per line; splitting on the newline gives exactly nine tokens
     * because String.split drops the empty string after the final "*.zip\n". Both configureIgnore
     * and configureGitIgnoreSettings write these tokens into .gitignore.
     */
    public static final String IGNORE = "bin\nbuild\nprecompiled\ngenerated\nMakefile\nMakefile.dep\n"
            + ".settings\n" + "*.sh\n" + "*.zip\n";

    /**
     * Section and key names of the remote URL entry, together forming remote.origin.url as written
     * by configureGitRemoteSettings.
     */
    private static final String REMOTE = "remote";

    private static final String URL = "url";

    /**
     * Base address of the Git server, read from the system property fesa.git.url when the class is
     * loaded. It is read only once, so setting the property later changes neither this field nor
     * the two REST URLs derived from it.
     */
    private static String GIT_SERVER_URL = System.getProperty("fesa.git.url", "https://git.example");

    /**
     * Endpoint for creating repositories of class projects. It is built from GIT_SERVER_URL during
     * static initialisation, which sees the server address only because that field is declared
     * above this one.
     */
    private static String PUSH_TO_GITTEA_REST_URL_CLASSES = GIT_SERVER_URL + "/api/v1/org/fesa-classes/repos";

    /**
     * Endpoint used by createRemoteAndPush for deploy-unit projects.
     */
    private static String PUSH_TO_GITTEA_REST_URL_DEPLOYUNITS = GIT_SERVER_URL + "/api/v1/org/fesa-deploy-units/repos";

    /**
     * Appends the separator and .git to the absolute project path, so /work/Foo gives
     * /work/Foo/.git.
     */
    public static String getLocalGitDirectory(File projectRoot) {
        return new StringBuilder(projectRoot.getAbsolutePath()).append(File.separator).append(".git").toString();
    }

    /**
     * Central opener used by nearly every other method; each call builds a new Repository object,
     * which the caller is expected to close. The git directory is fixed to <workingDirectory>/.git
     * before the environment is read. Any failure is logged and null is returned.
     */
    public static Repository getRepository(String workingDirectory) {
        try {
            // String.valueOf turns a null argument into the text "null", so a null directory gives
            // the path null/.git here rather than an exception.
            File gitFile = new File(
                    new StringBuilder(String.valueOf(workingDirectory)).append(File.separator).append(".git").toString());
            FileRepositoryBuilder repositoryBuilder = new FileRepositoryBuilder();
            // Because the git directory is already set, findGitDir does no upward search, so the
            // repository is not taken from a parent folder.
            return repositoryBuilder.setGitDir(gitFile)
                    .readEnvironment() // scan environment GIT_*
                    // variables
                    .findGitDir() // scan up the file system tree
                    .build();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * Wraps the repository from getRepository in a Git object so the JGit command API can be used
     * on it.
     */
    public static Git getGitRepository(File projectRoot) {
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        return new Git(repository);
    }

    /**
     * Returns user.name from the project's repository configuration, or null if it is unset or
     * reading fails. The email and origin URL are read only for logging. When the email is null
     * only the unknown-email message is logged; otherwise the full identity line is logged, even
     * if the name is null.
     */
    public static String getUserNameFromProjectGitConfig(File projectRoot) {
        String name = null;

        try {
            LOGGER.debug("Get user name from git configuration of project {}", projectRoot.getName());
            Repository repository = getRepository(projectRoot.getAbsolutePath());

            Config config = repository.getConfig();
            name = config.getString("user", null, "name");
            String email = config.getString("user", null, "email");

            if (name == null)
                LOGGER.info("User identity {} is unknown.", name);
            if (email == null)
                LOGGER.info("Email adress {} is unknown.", email);

            else
                LOGGER.info(new StringBuilder("User identity is ").append(name).append(" <").append(email).append(">")
                        .toString());

            String url = config.getString("remote", "origin", "url");
            if (url != null)
                LOGGER.info(new StringBuilder("Origin comes from ").append(url).toString());
            repository.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());

        }
        return name;
    }

    /**
     * Returns the value stored under the key user.password in the repository config, or null when
     * it is missing or reading fails. The user name is read only to decide which message to log,
     * and the password itself is never written to the log.
     */
    public static String getPasswordFromProjectGitConfig(File projectRoot) {
        String pw = null;
        try {
            LOGGER.debug("Get password from git configuration.");
            Repository repository = getRepository(projectRoot.getAbsolutePath());

            Config config = repository.getConfig();
            String name = config.getString("user", null, "name");
            pw = config.getString("user", null, "password");
            if (name == null)
                LOGGER.info("User identity {} is not set in git configuration.", name);

            if (pw == null)
                LOGGER.info("Password is not set in git configuration.");

            if ((name != null) && (pw != null))
                LOGGER.info("User identity is {}", name);

            String url = config.getString("remote", "origin", "url");
            if (url != null)
                LOGGER.info("Origin comes from {}", url);
            repository.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return pw;
    }

    /**
     * Returns user.email from the repository config or null; commit uses this value as the author
     * email.
     */
    public static String getEmailFromProjectGitConfig(File projectRoot) {
        String email = null;

        try {
            LOGGER.debug("Get email adress from git configuration.");
            Repository repository = getRepository(projectRoot.getAbsolutePath());

            Config config = repository.getConfig();
            email = config.getString("user", null, "email");

            if (email == null)
                LOGGER.info("User identity is unknown.");
            else
                LOGGER.info(new StringBuilder("Email adress is <").append(email).append(">").toString());

            String url = config.getString("remote", "origin", "url");
            if (url != null)
                LOGGER.info("Origin comes from {}", url);
            repository.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());

        }
        return email;
    }

    /**
     * Returns remote.origin.url, or null when no origin is configured or the repository cannot be
     * read.
     */
    public static String getOriginFromProjectGitConfig(File projectRoot) {
        String url = null;
        try {
            LOGGER.debug("Get remote repository URL from configuration.");
            Repository repository = getRepository(projectRoot.getAbsolutePath());

            Config config = repository.getConfig();

            url = config.getString("remote", "origin", "url");
            if (url != null)
                LOGGER.info("Origin comes from {}", url);
            repository.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return url;
    }

    /**
     * Commits only what is already staged, so addFile or addAll has to run first. The author comes
     * from user.name and user.email, and each of those two helpers opens the repository again on
     * its own. If the repository state forbids committing, for example during an unresolved merge,
     * only a message is logged and no exception is raised.
     */
    public static void commit(File projectRoot, String message) {
        try {
            LOGGER.debug("Commit all staged files with commit message: {}", message);
            Repository repository = getRepository(projectRoot.getAbsolutePath());
            Git git = new Git(repository);

            RepositoryState state = repository.getRepositoryState();
            LOGGER.debug(new StringBuilder("STATE: ").append(state.name()).toString());

            if (state.canCommit()) {

                git.commit().setAuthor(getUserNameFromProjectGitConfig(projectRoot),
                        getEmailFromProjectGitConfig(projectRoot)).setMessage(message).call();

            } else
                LOGGER.info("Repository state not safe for commit.");
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Stages and commits every change in one step, so the caller needs no earlier add. No author
     * is set, so JGit falls back to its default identity, which it takes from the configuration.
     */
    public static void commitAll(File projectRoot, String message) {
        try {
            LOGGER.debug("Add all changed/new files in {} and commit with commit message: {}", projectRoot.getName(),
                    message);
            Repository repository = getRepository(projectRoot.getAbsolutePath());
            Git git = new Git(repository);
            // Adding "." stages new and modified files but not deletions. The commit with
            // setAll(true) also picks up tracked files that were deleted or modified.
            git.add().addFilepattern(".").call();
            // and then commit the changes.
            git.commit().setAll(true).setMessage(message).call();

            LOGGER.info("Committed all changes in to repository at {}.", repository.getDirectory());

            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Adds a remote named origin that points at the given URL, then logs all remote names. The
     * string is parsed by URIish first, so a malformed URL raises an exception that is only logged
     * and adds no remote.
     */
    public static void setRemoteRepositoryURL(File projectRoot, String remoteRepositoryURL) {
        LOGGER.debug("Set remote repository: {}", remoteRepositoryURL);
        Git git = getGitRepository(projectRoot);
        try {
            RemoteAddCommand remoteAddCommand = git.remoteAdd();
            remoteAddCommand.setName("origin");
            remoteAddCommand.setUri(new URIish(remoteRepositoryURL));
            remoteAddCommand.call();

            Set<String> remoteNames = git.getRepository().getRemoteNames();
            for (String rNames : remoteNames) {
                LOGGER.info(rNames);
            }

            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());

        }
    }

    /**
     * Reads the same key as getOriginFromProjectGitConfig. It still gives null when origin is
     * unset, and gives an empty string only when reading the config fails.
     */
    public static String getRemoteRepositoryURL(File projectRoot) {
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        String url = "";
        try {
            StoredConfig config = repository.getConfig();
            url = config.getString("remote", "origin", "url");
            LOGGER.info("Remote URL: {}", url);
            repository.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return url;
    }

    /**
     * Writes remote.origin.url and then adds the standard fetch refspec for origin, saving the
     * config after each step. The URL is set before RemoteConfig reads the origin section, so the
     * later update writes that URL back along with the refspec instead of losing it.
     */
    public static void configureGitRemoteSettings(File projectRoot, String remoteRepositoryURL) {

        LOGGER.debug("Configure remote settings: {}", remoteRepositoryURL);
        Git git = getGitRepository(projectRoot);
        try {
            StoredConfig config = git.getRepository().getConfig();
            config.setString(REMOTE, "origin", URL, remoteRepositoryURL);
            config.save();

            // The leading + lets fetch force-update remote-tracking refs, and the wildcard maps
            // each branch, for example refs/heads/dev to refs/remotes/origin/dev.
            String GIT_REMOTE_REF_SPEC = "+refs/heads/*:refs/remotes/origin/*";

            RefSpec REMOTE_REF_SPEC = new RefSpec(GIT_REMOTE_REF_SPEC);
            RemoteConfig originConfig = new RemoteConfig(config, "origin");
            originConfig.addFetchRefSpec(REMOTE_REF_SPEC);
            originConfig.update(config);

            config.save();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Reads the stream line by line and joins the lines with no separator, so "a\nb" becomes "ab".
     * On a read error the text gathered so far is returned. Once the reader has been created it is
     * closed in every case, and the stream is closed with it.
     */
    private static String getStringFromInputStream(InputStream is) {

        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();
        String line;
        try {

            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null)
                sb.append(line);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Creates the remote repository through the server's REST API and then pushes the local
     * history. The remoteRepositoryURL argument is used only in log messages; the push goes to
     * whatever origin is configured, so setRemoteRepositoryURL or configureGitRemoteSettings must
     * have run before. The endpoint is chosen by project type.
     */
    public static void createRemoteAndPush(File projectRoot, ProjectType type, String remoteRepositoryURL,
            String userName, String password) {
        LOGGER.info("Push to remote repository: {}.", remoteRepositoryURL);

        getGitRepository(projectRoot).getRepository().close();
        // Create a remote repository with Rest API
        String projectName = projectRoot.getName();
        // Stays -1 if the request throws, and that skips the push at the end of the method.
        int statusCode = -1;

        // For a project type other than the two handled below, the URL stays empty and the request
        // fails, again leaving statusCode at -1.
        String pushURL = "";
        if (type.equals(ProjectType.CLASS_PROJECT))
            pushURL = PUSH_TO_GITTEA_REST_URL_CLASSES;
        else if (type.equals(ProjectType.DEPLOY_UNIT_PROJECT))
            pushURL = PUSH_TO_GITTEA_REST_URL_DEPLOYUNITS;

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {

            // Basic authentication value: the base64 of user, colon and password, so user u with
            // password p encodes "u:p". A null user or a null password is written as the text
            // "null".
            String encoding = Base64.getEncoder()
                    .encodeToString(new StringBuilder(String.valueOf(userName)).append(":").append(password).toString()
                            .getBytes());

            HttpPost httppost = new HttpPost(pushURL);
            httppost.setHeader("Authorization", new StringBuilder("Basic ").append(encoding).toString());

            // Request body; for a project folder named Foo it reads {"auto_init":true,
            // "name":"Foo","description":"Software Repository of
            // Foo","private":false,"readme":"Default"}. The folder name is inserted unescaped, so
            // it must not contain quote characters.
            String json = new StringBuilder("{")
                    .append("\"auto_init\":").append(true).append(", ").append("\"name\":").append("\"")
                    .append(projectName).append("\",").append("\"description\":")
                    .append("\"Software Repository of ").append(projectName).append("\",").append("\"private\":")
                    .append(false).append(",").append("\"readme\":").append("\"Default\"").append("}").toString();

            LOGGER.debug("JSON parameters sent for remote repository creation: {}", json);
            StringEntity se = new StringEntity(json);
            httppost.setEntity(se);

            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");
            HttpResponse response = httpclient.execute(httppost);
            statusCode = response.getStatusLine().getStatusCode();

            HttpEntity entity = response.getEntity();

            LOGGER.info("Create remote repository for {}: HTTP status code: {}\n{}", projectName, statusCode, entity);

            // 200 and 201 count as created. Any other status is logged as an error here, but 422
            // still leads to the push below.
            if ((statusCode == 200) || (statusCode == 201)) {
                LOGGER.info("Remote repository for {} successfully created: {}.", projectName, remoteRepositoryURL);
            } else {
                LOGGER.error("Could not create remote repository {}.", remoteRepositoryURL);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }

        // 422: the repository already exists on the server
        if ((statusCode == 422) || (statusCode == 200) || (statusCode == 201))
            GitUtils.pushToRemote(projectRoot, userName, password);
    }

    /**
     * Pushes all local branches and all tags to origin with the given credentials and with force
     * set. Remote branches that have diverged are therefore overwritten by the local ones.
     * Failures are logged, and the repository is closed afterwards either way.
     */
    public static void pushToRemote(File projectRoot, String userName, String password) {

        LOGGER.debug("Push {} to its remote repository.", projectRoot.getName());
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);

        try {

            CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, password);
            git.push().setPushTags().setForce(true).setRemote("origin").setPushAll()
                    .setCredentialsProvider(credentialsProvider).call();

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
        repository.close();
    }

    /**
     * Creates a branch named anewBranch at HEAD and checks it out. It then logs every local and
     * remote-tracking branch, returns to master and deletes the branch again. A local master must
     * exist and anewBranch must not exist yet. If any step throws, the remaining steps are
     * skipped, so the working tree can be left on anewBranch.
     */
    public static void checkout(File projectRoot) {
        LOGGER.debug("Checkout");
        Git git = getGitRepository(projectRoot);
        try {
            git.branchCreate().setName("anewBranch").call();

            // checkout newly created branch
            git.checkout().setName("anewBranch").call();
            // List of all branches
            List<Ref> listRefsBranches = git.branchList().setListMode(ListBranchCommand.ListMode.ALL).call();

            for (Ref refBranch : listRefsBranches)
                LOGGER.info(new StringBuilder("Branch : ").append(refBranch.getName()).toString());

            git.checkout().setName("master").call();

            git.branchDelete().setBranchNames("anewBranch").call();
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Ends with one annotated tag named tagName on HEAD. On the way it creates and removes a
     * lightweight tag on HEAD and then one on HEAD^, logging each. Every creation is preceded by a
     * delete of the same name, so a tag left from an earlier run does not block creation.
     */
    public static void createTag(File projectRoot, String tagName) {
        LOGGER.debug("Create tag {}.", tagName);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            git.tagDelete().setTags(tagName).call(); // delete if already exist

            Ref tag = git.tag().setName(tagName).call();
            LOGGER.info("Created tag {} to repository at {}.", tag, repository.getDirectory());

            git.tagDelete().setTags(tagName).call(); // delete if already exist

            // HEAD^ needs at least two commits. With a single commit, resolve returns null and
            // HEAD is tagged in its place.
            ObjectId id = repository.resolve("HEAD^");
            try (RevWalk walk = new RevWalk(repository)) {
                RevCommit commit = walk.parseCommit(id != null ? id : repository.resolve("HEAD"));

                tag = git.tag().setObjectId(commit).setName(tagName).call();
                LOGGER.info("Created tag {} to repository at {}.", tag, repository.getDirectory());
                git.tagDelete().setTags(tagName).call(); // delete if already exist

                // The final annotated tag is created without a message and, with no object id set,
                // points at HEAD.
                tag = git.tag().setName(tagName).setAnnotated(true).call();
                LOGGER.info("Created tag {} to repository at {}.", tag, repository.getDirectory());

                // The listing logs every tag in the repository, not only the one created here.
                List<Ref> tags = git.tagList().call();

                for (Ref t : tags)
                    LOGGER.info(new StringBuilder("Existing tags: ").append(t.getName()).toString());

                walk.dispose();
            } catch (Exception e) {
                LOGGER.error(e.getMessage());
            }
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Git add, equivalent to "git add &lt;file&gt;".
     *
     * @param projectRoot
     *            root folder of the project
     * @param fileName
     *            path of the file relative to the project root
     */
    public static void addFile(File projectRoot, String fileName) {
        LOGGER.debug("Add file {} to {}.", fileName, projectRoot.getName());
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            // The pattern is matched against paths relative to the working tree, and a directory
            // name stages every file below it; configureGitIgnoreSettingsFESAProjectFolders relies
            // on this when it passes folder paths.
            git.add().addFilepattern(fileName).call();
            LOGGER.info("Added file {} to repository at {}.", fileName, repository.getDirectory());
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Stages changes of all tracked files, equivalent to "git add -u .".
     *
     * @param projectRoot
     *            root folder of the project
     * @param projectName
     *            name of the project
     */
    public static void addAll(File projectRoot, String projectName) {
        LOGGER.debug("Add all in project {}.", projectName);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            // With update set, only paths already in the index are staged, including their
            // deletions. Untracked files stay untracked, unlike in commitAll.
            git.add().setUpdate(true).addFilepattern(".").call();
            LOGGER.info("Added all changes to repository at {}.", repository.getDirectory());
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Git remove, equivalent to "git rm &lt;file&gt;".
     *
     * @param projectRoot
     *            root folder of the project
     * @param fileName
     *            path of the file relative to the project root
     */
    public static void removeFile(File projectRoot, String fileName) {

        LOGGER.debug("Remove file {}.", fileName);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            File myFile = new File(projectRoot.getAbsolutePath(), fileName);
            // JGit's rm removes the path from the index and also deletes the file from the working
            // tree. myFile above is built only for the log message.
            git.rm().addFilepattern(fileName).call();
            LOGGER.info("Removed file {} from index in {}.", myFile, repository.getDirectory());
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Pulls master from origin into the current branch with the given credentials, which means a
     * fetch followed by a merge. A merge that does not succeed, for example because of conflicts,
     * is reported as a failed update in the log rather than as an exception.
     */
    public static void update(File projectRoot, String userName, String password) {

        LOGGER.debug("Update from configured remote repository.");
        Git git = getGitRepository(projectRoot);
        try {
            PullResult result = git.pull().setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).setRemote("origin")
                    .setRemoteBranchName("master").call();

            if (result.isSuccessful())
                LOGGER.info("Update successfull: {}", result.getFetchResult().getMessages());
            else
                LOGGER.info("Update failed: {}", result.getFetchResult().getMessages());
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clones only the remote master branch into projectRoot and checks it out, so other remote
     * branches are not fetched. The cloned repository is closed straight away, and later calls
     * reopen it through getRepository.
     */
    public static void clone(File projectRoot, String remoteRepositoryURL, String userName, String password) {
        LOGGER.debug("Clone from a remote repository");

        try {
            Git cloned = Git.cloneRepository().setURI(remoteRepositoryURL).setDirectory(new File(projectRoot
                    .getAbsolutePath()))
                    .setBranchesToClone(Arrays.asList("refs/heads/master")).setBranch("refs/heads/master")
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, password)).call();

            LOGGER.info("Cloned {} info {}.", remoteRepositoryURL, projectRoot.getAbsolutePath());
            cloned.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Returns the paths that status reports as untracked, as File objects under projectRoot.
     * Tracked files that were deleted from disk are not part of this list. An empty list means
     * either no untracked files or a failed status call.
     */
    public static List<File> getMissingFiles(File projectRoot) {
        LOGGER.debug("Get missing files in {}.", projectRoot.getName());
        Git git = getGitRepository(projectRoot);
        List<File> missingFiles = new ArrayList<File>();
        try {
            Status status = git.status().call();
            Set<String> untrackedFiles = status.getUntracked();
            for (String untracked : untrackedFiles) {
                LOGGER.info("Untracked: {}", untracked);
                missingFiles.add(new File(projectRoot.getAbsolutePath() + File.separator + untracked));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        git.close();

        return missingFiles;
    }

    /**
     * Returns the files that are staged in the index but absent from HEAD, that is, newly added
     * and not yet committed. Staged edits of files that were already committed are not included.
     */
    public static List<File> getAddedFiles(File projectRoot) {
        LOGGER.debug("Get added files in {}.", projectRoot.getName());
        Git git = getGitRepository(projectRoot);
        List<File> addedFiles = new ArrayList<File>();
        try {
            Status status = git.status().call();
            // staged files
            Set<String> added = status.getAdded();
            for (String add : added) {
                LOGGER.info("Added: {}", add);
                addedFiles.add(new File(projectRoot.getAbsolutePath() + File.separator + add));
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        git.close();

        return addedFiles;
    }

    /**
     * Appends to .gitignore only those IGNORE tokens that are not already present as whole lines,
     * creating the file first if needed. Repeated calls therefore add no duplicates. The
     * comparison is exact, so a line with trailing spaces does not count as a match.
     */
    public static void configureIgnore(File projectRoot) {

        LOGGER.debug("Configure git ignore settings in {}.", projectRoot.getName());
        try {

            String[] ignoredTokens = IGNORE.split("\n");

            File gitIgnore = new File(
                    projectRoot.getAbsolutePath() + File.separator + ".gitignore");
            if (!gitIgnore.exists())
                gitIgnore.createNewFile();
            List<String> list = new ArrayList<String>();
            // Scanner.nextLine strips both \n and \r\n terminators, so the lines written with \r\n
            // below still compare equal to the tokens on the next call.
            Scanner input = new Scanner(gitIgnore);
            while (input.hasNextLine()) {
                String line = input.nextLine();
                LOGGER.trace("Read from {}: ", ".gitignore", line);
                list.add(line);
            }
            input.close();
            // append only the tokens that are not yet listed
            for (String token : ignoredTokens) {
                if (!list.contains(token))
                    try (PrintWriter output = new PrintWriter(new FileWriter(gitIgnore.getAbsolutePath(), true))) {
                        output.printf("%s\r\n", token);
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage());
                    }
            }

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Turns paths relative to the working tree into File objects under projectRoot, in the
     * iteration order of the given set.
     */
    private static List<File> addFiles(File projectRoot, Set<String> filePaths) {
        List<File> fileList = new ArrayList<File>();
        for (String filePath : filePaths)
            fileList.add(new File(projectRoot.getAbsolutePath() + File.separator + filePath));
        return fileList;
    }

    /**
     * Logs every status category and returns the files from the added, changed, conflicting,
     * missing, modified, removed, untracked and untracked-folder sets. Ignored files and conflict
     * stage details are only logged. The sets are concatenated, so a path can appear twice: a new
     * file that was staged and then edited again is both added and modified.
     */
    public static List<File> getStatus(File projectRoot) {
        LOGGER.debug(new StringBuilder("Get status of ").append(projectRoot.getName()).toString());

        List<File> fileList = new ArrayList<File>();

        Git git = getGitRepository(projectRoot);
        try {
            Status status = git.status().call();

            LOGGER.info(new StringBuilder("Added: ").append(status.getAdded()).toString());
            LOGGER.info(new StringBuilder("Changed: ").append(status.getChanged()).toString());
            LOGGER.info(new StringBuilder("Conflicting: ").append(status.getConflicting()).toString());
            LOGGER.info(new StringBuilder("ConflictingStageState: ").append(status.getConflictingStageState())
                    .toString());
            LOGGER.info(new StringBuilder("IgnoredNotInIndexed: ").append(status.getIgnoredNotInIndex()).toString());
            LOGGER.info(new StringBuilder("Missing: ").append(status.getMissing()).toString());
            LOGGER.info(new StringBuilder("Modified: ").append(status.getModified()).toString());
            LOGGER.info(new StringBuilder("Removed: ").append(status.getRemoved()).toString());
            LOGGER.info(new StringBuilder("Untracked: ").append(status.getUntracked()).toString());
            LOGGER.info(new StringBuilder("UntrackedFolders: ").append(status.getUntrackedFolders()).toString());

            fileList.addAll(addFiles(projectRoot, status.getAdded()));
            fileList.addAll(addFiles(projectRoot, status.getChanged()));

            fileList.addAll(addFiles(projectRoot, status.getConflicting()));

            fileList.addAll(addFiles(projectRoot, status.getMissing()));
            fileList.addAll(addFiles(projectRoot, status.getModified()));
            fileList.addAll(addFiles(projectRoot, status.getRemoved()));

            fileList.addAll(addFiles(projectRoot, status.getUntracked()));
            fileList.addAll(addFiles(projectRoot, status.getUntrackedFolders()));

        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return fileList;
    }

    /**
     * Returns the untracked files followed by the untracked folders; a folder entry stands for its
     * whole contents.
     */
    public static List<File> getUntrackedFiles(File projectRoot) {
        LOGGER.debug("Get untracked files/folders in {}.", projectRoot.getName());

        List<File> fileList = new ArrayList<File>();

        Git git = getGitRepository(projectRoot);
        try {
            Status status = git.status().call();
            fileList.addAll(addFiles(projectRoot, status.getUntracked()));
            fileList.addAll(addFiles(projectRoot, status.getUntrackedFolders()));
            for (File file : fileList)
                LOGGER.info(new StringBuilder("Untracked: ").append(file.getAbsolutePath()).toString());
            return fileList;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return fileList;
    }

    /**
     * Logs each commit reachable from HEAD in log order, with its id and full message, and then
     * logs the total count. The result of the status call is discarded and plays no part in the
     * output.
     */
    public static void showHistory(File projectRoot) {
        LOGGER.debug("Get status {}.", projectRoot.getName());

        Git git = getGitRepository(projectRoot);
        try {
            git.status().call();

            Iterable<RevCommit> logs = git.log().call();
            int count = 0;
            for (RevCommit rev : logs) {

                LOGGER.info(new StringBuilder("Commit: ").append(" id: ").append(rev.getId().getName()).append(" : ")
                        .append(rev.getFullMessage()).toString());
                count++;
            }
            LOGGER.info("Had {} commits overall on current branch.", count);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Dispatches on the URI: one with a host is checked over the network with the project's stored
     * credentials, and anything else is treated as a local path.
     */
    public static boolean isValidRepository(File projectRoot, URIish repoUri) {
        if (repoUri.isRemote()) {
            return isValidRemoteRepository(projectRoot, repoUri);
        } else {
            return isValidLocalRepository(repoUri);
        }
    }

    /**
     * The path must point at a git directory such as /work/Foo/.git, and the check passes when
     * that directory's object store exists. An IOException while opening it gives false.
     */
    public static boolean isValidLocalRepository(URIish repoUri) {
        boolean result;
        try {
            result = new FileRepository(repoUri.getPath()).getObjectDatabase().exists();
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Runs ls-remote without a local repository, using user.name and the stored password from the
     * project's config as credentials. Any exception, whether from a missing repository or from
     * rejected credentials, is logged and gives false. Any listing that succeeds gives true, even
     * an empty one.
     */
    public static boolean isValidRemoteRepository(File projectRoot, URIish repoUri) {
        LOGGER.info("Is {} a valid remote repository?", repoUri.toASCIIString());
        boolean result = false;
        LsRemoteCommand lsCmd = new LsRemoteCommand(null);
        // A one-element list, so the loop below runs exactly once.
        List<String> repos = Arrays.asList(repoUri.toASCIIString());

        String username = getUserNameFromProjectGitConfig(projectRoot);
        String password = getPasswordFromProjectGitConfig(projectRoot);

        try {
            lsCmd.setCredentialsProvider(new UsernamePasswordCredentialsProvider(username, password));
            for (String gitRepo : repos) {
                LOGGER.debug("Remote git repo configured: {}.", gitRepo);

                lsCmd.setUploadPack(RemoteConfig.DEFAULT_UPLOAD_PACK);

                lsCmd.setRemote(gitRepo);
                Collection<Ref> results = lsCmd.call();
                LOGGER.debug("Remote repository info: {}.", results.toString());
                if (results != null) {
                    result = true;
                    LOGGER.info("Remote repository exists: {}.", repoUri.toASCIIString());
                } else
                    LOGGER.info("No remote repository exists on server yet.");
            }
        } catch (Exception e) {
            LOGGER.info("Remote repository {} does not exist on server yet.", repoUri.toASCIIString());
            LOGGER.error(e.getMessage());
        }

        return result;
    }

    /**
     * Creates branchName at the current HEAD after force-deleting any local branch of the same
     * name, so the new branch always starts from HEAD. Branches are logged before and after.
     */
    public static void createBranch(File projectRoot, String branchName) {
        LOGGER.debug("Create branch {}.", branchName);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {

            List<Ref> branches = git.branchList().call();
            for (Ref ref : branches)
                LOGGER.info("Branch-Before: {} {} {}", ref, ref.getName(), ref.getObjectId().getName());

            List<Ref> refs = git.branchList().call();
            for (Ref ref : refs) {
                LOGGER.info(new StringBuilder("Had branch: ").append(ref.getName()).toString());
                // Branch refs carry full names, so the comparison is against
                // refs/heads/<branchName>, for example refs/heads/dev for dev.
                if (ref.getName().equals(new StringBuilder("refs/heads/").append(branchName).toString())) {
                    LOGGER.info("Removing branch before");
                    git.branchDelete().setBranchNames(branchName).setForce(true).call();
                    break;
                }
            }

            git.branchCreate().setName(branchName).call();

            branches = git.branchList().call();
            for (Ref ref : branches)
                LOGGER.info("Branch created: {} {} {}", ref, ref.getName(), ref.getObjectId().getName());
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Deletes the local branch and, when remote is true, the branch of the same name on origin.
     * The local delete is not forced, so it can be refused, for example for an unmerged branch.
     * The exception then also skips the remote deletion.
     */
    public static void deleteBranch(File projectRoot, String branchName, boolean remote) {
        LOGGER.debug("Delete branch {}.", branchName);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            LOGGER.info("Delete branch {} locally.", branchName);
            git.branchDelete().setBranchNames(new StringBuilder("refs/heads/").append(branchName).toString()).call();
            if (remote) {
                LOGGER.info("Delete branch {} on remote 'origin'.", branchName);
                // pushing an empty source deletes the destination ref on the remote
                RefSpec refSpec = new RefSpec().setSource(null)
                        .setDestination(new StringBuilder("refs/heads/").append(branchName).toString());
                git.push().setRefSpecs(refSpec).setRemote("origin").call();
            }
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Lists the branch heads at the origin URL from config through ls-remote. Each name is cut to
     * the text after its last slash, so refs/heads/feature/x becomes x, and the names are sorted
     * alphabetically. No credentials are passed. On failure the list gathered so far is returned.
     */
    public static List<String> listAllRemoteBranches(File projectRoot) {
        LOGGER.debug("List all remote branches of {}.", projectRoot.getName());
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        List<String> branches = new ArrayList<String>();

        String remoteURL = GitUtils.getRemoteRepositoryURL(projectRoot);
        try {
            Collection<Ref> refs = Git.lsRemoteRepository().setHeads(true).setRemote(remoteURL).call();
            for (Ref ref : refs)
                branches.add(ref.getName().substring(ref.getName().lastIndexOf("/") + 1, ref.getName().length()));

            Collections.sort(branches);
            git.close();
            return branches;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return branches;
    }

    /**
     * Checks the user and password with a GET on the server's current-user endpoint;
     * remoteRepositoryURL is used only in log messages. A 401 gives false, and 200, 400 or 500
     * give true. Any other status, such as 403 or 404, and any exception leave the result false.
     */
    public static boolean checkCredentials(String remoteRepositoryURL, String user, String password) {

        boolean OK = false;
        LOGGER.debug("Check credentials of user {} for {}.", user, remoteRepositoryURL);

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            String url = new StringBuilder(GIT_SERVER_URL).append("/").append("api/v1/user")
                    .toString();

            String encoding = Base64.getEncoder()
                    .encodeToString(new StringBuilder(String.valueOf(user)).append(":").append(password).toString()
                            .getBytes());

            HttpGet httpget = new HttpGet(url);
            httpget.setHeader("Authorization", new StringBuilder("Basic ").append(encoding).toString());
            httpget.setHeader("Accept", "text/html");
            httpget.setHeader("Content-type", "text/html");

            HttpResponse response = httpclient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            LOGGER.debug("Git repository credentials test of user {} against {} status code: {}.", user, url,
                    statusCode);
            if (statusCode == 401) {
                OK = false;
                LOGGER.error("User {} is not authorized to access {}. Please check the credentials.", user,
                        GIT_SERVER_URL);
            } else if (statusCode == 400) {
                OK = true;
                LOGGER.error("Gittea access test: bad request: {}", statusCode);

            } else if (statusCode == 500) {
                OK = true;
                LOGGER.error("Gittea access test: internal server error: {}", statusCode);

            } else if (statusCode == 200) {
                OK = true;
                LOGGER.info("Password of user {} for {} is OK.", user, GIT_SERVER_URL);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return OK;
    }

    /**
     * Credentials are checked by running a full clone of the remote into a new temporary folder,
     * which is removed again. The result is true only if the clone completes, so the time taken
     * grows with repository size.
     */
    public static boolean checkCredentials(File projectRoot, String remoteRepositoryURL, String user, String password) {

        boolean OK = false;
        LOGGER.debug("Check credentials of user {} for {}.", user, remoteRepositoryURL);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        // A random folder name under the system temp directory keeps separate checks from using
        // the same path. The folder is deleted only after a successful clone.
        File cloneDirectory = new File(System.getProperty("java.io.tmpdir"), "credentials-" + UUID.randomUUID());

        try {
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(remoteRepositoryURL);
            cloneCommand.setDirectory(cloneDirectory);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password));
            cloneCommand.call().close();
            git.close();
            OK = true;
            FileUtils.delete(cloneDirectory, FileUtils.RECURSIVE);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return OK;
    }

    /**
     * Runs the same clone-based check as the overload above, but takes the user name, stored
     * password and origin URL from the project's git config. Each of those three helpers opens the
     * repository separately.
     */
    public static boolean checkCredentials(File projectRoot) {

        boolean OK = false;

        String user = getUserNameFromProjectGitConfig(projectRoot);
        String password = getPasswordFromProjectGitConfig(projectRoot);
        String remoteRepositoryURL = getRemoteRepositoryURL(projectRoot);
        LOGGER.debug("Check credentials of user {} for {}.", user, remoteRepositoryURL);
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        File cloneDirectory = new File(System.getProperty("java.io.tmpdir"), "credentials-" + UUID.randomUUID());

        try {
            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(remoteRepositoryURL);
            cloneCommand.setDirectory(cloneDirectory);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(user, password));

            cloneCommand.call().close();
            git.close();
            OK = true;
            FileUtils.delete(cloneDirectory, FileUtils.RECURSIVE);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return OK;
    }

    /**
     * Runs git init with projectRoot as working tree and projectRoot/.git as git directory, and
     * returns the open repository, which the caller then owns and must close. Null is returned on
     * failure.
     */
    public static Repository initGitRepository(File projectRoot) {
        try {
            String projectName = projectRoot.getName();
            String projectPath = projectRoot.getAbsolutePath();
            String localGitRepoDir = new StringBuilder(projectPath).append(File.separator).append(".git").toString();

            LOGGER.info("Initializing local git repository for {} in {}.", projectName, localGitRepoDir);
            Git git = Git.init()
                    .setDirectory(new File(projectRoot.getAbsolutePath()))
                    .setGitDir(new File(localGitRepoDir))
                    .call();
            LOGGER.info("Created local git repository: {}.", git.getRepository().getDirectory());

            return git.getRepository();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return null;
    }

    /**
     * Configure initial git settings including .gitignore file.
     *
     * @param projectRoot
     */
    public static void configureGitIgnoreSettings(File projectRoot, String projectName, ProjectType projectType) {
        LOGGER.debug("Configure git ignore settings for project {}.", projectName);
        // The lines already in .gitignore are collected only so that tokens present before can be
        // logged.
        Set<String> ignored = new HashSet<String>();
        try {

            File gitIgnoreFile = new File(
                    projectRoot.getAbsolutePath() + File.separator + ".gitignore");
            if (!gitIgnoreFile.exists())
                gitIgnoreFile.createNewFile();

            BufferedReader br = new BufferedReader(new FileReader(gitIgnoreFile));
            String st;
            while ((st = br.readLine()) != null) {
                LOGGER.debug(st);
                ignored.add(st);
            }
            br.close();
            // FileWriter without the append flag truncates the file. After this loop .gitignore
            // holds exactly the nine IGNORE lines, each ended with \r\n, and earlier lines that
            // are not in IGNORE are not written back.
            PrintWriter output = new PrintWriter(new FileWriter(gitIgnoreFile), true);
            String[] stuffToIgnore = GitUtils.IGNORE.split("\n");
            for (String stuffItem : stuffToIgnore) {
                if (ignored.contains(stuffItem))
                    LOGGER.debug("Already ignored: {}", stuffItem);
                output.printf("%s\r\n", stuffItem);
            }
            output.close();
            // Folder staging runs only after the ignore file has been written, and an exception
            // earlier in this method skips it.
            configureGitIgnoreSettingsFESAProjectFolders(projectRoot, projectName, projectType);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Stages the files and folders that make up the project layout; nothing is committed here.
     * With / as separator, a class project named Foo gets src/Foo.design and the folders
     * src/Foo/Common, src/Foo/RealTime/UserCode and src/Foo/Server/UserCode, each of which first
     * receives an empty .gitkeep. A deploy-unit project named Foo gets src/Foo.deploy,
     * src/Foo/RealTime/, src/Foo/Server/ and src/test/.
     */
    public static void configureGitIgnoreSettingsFESAProjectFolders(File projectRoot, String projectName,
            ProjectType projectType) {

        try {
            if (projectType == ProjectType.CLASS_PROJECT) {
                String designFileDir = new StringBuilder("src").append(File.separator).append(projectName).append(".design")
                        .toString();

                addFile(projectRoot, designFileDir);

                String commonDir = new StringBuilder("src")
                        .append(File.separator)
                        .append(projectName)
                        .append(File.separator)
                        .append("Common")
                        .toString();

                // a .gitkeep file lets git track the otherwise empty folder
                File file = new File(projectRoot.getAbsolutePath() + File.separator + commonDir + File.separator + ".gitkeep");
                // createNewFile throws an IOException when the folder does not exist. The outer
                // catch then logs it and skips every later step, including the remaining folders.
                if (!file.exists())
                    if (file.createNewFile())
                        LOGGER.debug("{} file created.", file.getAbsolutePath());
                addFile(projectRoot, commonDir);

                String userCodeDir = new StringBuilder("src")
                        .append(File.separator)
                        .append(projectName)
                        .append(File.separator)
                        .append("RealTime")
                        .append(File.separator)
                        .append("UserCode")
                        .toString();

                file = new File(projectRoot.getAbsolutePath() + File.separator + userCodeDir + File.separator + ".gitkeep");
                if (!file.exists())
                    if (file.createNewFile())
                        LOGGER.debug("{} file created.", file.getAbsolutePath());
                addFile(projectRoot, userCodeDir);

                userCodeDir = new StringBuilder("src")
                        .append(File.separator)
                        .append(projectName)
                        .append(File.separator)
                        .append("Server")
                        .append(File.separator)
                        .append("UserCode")
                        .toString();

                file = new File(projectRoot.getAbsolutePath() + File.separator + userCodeDir + File.separator + ".gitkeep");

                if (!file.exists())
                    if (file.createNewFile())
                        LOGGER.debug("{} file ceated.", file.getAbsolutePath());
                addFile(projectRoot, userCodeDir);
            }

            if (projectType == ProjectType.DEPLOY_UNIT_PROJECT) {

                addFile(projectRoot,
                        new StringBuilder("src").append(File.separator).append(projectName).append(".deploy").toString());

                addFile(projectRoot,
                        new StringBuilder("src").append(File.separator).append(projectName).append(File.separator)
                                .append("RealTime")
                                .append(File.separator).toString());

                addFile(projectRoot,
                        new StringBuilder("src").append(File.separator).append(projectName).append(File.separator)
                                .append("Server")
                                .append(File.separator).toString());

                addFile(projectRoot, new StringBuilder("src").append(File.separator).append("test").append(File.separator).toString());
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
    }

    /**
     * Collects the paths of added, changed, missing, modified, removed and untracked files into
     * one set, so a path found in two categories appears once. Conflicting paths and untracked
     * folders are left out. If status fails the method returns null rather than an empty set, so
     * callers have to check for null.
     */
    public static Set<String> getChanges(File projectRoot) {
        LOGGER.debug("Get changes in project {}.", projectRoot.getName());
        Set<String> changes = new HashSet<String>();

        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);

        try {

            Status status = git.status().call();

            changes.addAll(status.getAdded());
            changes.addAll(status.getChanged());
            changes.addAll(status.getMissing());
            changes.addAll(status.getModified());
            changes.addAll(status.getRemoved());
            changes.addAll(status.getUntracked());

            LOGGER.info("Changes:");
            Iterator<String> changesIterator = changes.iterator();
            while (changesIterator.hasNext()) {
                LOGGER.info("{}", changesIterator.next());
            }

            git.close();
            return changes;
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return null;
    }

    /**
     * Returns the short branch name such as master, the commit id when HEAD is detached, or an
     * empty string if the repository cannot be read.
     */
    public static String getCurrentBranch(File projectRoot) {
        LOGGER.debug("Get current branch of project {}.", projectRoot.getName());
        String branchName = "";
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        try {

            branchName = repository.getBranch();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return branchName;
    }

    /**
     * This creates a new local branch "master" whose start point is origin/<current branch>. For
     * example, on "dev" it starts from origin/dev. If a local master already exists, it is checked
     * out as it is. If the checkout fails, the method returns the previous branch name. If even
     * getBranch fails, it returns "master".
     */
    public static String switchToMasterBranch(File projectRoot) {
        LOGGER.debug("Switch to master branch in project {}.", projectRoot.getName());
        String branchName = "master";
        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {

            branchName = repository.getBranch();
            LOGGER.info("Previous branch: {}.", branchName);

            git.checkout()
                    .setCreateBranch(repository.exactRef("refs/heads/master") == null)
                    .setName("master")
                    .setStartPoint(new StringBuilder("origin/").append(branchName).toString())
                    .call();

            // The name is read again after the checkout, so the returned value is the branch
            // actually checked out.
            branchName = repository.getBranch();
            LOGGER.info("Current branch: {}.", branchName);
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return branchName;
    }

    /**
     * Checks out an existing local branch and never creates one. The requested name is returned
     * even when the checkout fails, so the result does not prove that the switch happened.
     */
    public static String switchToBranch(File projectRoot, String branchName) {
        LOGGER.debug("Switch to branch {}.", branchName);

        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {

            git.checkout()
                    .setCreateBranch(false)
                    .setName(branchName)
                    .setStartPoint(new StringBuilder("origin/").append(branchName).toString())
                    .call();

            LOGGER.info("Current branch: {}.", branchName);
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return branchName;
    }

    public static String getLastCommitID(File projectRoot) {
        LOGGER.debug("Get last commit ID.");
        String lastCommitID = "";

        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        try {
            // An empty repository has no HEAD commit. resolve then gives null, getName throws, and
            // the empty string is returned.
            ObjectId id = git.getRepository().resolve("HEAD");
            lastCommitID = id.getName();
            LOGGER.info("Head points to the following commit {}", lastCommitID);
            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

        return lastCommitID;
    }

    /**
     * Returns a map with the keys name, email and url. Each value is null when its config entry is
     * missing, which HashMap allows. If the repository cannot be read, the map is empty.
     */
    public static Map<String, String> getUserInfo(File projectRoot) {
        LOGGER.debug("Get user info from git configuration in {}.", projectRoot.getName());

        Repository repository = getRepository(projectRoot.getAbsolutePath());
        Git git = new Git(repository);
        Map<String, String> userInfo = new HashMap<String, String>();
        try {
            Config config = repository.getConfig();
            String name = config.getString("user", null, "name");
            String email = config.getString("user", null, "email");

            if ((name != null) && (email != null))
                LOGGER.info(new StringBuilder("User identity is ")
                        .append(name)
                        .append(" <").append(email).append(">")
                        .append(".")
                        .toString());
            else
                LOGGER.info("User identity is unknown.");

            String url = config.getString("remote", "origin", "url");
            if (url != null)
                LOGGER.info("Origin comes from {}", url);

            userInfo.put("name", name);
            userInfo.put("email", email);
            userInfo.put("url", url);

            git.close();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return userInfo;
    }

    /**
     * Writes user.name and user.email into the repository config and saves it. commit later reads
     * these entries for the author identity.
     */
    public static void setUserInfo(File projectRoot, String userName, String emailAdress) {
        LOGGER.debug("Set user info {} <{}> in {}.", userName, emailAdress, projectRoot.getName());
        Repository repository = getRepository(projectRoot.getAbsolutePath());

        try {
            Config config = repository.getConfig();
            config.setString("user", null, "name", userName);
            config.setString("user", null, "email", emailAdress);
            repository.getConfig().save();
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

    }

}
