/*
 * Shows a status pane and, while following or full-syncing, a border in the lead user's colour
 * over a component, by adding Swing components to its root pane's JLayeredPane. The state property
 * picks one of five panes through paneFor. Nested reactive views on the layered pane, the state
 * and the lead user add the pane and border for each lifetime and remove them when it ends. A
 * component listener keeps both aligned when the component moves or resizes.
 */
package com.intellij.cwm.plugin.common.control.following

import com.intellij.cwm.plugin.common.control.getBackgroundColor
import com.intellij.cwm.plugin.common.toolbar.startFullSync
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.rd.fill2DRect
import com.intellij.ui.awt.RelativeRectangle
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JComponent
import javax.swing.JLayeredPane

internal class StatePaneController(
  val userManager: UserManager,
  val state: IProperty<State>,
  val getTabThickness: () -> Int,
  private val userForResume: IProperty<RdUserModel?>,
) {
  private val statePane = Property<StatePane?>(null)
  private val followingStoppedPane = FollowingStoppedPane {
    when {
      // The user is resumed only if still listed in userManager.users; otherwise the click does
      // nothing.
      userManager.users.contains(it) -> userManager.startFollowing(it)
    }
  }
  private val fullSyncStoppedPane = FullSyncStoppedPane {
    when {
      userManager.users.contains(it) -> startFullSync(userManager, it)
    }
  }
  private val followingPane = FollowingPane({ userManager.stopFollowingOrSync() })
  private val followedByPane = FollowedByPane()
  private val fullSyncPane = FullSyncPane { userManager.stopFollowingOrSync() }

  private val layeredPane = Property<JLayeredPane?>(null)

  /**
   * Fills its whole area with its background, which is set to the lead user's colour before it is
   * added to the layer.
   */
  private fun createBorderLine(): JComponent = object : JComponent() {
    override fun paint(g: Graphics) {
      super.paint(g)
      val rectangle = Rectangle(0, 0, width, height)
      (g as Graphics2D).fill2DRect(rectangle, background)
    }
  }

  private val top: JComponent = createBorderLine()
  private val bottom: JComponent = createBorderLine()
  private val left: JComponent = createBorderLine()
  private val right: JComponent = createBorderLine()

  /**
   * Scaled border width in pixels; getBounds also shrinks the component's rectangle by this
   * amount.
   */
  private val thickness = JBUI.scale(3)

  /**
   * Any other state maps to null, so start shows no pane or border for it.
   */
  private fun paneFor(st: State): StatePane? = when (st) {
    State.FOLLOWING_STOPPED -> followingStoppedPane
    State.FULL_SYNC_STOPPED -> fullSyncStoppedPane
    State.FULL_SYNC -> fullSyncPane
    State.FOLLOWING -> followingPane
    State.FOLLOWED_BY -> followedByPane
    else -> null
  }

  fun start(component: JComponent, lifetime: Lifetime) {
    // If the component has no root pane yet, the property holds null and the layered-pane view
    // below shows nothing.
    if (layeredPane.value != UIUtil.getRootPane(component)?.layeredPane) {
      layeredPane.set(UIUtil.getRootPane(component)?.layeredPane)
    }
    state.view(lifetime) { _, st -> statePane.set(paneFor(st)) }
    // layLT ends when the layered pane changes, and stLT ends on each state change, so the old
    // pane is removed before the new one is added.
    layeredPane.view(lifetime) { layLT, layer ->
      layer?.let {
        state.view(layLT) { stLT, st ->
          paneFor(st)?.let { pane ->
            val view = pane.view
            // keeps the pane and the border aligned with the component
            val listener = object : ComponentAdapter() {
              override fun componentResized(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }

              override fun componentMoved(e: ComponentEvent) {
                updatePaneBounds(component, layer, view)
                updateBorderBounds(component, layer)
              }
            }
            stLT.bracket(
              {
                // Layer indices with a lead user present: top and bottom both get 12 because x++
                // yields the old value, left gets 13, right 14, and the view 15. With no border,
                // the view gets 12.
                var x = 12
                when (st) {
                  State.FULL_SYNC, State.FOLLOWING -> {
                    // When the lead changes, leadLT ends and removes the old border; the new
                    // lead's colour is then applied and the border is added again.
                    userManager.lead.view(stLT) { leadLT, user ->
                      user?.let {
                        top.background = getBackgroundColor(user)
                        bottom.background = getBackgroundColor(user)
                        left.background = getBackgroundColor(user)
                        right.background = getBackgroundColor(user)
                        layer.add(top, Integer(x))
                        layer.add(bottom, Integer(x++))
                        layer.add(left, Integer(x++))
                        layer.add(right, Integer(x++))
                        updateBorderBounds(component, layer)
                        leadLT.onTermination {
                          layer.remove(top)
                          layer.remove(bottom)
                          layer.remove(left)
                          layer.remove(right)
                        }
                      }
                    }
                  }
                  else -> {}
                }
                layer.add(view, Integer(x++))
                // Each update refreshes the pane's content and then repositions it, because its
                // preferred size may change.
                when (pane) { // subscribe
                  is FollowingPane ->
                    userManager.lead.advise(stLT) {
                      pane.setUser(userManager.lead.value)
                      updatePaneBounds(component, layer, view)
                    }
                  is FollowedByPane ->
                    userManager.followers.advise(stLT) {
                      pane.setFollowers(userManager.followers)
                      updatePaneBounds(component, layer, view)
                    }
                  is FollowingStoppedPane ->
                    userForResume.advise(stLT) {
                      pane.setUser(it)
                      updatePaneBounds(component, layer, view)
                    }
                  is FullSyncStoppedPane ->
                    userForResume.advise(stLT) {
                      pane.setUser(it)
                      updatePaneBounds(component, layer, view)
                    }
                }
                // Added last and removed in the termination block, so resize and move events reach
                // only the current state's pane.
                component.addComponentListener(listener)
              }
              ,
              {
                // Runs when the state changes or any enclosing lifetime ends; repaint clears the
                // area the view covered.
                component.removeComponentListener(listener)
                layer.remove(view)
                layer.repaint()
              }
            )
          }
        }
      }
    }
  }

  /**
   * Example: a component at (100,50) of size 400×300 on the layer, with thickness 3, yields
   * (100,50,397,297).
   */
  private fun getBounds(component: JComponent, layer: JLayeredPane): Rectangle {
    val rectangeOnLayer = RelativeRectangle(component).getRectangleOn(layer)
    rectangeOnLayer.width -= thickness
    rectangeOnLayer.height -= thickness
    return rectangeOnLayer
  }

  /**
   * Anchors the view's bottom-right corner at the component's bottom-right corner. With the
   * example bounds, maxX is 497, and adding 3 gives 500, so a view 120 wide starts at x=380.
   */
  private fun updatePaneBounds(component: JComponent, layer: JLayeredPane, view: JComponent) {
    val bounds = getBounds(component, layer)
    val preferredSize = view.preferredSize
    view.setBounds(
      Rectangle(
        (bounds.maxX - preferredSize.width + thickness).toInt(),
        (bounds.maxY - preferredSize.height + thickness).toInt(),
        preferredSize.width,
        preferredSize.height
      )

    )
  }

  /**
   * Bottom and right start at y+height and x+width of the shrunk bounds, so they cover the
   * component's last thickness pixels. In the example, the bottom bar spans y=347 to 350.
   */
  private fun updateBorderBounds(component: JComponent, layer: JLayeredPane) {
    val bounds = getBounds(component, layer)
    top.setBounds(bounds.x, bounds.y, bounds.width, thickness)
    bottom.setBounds(bounds.x, bounds.y + bounds.height, bounds.width, thickness)
    left.setBounds(bounds.x, bounds.y, thickness, bounds.height)
    right.setBounds(bounds.x + bounds.width, bounds.y, thickness, bounds.height)
  }
}
