/*
 * Holds one transaction result parsed from a Txn reply, mapping attributes of the Transaction tag
 * and its child elements onto nullable properties. Each property has the same Simple XML
 * annotation on its getter and setter, so binding goes through the accessors. It uses only the
 * name in the annotation, never the Kotlin property name, whose case varies. Elements without
 * required=false must appear when reading, and optional ones stay null when absent. Serializable
 * lets a parsed result travel inside PxPostResponse, and every property type here is itself
 * serializable.
 */
package nz.org.calmetix.myworldvision.model.payment

import java.io.Serializable
import java.math.BigDecimal

import org.simpleframework.xml.Attribute
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Leaves strict at its default, unlike the PxPostResponse root, so it does not opt into skipping
 * unexpected children.
 */
@Root(name = "Transaction")
class Transaction : Serializable {
    /**
     * Like every element without required=false, this one must be present, or the whole read fails
     * rather than leaving null.
     */
    @set:Element(name = "AcquirerReCo")
    @get:Element(name = "AcquirerReCo")
    var AcquirerReCo: String? = null
    /**
     * success, reco, responseText and pxTxn are attributes on the Transaction start tag, not child
     * elements, and all four are required.
     */
    @set:Attribute(name = "success")
    @get:Attribute(name = "success")
    var success: Int? = null
    @set: Attribute(name = "reco")
    @get: Attribute(name = "reco")
    var reco: String? = null
    /**
     * Attribute text is taken as is; nothing here interprets it or checks it against success.
     */
    @set:Attribute(name = "responseText")
    @get:Attribute(name = "responseText")
    var responseText: String? = null

    @set: Attribute(name = "pxTxn")
    @get: Attribute(name = "pxTxn")
    /**
     * Read as Boolean from the attribute text, so any text other than true, in any case, becomes
     * false.
     */
    var pxTxn: Boolean? = null
    @set: Element(name = "Authorized")
    @get: Element(name = "Authorized")
    /**
     * Same Boolean conversion as pxTxn, but taken from a required child element.
     */
    var Authorized: Boolean? = null

    @set: Element(name = "ReCo")
    @get: Element(name = "ReCo")
    var ReCo: String? = null
    @set: Element(name = "RxDate")
    @get: Element(name = "RxDate")
    var RxDate: String? = null
    @set: Element(name = "RxDateLocal")
    @get: Element(name = "RxDateLocal")
    var RxDateLocal: String? = null
    @set:Element(name = "LocalTimeZone")
    @get:Element(name = "LocalTimeZone")
    var LocalTimeZone: String? = null
    @set:Element(name = "MerchantReference")
    @get:Element(name = "MerchantReference")
    var MerchantReference: String? = null
    /**
     * Optional, so a reply without CardName leaves this null instead of failing.
     */
    @set:Element(name = "CardName", required = false)
    @get:Element(name = "CardName", required = false)
    var cardName: String? = null
    @set: Element(name = "Retry")
    @get: Element(name = "Retry")
    var Retry: Int? = null
    @set: Element(name = "StatusRequired")
    @get: Element(name = "StatusRequired")
    var StatusRequired: Int? = null
    @set: Element(name = "AuthCode", required = false)
    @get: Element(name = "AuthCode", required = false)
    var AuthCode: String? = null
    /**
     * Optional balance; when absent it stays null, so callers must tell null apart from zero.
     */
    @set:Element(name = "AmountBalance", required = false)
    @get:Element(name = "AmountBalance", required = false)
    var AmountBalance: BigDecimal? = null
    /**
     * Parsed as an exact BigDecimal, so text such as 10.50 keeps scale 2 and no float rounding
     * occurs.
     */
    @set: Element(name = "Amount")
    @get: Element(name = "Amount")
    var Amount: BigDecimal? = null
    /**
     * CurrencyId and InputCurrencyId are separate required elements, so a reply must carry both.
     */
    @set: Element(name = "CurrencyId")
    @get: Element(name = "CurrencyId")
    var CurrencyId: String? = null
    @set: Element(name = "InputCurrencyId")
    @get: Element(name = "InputCurrencyId")
    var InputCurrencyId: String? = null
    @set: Element(name = "InputCurrencyName")
    @get: Element(name = "InputCurrencyName")
    var InputCurrencyName: String? = null
    @set: Element(name = "CurrencyRate")
    @get: Element(name = "CurrencyRate")
    /**
     * Also an exact decimal; a rate of 1.00 is not equal to 1 under equals because the scales
     * differ, so compare with compareTo.
     */
    var CurrencyRate: BigDecimal? = null
    @set: Element(name = "CurrencyName")
    @get: Element(name = "CurrencyName")
    var CurrencyName: String? = null
    @set: Element(name = "CardHolderName")
    @get: Element(name = "CardHolderName")
    var cardHolderName: String? = null
    @set: Element(name = "DateSettlement")
    @get: Element(name = "DateSettlement")
    var DateSettlement: String? = null
    @set: Element(name = "TxnType")
    @get: Element(name = "TxnType")
    /**
     * Uses the TxnTypes enum shared with PxPostRequest; the element text must convert to one of
     * its constants for the read to succeed.
     */
    var TxnType: TxnTypes? = null
    @set: Element(name = "CardNumber")
    @get: Element(name = "CardNumber")
    var cardNumber: String? = null
    /**
     * Optional MAC text, kept as a plain string and not verified by this class.
     */
    @set:Element(name = "TxnMac", required = false)
    @get:Element(name = "TxnMac", required = false)
    var TxnMac: String? = null
    @set: Element(name = "DateExpiry")
    @get: Element(name = "DateExpiry")
    var dateExpiry: String? = null
    @set: Element(name = "ProductId", required = false)
    @get: Element(name = "ProductId", required = false)
    var ProductId: String? = null
    @set: Element(name = "AcquirerDate", required = false)
    @get: Element(name = "AcquirerDate", required = false)
    var AcquirerDate: String? = null
    @set: Element(name = "AcquirerTime", required = false)
    @get: Element(name = "AcquirerTime", required = false)
    var AcquirerTime: String? = null
    @set: Element(name = "AcquirerId", required = false)
    @get: Element(name = "AcquirerId", required = false)
    var AcquirerId: String? = null
    @set: Element(name = "Acquirer", required = false)
    @get: Element(name = "Acquirer", required = false)
    var Acquirer: String? = null
    @set: Element(name = "AcquirerResponseText", required = false)
    @get: Element(name = "AcquirerResponseText", required = false)
    var acquirerResponseText: String? = null
    @set: Element(name = "TestMode")
    @get: Element(name = "TestMode")
    /**
     * Int elements such as TestMode, CardId, Retry and AllowRetry must hold integer text, or the
     * read fails.
     */
    var TestMode: Int? = null
    @set: Element(name = "CardId")
    @get: Element(name = "CardId")
    var CardId: Int? = null
    @set: Element(name = "CardHolderResponseText")
    @get:Element(name = "CardHolderResponseText")
    var CardHolderResponseText: String? = null
    @set: Element(name = "CardHolderHelpText")
    @get: Element(name = "CardHolderHelpText")
    var CardHolderHelpText: String? = null
    @set:Element(name = "CardHolderResponseDescription")
    @get:Element(name = "CardHolderResponseDescription")
    var CardHolderResponseDescription: String? = null
    @set:Element(name = "MerchantResponseText")
    @get:Element(name = "MerchantResponseText")
    var MerchantResponseText: String? = null
    @set: Element(name = "MerchantHelpText")
    @get: Element(name = "MerchantHelpText")
    var MerchantHelpText: String? = null
    @set:Element(name = "MerchantResponseDescription")
    @get:Element(name = "MerchantResponseDescription")
    var MerchantResponseDescription: String? = null
    /**
     * UrlFail, UrlSuccess and the PxPay elements below are all optional and stay null when a reply
     * omits them.
     */
    @set:Element(name = "UrlFail", required = false)
    @get:Element(name = "UrlFail", required = false)
    var UrlFail: String? = null
    @set: Element(name = "UrlSuccess", required = false)
    @get: Element(name = "UrlSuccess", required = false)
    var UrlSuccess: String? = null
    /**
     * Required, unlike the optional elements around it, so a reply missing it fails to parse.
     */
    @set: Element(name = "EnablePostResponse")
    @get: Element(name = "EnablePostResponse")
    var EnablePostResponse: Int? = null
    @set: Element(name = "PxPayName", required = false)
    @get: Element(name = "PxPayName", required = false)
    var PxPayName: String? = null
    @set: Element(name = "PxPayLogoSrc", required = false)
    @get: Element(name = "PxPayLogoSrc", required = false)
    var PxPayLogoSrc: String? = null
    @set: Element(name = "PxPayUserId", required = false)
    @get: Element(name = "PxPayUserId", required = false)
    var PxPayUserId: String? = null
    @set: Element(name = "PxPayXsl", required = false)
    @get: Element(name = "PxPayXsl", required = false)
    var PxPayXsl: String? = null
    @set: Element(name = "PxPayBgColor", required = false)
    @get: Element(name = "PxPayBgColor", required = false)
    var PxPayBgColor: String? = null
    @set: Element(name = "PxPayOptions", required = false)
    @get: Element(name = "PxPayOptions", required = false)
    var PxPayOptions: String? = null
    @set: Element(name = "Cvc2ResultCode", required = false)
    @get: Element(name = "Cvc2ResultCode", required = false)
    var Cvc2ResultCode: String? = null
    @set: Element(name = "AcquirerPort", required = false)
    @get: Element(name = "AcquirerPort", required = false)
    var AcquirerPort: String? = null
    @set: Element(name = "AcquirerTxnRef", required = false)
    @get: Element(name = "AcquirerTxnRef", required = false)
    var AcquirerTxnRef: String? = null
    @set: Element(name = "GroupAccount", required = false)
    @get: Element(name = "GroupAccount", required = false)
    var GroupAccount: String? = null
    /**
     * DpsTxnRef, AllowRetry, TransactionId and PxHostId are required, while the billing
     * identifiers between them are optional.
     */
    @set: Element(name = "DpsTxnRef")
    @get: Element(name = "DpsTxnRef")
    var DpsTxnRef: String? = null
    @set: Element(name = "AllowRetry")
    @get: Element(name = "AllowRetry")
    var AllowRetry: Int? = null
    /**
     * DpsBillingId and BillingId are two separate optional elements bound to different properties
     * and are never merged.
     */
    @set: Element(name = "DpsBillingId", required = false)
    @get: Element(name = "DpsBillingId", required = false)
    var dpsBillingId: String? = null
    @set: Element(name = "BillingId", required = false)
    @get: Element(name = "BillingId", required = false)
    var BillingId: String? = null
    @set: Element(name = "TransactionId")
    @get: Element(name = "TransactionId")
    var TransactionId: String? = null
    @set: Element(name = "PxHostId")
    @get: Element(name = "PxHostId")
    var PxHostId: String? = null
    @set: Element(name = "RmReason", required = false)
    @get: Element(name = "RmReason", required = false)
    var rmReason: String? = null
    @set: Element(name = "RmReasonId", required = false)
    @get: Element(name = "RmReasonId", required = false)
    var RmReasonId: Int? = null
    /**
     * Optional integer score; RiskScoreText is a separate optional element, and either may appear
     * without the other.
     */
    @set: Element(name = "RiskScore", required = false)
    @get: Element(name = "RiskScore", required = false)
    var RiskScore: Int? = null
    @set:Element(name = "RiskScoreText", required = false)
    @get:Element(name = "RiskScoreText", required = false)
    var RiskScoreText: String? = null
}
