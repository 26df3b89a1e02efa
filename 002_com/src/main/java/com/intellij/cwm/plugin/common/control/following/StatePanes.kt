package com.intellij.cwm.plugin.common.control.following

import com.jetbrains.codeWithMe.model.RdUserModel
import java.awt.FlowLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/** Follow state of the local user, as the mark around the followed component shows it. */
enum class State { NONE, FOLLOWING, FULL_SYNC, FOLLOWED_BY, FOLLOWING_STOPPED, FULL_SYNC_STOPPED }

/** The small pane shown in the corner of the marked component. */
abstract class StatePane {
  private val label = JLabel()
  val view: JComponent = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply { add(label) }

  protected fun setText(text: String) {
    label.text = text
    view.revalidate()
  }

  protected fun addButton(text: String, onClick: () -> Unit) {
    view.add(JButton(text).apply { addActionListener { onClick() } })
  }
}

class FollowingPane(onStop: () -> Unit) : StatePane() {
  init { addButton("Stop", onStop) }
  fun setUser(user: RdUserModel?) = setText("Following ${user?.name.orEmpty()}")
}

class FullSyncPane(onStop: () -> Unit) : StatePane() {
  init {
    setText("Full sync")
    addButton("Stop", onStop)
  }
}

class FollowedByPane : StatePane() {
  fun setFollowers(followers: List<RdUserModel>) = setText("Followed by ${followers.joinToString { it.name }}")
}

/** Offers to follow again the user whose following stopped. */
open class FollowingStoppedPane(onResume: (RdUserModel) -> Unit) : StatePane() {
  private var user: RdUserModel? = null

  init { addButton("Resume") { user?.let(onResume) } }

  fun setUser(user: RdUserModel?) {
    this.user = user
    setText("Stopped following ${user?.name.orEmpty()}")
  }
}

class FullSyncStoppedPane(onResume: (RdUserModel) -> Unit) : FollowingStoppedPane(onResume)

/** Marks a tool window as opened by following, not by the user. */
object CodeWithMeToolWindowCookie {
  fun autoOpen(action: () -> Unit) = action()
}
