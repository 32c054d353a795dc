/*
 * Maps payment card types to card schemes and card schemes to scheme types, so a PaymentCardType
 * becomes a SchemeType by reading cardScheme and then schemeType. Both mappings are exhaustive
 * when expressions with no else branch, so a new enum case will not compile until it is mapped
 * here.
 */
package eu.quamera.pia.card

import app.shared.reference.card.type.PaymentCardType
import eu.quamera.pia.data.model.SchemeType

/**
 * Returns null only for an unsupported credit card, so callers must handle a missing scheme before
 * reading schemeType.
 */
val PaymentCardType.cardScheme: CardScheme?
    get() {
        return when (this) {
            PaymentCardType.VISA -> CardScheme.visa
            PaymentCardType.DANKORT -> CardScheme.dankort
            PaymentCardType.CO_BRANDED_DANKORT -> CardScheme.coBrandedDankort
            // VISA_19 shares the Visa scheme, so after this mapping it can no longer be told apart
            // from VISA.
            PaymentCardType.VISA_19 -> CardScheme.visa
            PaymentCardType.MASTERCARD -> CardScheme.masterCard
            PaymentCardType.AMEX -> CardScheme.amex
            PaymentCardType.DINERS_CLUB_INTERNATIONAL -> CardScheme.dinersClubInternational
            PaymentCardType.JCB -> CardScheme.jcb
            PaymentCardType.MAESTRO -> CardScheme.maestro
            PaymentCardType.FORBRUGSFORENINGEN -> CardScheme.forbrugsforeningen
            PaymentCardType.NOT_SUPPORTED_CREDIT_CARD -> null
            PaymentCardType.SGROUP -> CardScheme.sBusiness
        }
    }

/**
 * Each scheme maps to exactly one scheme type, for example sBusiness becomes SGROUP.
 */
val CardScheme.schemeType: SchemeType
    get() {
        return when (this) {
            CardScheme.visa -> SchemeType.VISA
            CardScheme.masterCard -> SchemeType.MASTER_CARD
            CardScheme.dankort -> SchemeType.DANKORT
            CardScheme.forbrugsforeningen -> SchemeType.FORBRUGSFORENINGEN
            CardScheme.coBrandedDankort -> SchemeType.CO_BRANDED_DANKORT
            CardScheme.sBusiness -> SchemeType.SGROUP
            CardScheme.amex -> SchemeType.AMEX
            CardScheme.maestro -> SchemeType.MAESTRO
            CardScheme.jcb -> SchemeType.JCB
            CardScheme.dinersClubInternational -> SchemeType.DINERS_CLUB_INTERNATIONAL
        }
    }
