/*
 * DiffFilter that accepts every change but skips it unless entry 0 is disabled and entry 1
 * enabled.
 */
package app.commit;

class ParentPairFilter implements DiffFilter {

	@Override
	public boolean accepts(ChangeContext context) {
		return ACCEPT_ALL_FILTER.accepts(context);
	}

	@Override
	public boolean skips(ChangeContext context) {
		return context.getEntry(0).isEnabled() || !context.getEntry(1).isEnabled();
	}
}
