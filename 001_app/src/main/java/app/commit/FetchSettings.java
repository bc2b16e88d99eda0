/*
 * Pairs mutable SvnSettings with SvnOptions. create uses freshly defaulted settings and
 * SvnOptions.DEFAULT.
 */
package app.commit;

import app.mibelio.core.options.SvnOptions;

public class FetchSettings {
	private final SvnSettings settings;
	private final SvnOptions options;

	public static FetchSettings create() {
		return new FetchSettings(new SvnSettings(), SvnOptions.DEFAULT);
	}

	public FetchSettings(SvnSettings settings, SvnOptions options) {
		this.settings = settings;
		this.options = options;
	}

	public SvnSettings getSettings() {
		return this.settings;
	}

	public SvnOptions getOptions() {
		return this.options;
	}

	/**
	 * The settings are duplicated through SvnSettings.copy, but the options instance is shared.
	 */
	public FetchSettings copy() {
		return new FetchSettings(this.settings.copy(), this.options);
	}
}
