/*
 * Maps one price record. Each SerializedName fixes its JSON key, and every quote except id arrives
 * as a string that is never parsed.
 */
package com.dorvalio.tv.models

import com.google.gson.annotations.SerializedName

data class GoldPrice(
    @SerializedName("id") val id: Int,
    @SerializedName("domestic_gold") val domestic_gold: String,
    @SerializedName("international_gold") val international_gold: String,
    @SerializedName("dollar") val dollar: String,
    @SerializedName("bitcoin") val bitcoin: String,
    @SerializedName("ethereum") val ethereum: String,
    @SerializedName("coin") val coin: String
)
