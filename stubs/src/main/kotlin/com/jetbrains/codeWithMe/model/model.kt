// Stand-in for the host (shared-session protocol model of the IDE platform): called members only.
package com.jetbrains.codeWithMe.model

import com.intellij.openapi.util.Key
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdclient.client.ProtocolModel
import java.lang.reflect.Method

data class RdUserId(val clientIdValue: String)

data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int)

class TelephonyProperties {
  val isJoinedToCall = OptProperty<Boolean>()
  val isMicrophoneEnabled = OptProperty<Boolean>()
  val isCameraEnabled = OptProperty<Boolean>()
  val isSharingEnabled = OptProperty<Boolean>()
}

class RdUserProperties {
  val connected = RdProperty(false)
  val telephonyProperty: Property<TelephonyProperties?>? = Property(null)
}

data class RdUserFollowingRequest(val userId: RdUserId, val force: Boolean)

data class RdUserFollowingRetarget(val fromUser: RdUserModel, val toUser: RdUserModel)

/** The users of a shared session as one side sees them. */
class UserModel {
  val users = RdMap<RdUserId, RdUserModel>()
  val userProperties = RdMap<RdUserId, RdUserProperties>()
  val followers = RdList<RdUserId>()
  val follow = RdProperty<RdUserId?>(null)
  val followingRequest = RdSignal<RdUserFollowingRequest>()
  val stopFollowingRequest = RdSignal<RdUserId>()
  val followingRetarget = RdSignal<RdUserFollowingRetarget>()
  val jumpTo = RdSignal<RdUserId>()

  /** The wire: binds each part to its counterpart in [other], the other side's model. */
  fun bind(other: UserModel) {
    users.bind(other.users); userProperties.bind(other.userProperties); followers.bind(other.followers)
    follow.bind(other.follow); followingRequest.bind(other.followingRequest)
    stopFollowingRequest.bind(other.stopFollowingRequest); followingRetarget.bind(other.followingRetarget)
    jumpTo.bind(other.jumpTo)
  }
}

/** The users model of one session's protocol. */
val ProtocolModel.userModel: UserModel
  get() = synchronized(this) { getUserData(USER_MODEL) ?: UserModel().also { putUserData(USER_MODEL, it) } }

private val USER_MODEL = Key.create<UserModel>("userModel")

open class RdFocusLocation

class RdToolWindowFocusLocation(val contentTabName: String?, val path: List<String>) : RdFocusLocation()

class CodeWithMeDebuggerSessionModel {
  val changeFrame = RdSignal<Int>()
}

data class RemoteCaretData(val offset: Int, val showSelection: Boolean)

/** Methods hidden behind numeric ids: the stand-in knows none of them. */
object ReflectionCache {
  @JvmStatic
  fun method(id: Long, key: Long): Method = throw NoSuchMethodException("hidden method $id")

  @JvmStatic
  fun args(vararg values: Any?): Array<Any?> = arrayOf(*values)
}

/** A request to open the source of test [path] of run [executionId]. */
data class TestNavigation(val executionId: Long, val path: String, val requestFocus: Boolean)

/** The test runs shown on the frontend. */
class TestsRunContentModel {
  val navigate: Signal<TestNavigation> = Signal()
}

private val TESTS_RUN_CONTENT_MODEL = Key.create<TestsRunContentModel>("testsRunContentModel")

val ProtocolModel.testsRunContentModel: TestsRunContentModel
  get() = synchronized(this) {
    getUserData(TESTS_RUN_CONTENT_MODEL) ?: TestsRunContentModel().also { putUserData(TESTS_RUN_CONTENT_MODEL, it) }
  }

/** Finds methods by numeric id: the ids are not resolved here. */
object MethodResolver {
  @JvmStatic
  fun arguments(): Array<Any?> = emptyArray()

  @JvmStatic
  fun findMethod(id: Long, key: Long): java.lang.reflect.Method =
    throw UnsupportedOperationException("method id $id is not resolved by the stand-in")
}
