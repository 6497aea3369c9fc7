package com.github.kr328.clash.service.remote

import android.os.Parcel
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

// Reads values from a Parcel in the order ParcelEncoder wrote them.
class ParcelDecoder(private val parcel: Parcel) : AbstractDecoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()
    override fun decodeSequentially() = true
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int = error("decoded sequentially")
    override fun decodeCollectionSize(descriptor: SerialDescriptor) = parcel.readInt()
    override fun decodeInt() = parcel.readInt()
    override fun decodeEnum(enumDescriptor: SerialDescriptor) = parcel.readInt()
    override fun decodeString() = parcel.readString()!!
}
