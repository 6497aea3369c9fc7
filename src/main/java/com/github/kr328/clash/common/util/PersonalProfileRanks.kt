package com.github.kr328.clash.common.util

// Segment codes and names for the profile pickers; validated() accepts only these codes
object PersonalProfileRanks {
    val classic = listOf(101 to "青铜", 201 to "白银", 301 to "黄金", 401 to "铂金", 501 to "钻石", 601 to "皇冠", 701 to "王牌", 801 to "战神")
    val arena = listOf(10001 to "青铜", 20001 to "白银", 30001 to "黄金", 40001 to "铂金", 50001 to "钻石", 60001 to "战神")
}
