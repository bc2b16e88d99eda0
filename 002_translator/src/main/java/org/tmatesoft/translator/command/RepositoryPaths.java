package org.tmatesoft.translator.command;

/**
 * Where one path of an SVN repository is: the path, the repository's URL, root path, name and
 * uuid.
 */
public class RepositoryPaths {

    private final String path;
    private final String url;
    private final String rootPath;
    private final String repoName;
    private final String repoUuid;

    public RepositoryPaths(String path, String url, String rootPath, String repoName, String repoUuid) {
        this.path = path;
        this.url = url;
        this.rootPath = rootPath;
        this.repoName = repoName;
        this.repoUuid = repoUuid;
    }

    public String getPath() {
        return path;
    }

    public String getUrl() {
        return url;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getRepoName() {
        return repoName;
    }

    public String getRepoUuid() {
        return repoUuid;
    }
}
