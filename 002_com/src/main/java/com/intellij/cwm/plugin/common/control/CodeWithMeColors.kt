package com.intellij.cwm.plugin.common.control

import com.intellij.cwm.plugin.common.control.Circle.CircleState
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import java.awt.Color
import javax.swing.JComponent

/** The colours that tell session users apart: each user gets a bucket of the palette. */
object CodeWithMeColors {
  internal val palette = listOf(
    Color(0x3574F0), Color(0xE55765), Color(0x5FB865), Color(0xE08855),
    Color(0x9374F0), Color(0x2FB5A8), Color(0xD5A23A), Color(0xC75CB5),
  )

  /** The bucket the name hashes to, or the next one that no other user holds (the hashed one when all are held). */
  fun calculateColorBucketForUser(name: String, occupied: List<Int>): Int {
    val start = Math.floorMod(name.hashCode(), palette.size)
    return (palette.indices).map { (start + it) % palette.size }.firstOrNull { it !in occupied } ?: start
  }
}

fun getBackgroundColor(user: RdUserModel): Color = CodeWithMeColors.palette[Math.floorMod(user.colorBucket, CodeWithMeColors.palette.size)]

fun getForegroundColor(user: RdUserModel): Color = Color.WHITE

object CWMDrawingData {
  val toolTipForeground: Color = Color.GRAY
}

object Circle {
  enum class CircleState { NORMAL, FOLLOWED, FULL_SYNC }
}

/** A user's circle in the toolbar. */
interface IRdUserCircle {
  val view: JComponent
  var state: CircleState
  val userModel: RdUserModel?
  fun update(userModel: RdUserModel, project: Project?, userProperties: RdUserProperties?, lifetime: Lifetime?)
}
