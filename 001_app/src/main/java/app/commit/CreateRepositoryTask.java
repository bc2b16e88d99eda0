/*
 * Sets up an SVN remote for a repository and records its fetch settings. The constructors keep the
 * target URL provider, ref filter, transport and options, and copy createParents out of the
 * options; setters and init adjust the other flags. doRun uses that state in order: an optional
 * early return when the transport already has a branch, an optional reachability probe, adding the
 * remote, and then writing options, transport, strictness, depth and limit into the fetch metadata
 * before saving it.
 */
package app.commit;

import app.mibelio.core.AppLogger;
import app.mibelio.core.BranchInfo;
import app.mibelio.core.FetchState;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.RefFilter;
import app.mibelio.core.SvnUrlProvider;
import app.mibelio.core.FixedSvnUrlProvider;
import app.mibelio.errors.AppException;

/**
 * Creates new repository
 *
 */
public class CreateRepositoryTask extends AbstractOperation {

    /**
     * Not final because setSource replaces it with a new fixed provider that keeps the same root.
     */
    private SvnUrlProvider target;

    private final RefFilter location;

    private final TransportType transport;

    private Options options;

    private String layout;

    private boolean requireReachable;

    private boolean skipExisting;

    private String path;

    private boolean createParents;

    private boolean allowCreate;

    private boolean createIntermediate;

    private boolean strict;

    private int depth;

    private int limit;

    public CreateRepositoryTask(MibeLioRepository repo,
        SvnUrl target, RefFilter location, TransportType transport, Options options) {
        // The URL is wrapped with a null source, and setSource later requires exactly this
        // FixedSvnUrlProvider form.
        this(repo, new FixedSvnUrlProvider(target, null), location, transport, options);
    }

    public CreateRepositoryTask(MibeLioRepository repo,
        SvnUrlProvider target, RefFilter location, TransportType transport, Options options) {
        super(repo);
        this.target = target;
        this.location = location;
        this.transport = transport;
        this.options = options;

        // Runs after the fields are set, so createParents starts from the options; a later
        // setCreateParents call overrides it.
        applyOptions(options);
    }

    @Override
    protected void check() {
        AppLogger.checkNotNull(target);
        // A provider whose root is null fails the check, just as a null provider does.
        AppLogger.checkNotNull(target.getRoot());
        AppLogger.checkNotNull(location);
        AppLogger.checkNotNull(transport);
    }

    @Override
    public void doRun(Monitor monitor) throws AppException {
        // With skipExisting set, an already configured branch for this transport ends the run
        // without writing anything.
        if (skipExisting) {
            if (repo.getSvnConfig().getBranch(transport) != null) return;
        }
        BranchInfo info = new BranchInfo(transport, target, location, path, allowCreate);

        if (requireReachable) {
            // Probed only when requested; an unreachable branch aborts before the remote is added,
            // and the message names the local directory.
            if (!repo.branchRef(info).isReachable()) {
                throw new AppException("Not creating repository at " + repo.getLocation().getDirectory().getAbsolutePath() +
                    ": SVN repository is unreachable");
            }
        }
        repo.addSvnRemote(info, createIntermediate, createParents, layout, options);

        FetchState state = repo.getSvnMeta();
        state.setOptions(options);
        state.configure(transport, strict);
        // A zero depth or limit skips the setter, so the fetch state keeps whatever value it
        // already holds.
        if (depth != 0) state.setDepth(depth);
        if (limit != 0) state.setLimit(limit);
        state.save();
    }

    @Override
    protected void init() {
        setRequireReachable(false);
        setSkipExisting(false);
        setPath(null);
        setLayout(null);
        setAllowCreate(false);
        setCreateIntermediate(false);
        // Defaults come from the static MibeLioRepository fields.
        setDepth(MibeLioRepository.debugLevel);
        setLimit(MibeLioRepository.traceLevel);
    }

    public void setRequireReachable(boolean requireReachable) {
        this.requireReachable = requireReachable;
    }

    public void setSkipExisting(boolean skipExisting) {
        this.skipExisting = skipExisting;
    }

    public void setSource(SvnUrl source) {
        // The check fails when the target was supplied as any other provider type; the root is
        // kept and only the source changes.
        AppLogger.check(target instanceof FixedSvnUrlProvider);
        this.target = new FixedSvnUrlProvider(target.getRoot(), source);
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setCreateParents(boolean createParents)
    {
        this.createParents = createParents;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public void setAllowCreate(boolean allowCreate) {
        this.allowCreate = allowCreate;
    }

    public void setCreateIntermediate(boolean createIntermediate) {
        this.createIntermediate = createIntermediate;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    private void applyOptions(Options options) {
        this.options = options;
        setCreateParents(this.options.isCreateParents());
    }
}
