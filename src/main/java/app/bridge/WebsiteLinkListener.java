/*
 * When a launcher prompt is selected, runs a script in the prompt's page that sets the href of the
 * element with id websiteLink to the WEBSITE constant.
 */
package app.bridge;

import com.garsanix.vr_desktop.LaunchActivity;
import com.garsanix.vr_desktop.Applications.PromptApplication;

/**
 * Once a launcher prompt that names the official website is shown, points its link (#websiteLink)
 * at the site. kind: 0 for the storage prompt, 1 for the recording prompt.
 */
public final class WebsiteLinkListener implements AppPromptListener {
	public static final String WEBSITE = "https://official-site.example";
	public final LaunchActivity activity;
	public final int kind;

	public WebsiteLinkListener(LaunchActivity launchActivity, int action) {
		activity = launchActivity;
		kind = action;
	}

	@Override
	public void onSelect(PromptApplication prompt) {
		// The script assumes an element with id websiteLink exists in the prompt's page.
		prompt.view.view.runScript("document.getElementById('websiteLink').href = '" + WEBSITE + "'");
	}
}
