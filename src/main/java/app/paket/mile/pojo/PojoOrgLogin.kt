/*
 * Class with no members, so its instances carry no data.
 */
package app.paket.mile.pojo

class PojoOrgLogin
