/*
 * Compares the action's method name against "VALIDATE_INNER_SEAL" and changes nothing in either
 * case.
 */
package app.action

import app.paket.mile.pojo.PojoAction

object SealValidator {
    fun validateInnerSeal(target: PojoAction) {
        target.apply {
            if (methodName == "VALIDATE_INNER_SEAL") {
                // do nothing
            }
        }
    }
}
