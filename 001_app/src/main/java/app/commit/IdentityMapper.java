/*
 * ValueResolver that ignores the key and returns the target unchanged.
 */
package app.commit;

class IdentityMapper implements ValueResolver {

	@Override
	public RepoTarget apply(String key, RepoTarget target) {
		return target;
	}
}
