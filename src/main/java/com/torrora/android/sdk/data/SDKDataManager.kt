/*
 * Process-wide holder for the signed-in player and the product code. OrderManager signs every
 * request with them and uses an empty uid while userData is null.
 */
package com.torrora.android.sdk.data

/**
 * The signed-in player and the game's product, filled by the game's sign-in.
 */
class SDKDataManager private constructor() {
    var userData: UserData? = null
    var productCode = ""
    var productInfo = ProductInfo()

    class UserData(val uid: String)

    class ProductInfo(val productConfig: ProductConfig = ProductConfig())

    class ProductConfig(var isSinglePlayerGame: Boolean = false)

    companion object {
        private val instance = SDKDataManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
