package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.event.ComponentListener
import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class StartPaneAction(
  private val state: State,
  private val controller: StatePaneController,
  private val stateLifetime: Lifetime,
  private val pane: JLayeredPane,
  private val view: JComponent,
  private val statePane: StatePane,
  private val component: JComponent,
  private val listener: ComponentListener,
  private val layer: JLayeredPane
) :  () -> Unit {
  override fun invoke() {
    var zOrder = 12 // layer of the first added component

    when (state) {
      State.FULL_SYNC, State.FOLLOWING -> {
        controller.userManager.lead.view(stateLifetime) { leadLT, model ->
          if (model == null) return@view
          controller.top.background = model.getBackgroundColor()
          controller.bottom.background = model.getBackgroundColor()
          controller.left.background = model.getBackgroundColor()
          controller.right.background = model.getBackgroundColor()

          pane.add(controller.top, Integer(zOrder))
          pane.add(controller.bottom, Integer(zOrder++))
          pane.add(controller.left, Integer(zOrder++))
          pane.add(controller.right, Integer(zOrder++))

          controller.updateBorderBounds(component, pane)
          leadLT.onTermination {
            pane.remove(controller.top)
            pane.remove(controller.bottom)
            pane.remove(controller.left)
            pane.remove(controller.right)
          }
        }
      }
      else -> {}
    }
    pane.add(view, Integer(zOrder++))

    when {
      statePane is FollowingPane -> controller.userManager.lead.advise(stateLifetime) {
        statePane.setUser(it)
        controller.updatePaneBounds(component, layer, view)
      }
      statePane is FollowedByPane -> controller.userManager.followers.advise(stateLifetime) {
        statePane.setFollowers(controller.userManager.followers)
        controller.updatePaneBounds(component, layer, view)
      }
      statePane is FollowingStoppedPane -> controller.userForResume.advise(stateLifetime) {
        statePane.setUser(it)
        controller.updatePaneBounds(component, layer, view)
      }
      statePane is FullSyncStoppedPane -> controller.userForResume.advise(stateLifetime) {
        statePane.setUser(it)
        controller.updatePaneBounds(component, layer, view)
      }
    }

    component.addComponentListener(listener)
  }
}
