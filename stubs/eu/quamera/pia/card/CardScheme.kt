// Stand-in for the payment SDK's card schemes (the SDK is not in the tree).
package eu.quamera.pia.card

enum class CardScheme {
    visa, masterCard, dankort, forbrugsforeningen, coBrandedDankort, sBusiness, amex, maestro, jcb,
    dinersClubInternational
}
