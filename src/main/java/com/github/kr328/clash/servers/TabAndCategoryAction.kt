package com.github.kr328.clash.servers

internal class TabAndCategoryAction(
    private val service: WardrobeOverlayService,
    private val name: String,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> service.switchTab(name)
            else -> {
                if (service.category != name) {
                    service.category = name
                    service.sidebar()
                    service.filter()
                }
            }
        }
    }
}
