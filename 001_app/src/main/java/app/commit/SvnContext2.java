package app.commit;

import app.mibelio.core.options.SvnOptions;

public class SvnContext2 {
	private final SvnSettings settings;
	private final SvnOptions options;

	public static SvnContext2 create() {
		return new SvnContext2(new SvnSettings(), SvnOptions.DEFAULT);
	}

	public SvnContext2(SvnSettings settings, SvnOptions options) {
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
	 * The settings are copied, so editing the copy leaves this context unchanged. The options
	 * object is shared.
	 */
	public SvnContext2 copy() {
		return new SvnContext2(this.settings.copy(), this.options);
	}
}
