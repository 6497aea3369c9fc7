package com.github.kr328.clash.service.remote

import android.os.IBinder
import android.os.Parcel
import com.github.kr328.clash.core.model.FetchStatus
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule

// Writes values into a Parcel in the order ParcelDecoder reads them back.
class ParcelEncoder(private val parcel: Parcel) : AbstractEncoder() {
    override val serializersModule: SerializersModule = EmptySerializersModule()
    override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder =
        apply { parcel.writeInt(collectionSize) }
    override fun encodeInt(value: Int) = parcel.writeInt(value)
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = parcel.writeInt(index)
    override fun encodeString(value: String) = parcel.writeString(value)
}

// Sends one status to an IFetchObserverDelegate's binder as its first call transaction.
fun IBinder.sendFetchStatus(status: FetchStatus) {
    val data = Parcel.obtain()
    val reply = Parcel.obtain()
    try {
        data.writeInterfaceToken("com.github.kr328.clash.service.remote.IFetchObserver")
        FetchStatus.serializer().serialize(ParcelEncoder(data), status)
        transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)
        reply.readException()
    } finally {
        data.recycle()
        reply.recycle()
    }
}
