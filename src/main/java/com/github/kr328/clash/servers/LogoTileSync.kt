/*
 * Asks the service to sync the logo for the fixed id given at construction, always passing true.
 */
package com.github.kr328.clash.servers

class LogoTileSync(private val service: WardrobeOverlayService, private val id: Int) {

    suspend fun sync() {
        service.syncLogo(id, true)
    }
}
