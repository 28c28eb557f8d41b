package com.ixvivo

class DigitsOnlyPasswordChange(private val onPasswordChange: (String) -> Unit) : (String) -> Unit {
    /**
     * Example: "12ab345678901234" keeps "1234567890", ten digits, because non-digits still count
     * toward the 12.
     */
    override fun invoke(input: String) {
        // Cut to 12 characters first, then keep only the digits among them.
        onPasswordChange(input.take(12).filter(Char::isDigit))
    }
}
