/*
 * Models the outgoing Txn request as XML for Simple XML, with the xsi and xsd namespaces declared
 * on the root. Each nullable property binds through its getter and setter to a child element of
 * the same name. None is marked optional, so all should be set before writing, as Simple XML
 * rejects a null value for a required element.
 */
package nz.org.calmetix.myworldvision.model.payment

import java.math.BigDecimal

import org.simpleframework.xml.Element
import org.simpleframework.xml.Namespace
import org.simpleframework.xml.NamespaceList
import org.simpleframework.xml.Root

/**
 * Only declares the two prefixes; no element in this class is placed in either namespace.
 */
@NamespaceList(
        Namespace(prefix = "xsi", reference = "http://www.w3.org/2001/XMLSchema-instance"),
        Namespace(prefix = "xsd", reference = "http://www.w3.org/2001/XMLSchema")
)
@Root(name = "Txn")
class PxPostRequest {

    @set:Element(name = "PostUsername")
    @get:Element(name = "PostUsername")
    var postUsername: String? = null

    @set:Element(name = "PostPassword")
    @get:Element(name = "PostPassword")
    var postPassword: String? = null

    @set:Element(name = "CardHolderName")
    @get:Element(name = "CardHolderName")
    var cardHolderName: String? = null

    @set:Element(name = "CardNumber")
    @get:Element(name = "CardNumber")
    var cardNumber: String? = null

    @set:Element(name = "Cvc2")
    @get:Element(name = "Cvc2")
    var cvc2: String? = null

    @set:Element(name = "Cvc2Presence")
    @get:Element(name = "Cvc2Presence")
    var cvc2Presence: Int? = null

    @set:Element(name = "DateExpiry")
    @get:Element(name = "DateExpiry")
    var dateExpiry: String? = null

    @set:Element(name = "InputCurrency")
    @get:Element(name = "InputCurrency")
    var inputCurrency: String? = null

    /**
     * BigDecimal keeps the scale it is given, so 10.5 and 10.50 are written as different text.
     */
    @set:Element(name = "Amount")
    @get:Element(name = "Amount")
    var amount: BigDecimal? = null

    @set:Element(name = "TxnType")
    @get:Element(name = "TxnType")
    var txnType: TxnTypes? = null

    @set:Element(name = "EnableAddBillCard")
    @get:Element(name = "EnableAddBillCard")
    var enableAddBillCard: Int? = null

    @set:Element(name = "MerchantReference")
    @get:Element(name = "MerchantReference")
    var merchantReference: String? = null
}
