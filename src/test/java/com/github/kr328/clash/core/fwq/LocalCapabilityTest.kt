package com.github.kr328.clash.core.fwq

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalCapabilityTest {
    @Test
    fun readsAnnouncementAndDrawingFromFields() {
        val capability = LocalCapability.parse("更新[开]更新 公告[ 今晚\n维护 ]公告 绘制[开]绘制".toByteArray())
        assertEquals("今晚\n维护", capability.announcement)
        assertTrue(capability.drawingEnabled)
    }

    @Test
    fun missingOrOtherValuesGiveNothing() {
        assertNull(LocalCapability.parse(null).announcement)
        val capability = LocalCapability.parse("绘制[关]绘制 公告[未闭合".toByteArray())
        assertNull(capability.announcement)
        assertFalse(capability.drawingEnabled)
    }
}
