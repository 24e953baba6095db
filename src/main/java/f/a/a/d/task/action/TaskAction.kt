/*
 * Single-method action contract whose effect is defined by implementers.
 */
package f.a.a.d.task.action

interface TaskAction {
    fun perform()
}
