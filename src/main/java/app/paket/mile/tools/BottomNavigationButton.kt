/*
 * Maps bottom navigation buttons to integer ids 0, 1, 3 and 4.
 */
package app.paket.mile.tools

enum class BottomNavigationButton(val id: Int) {
    TASK_LIST(0),
    CREATE_TASK(1),
    MORE_MENU(3),
    TASK_MAP(4)


}
