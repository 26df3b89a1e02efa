// Stand-in for the host (SQLAlchemy support): called members only.
package com.intellij.python.pro.sqlalchemy

import com.jetbrains.python.psi.PyPsiFacade
import com.jetbrains.python.psi.PyTargetExpression
import com.jetbrains.python.psi.types.PyType

object SQLAlchemyTypeProvider {
  /** The class a declarative base is made from: SQLAlchemy's DeclarativeMeta, where the library is found. */
  @JvmStatic
  fun getDeclarativeBaseStubType(target: PyTargetExpression): PyType? {
    val facade = PyPsiFacade.getInstance(target.project)
    val meta = facade.createClassByQName("sqlalchemy.orm.DeclarativeMeta", target) ?: return null
    return facade.createClassType(meta, true)
  }
}
