package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.idea.AppMode
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

internal class UnattendedHostProjectListenerForStatus : ProjectActivity {
    override suspend fun execute(project: Project) {
        val datas: Array<ForwardedPortUiData>? = UnattendedHostRecentTrackingHelper.forwardedPorts()
        if (datas == null) return

        if (AppMode.isRemoteDevHost()) {
            UnattendedHostRecentTrackingHelper.projectRecentTrackingLoop(project)
        }
    }
}
