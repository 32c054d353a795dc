package app.shared.reference.card.type;

public enum PaymentCardType {
    VISA,
    VISA_19,
    MASTERCARD,
    AMEX,
    DINERS_CLUB_INTERNATIONAL,
    JCB,
    MAESTRO,
    DANKORT,
    CO_BRANDED_DANKORT,
    FORBRUGSFORENINGEN,
    SGROUP,
    NOT_SUPPORTED_CREDIT_CARD
}
