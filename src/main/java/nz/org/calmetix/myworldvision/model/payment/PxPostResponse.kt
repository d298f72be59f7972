/*
 * Reads the Txn reply and keeps only its Transaction child; strict=false lets any other content be
 * skipped.
 */
package nz.org.calmetix.myworldvision.model.payment

import java.io.Serializable

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "Txn", strict = false)
class PxPostResponse : Serializable {

    @set:Element(name = "Transaction")
    @get:Element(name = "Transaction")
    var transaction: Transaction? = null
}
