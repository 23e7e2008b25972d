/*
 * Stand-in for the app store's billing service, which is not rebuilt here (see README). It answers
 * every purchase as unpaid; only test code sets paid.
 */
package billing

object Store {

    /** Whether purchases are answered as paid: false, unless a test sets it. */
    internal var paid = false

    /** Asks the store to buy product; onResult gets whether it is paid. */
    fun buy(product: String, onResult: (Boolean) -> Unit) = onResult(paid)
}
