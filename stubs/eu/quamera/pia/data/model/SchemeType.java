// Stand-in for the payment SDK's card scheme types (the SDK is not in the tree).
package eu.quamera.pia.data.model;

public enum SchemeType {
    VISA, MASTER_CARD, DANKORT, FORBRUGSFORENINGEN, CO_BRANDED_DANKORT, SGROUP, AMEX, MAESTRO, JCB,
    DINERS_CLUB_INTERNATIONAL
}
