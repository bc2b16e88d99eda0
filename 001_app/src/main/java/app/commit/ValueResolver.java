/*
 * Maps a local ref and a remote target to a RepoTarget; IDENTITY is one shared IdentityMapper.
 */
package app.commit;

public interface ValueResolver
{
	ValueResolver IDENTITY = new IdentityMapper();

	RepoTarget apply(String localRef, RepoTarget remoteRef);
}
