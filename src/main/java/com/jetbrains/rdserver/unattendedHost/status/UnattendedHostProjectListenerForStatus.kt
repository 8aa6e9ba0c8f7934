/*
 * Runs as a startup activity for each project and, on a remote development host, starts that
 * project's recent-tracking loop.
 */
package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

internal class UnattendedHostProjectListenerForStatus : ProjectActivity {
    override suspend fun execute(project: Project) {
        // A null forwardedPorts() result skips tracking entirely.
        UnattendedHostRecentTrackingHelper.forwardedPorts() ?: return

        if (AppMode.isRemoteDevHost()) {
            UnattendedHostRecentTrackingHelper.projectRecentTrackingLoop(project)
        }
    }
}
