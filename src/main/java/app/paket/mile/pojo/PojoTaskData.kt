/*
 * Empty class with no members or body.
 */
package app.paket.mile.pojo

class PojoTaskData
