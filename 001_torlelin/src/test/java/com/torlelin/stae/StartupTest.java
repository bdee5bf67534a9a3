/*
 * Waits up to the default 60 seconds for the active page to hold the Repository view after
 * startup.
 */
package com.torlelin.stae;

import com.torlelin.stae.views.RepositoryView;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

@Tag("workbench")
class StartupTest {

	@Test
	void startOpensTheRepositoryView() {
		WB.waitUntil("the Repository view", () -> WB.page().findView(RepositoryView.ID) instanceof RepositoryView);
	}
}
