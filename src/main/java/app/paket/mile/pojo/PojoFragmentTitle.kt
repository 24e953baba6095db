/*
 * Pairs a mutable title with a fixed, possibly null, Fragment.
 */
package app.paket.mile.pojo

import androidx.fragment.app.Fragment

class PojoFragmentTitle(var title : String, val fragment: Fragment?){

}
