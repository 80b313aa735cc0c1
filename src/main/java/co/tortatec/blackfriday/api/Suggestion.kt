package co.tortatec.blackfriday.api

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import kotlin.reflect.KClass

class Suggestion {
    var text: String? = null
    var payload: Payload? = null

    /**
     * Cast once on first access; a payload of the other type gives null, and later payload
     * changes are not seen.
     */
    val product: ProductPayload? by lazy {
        payload as? ProductPayload
    }

    val store: StorePayload? by lazy {
        payload as? StorePayload
    }

    open class Payload {
        class TypeAdapter : JsonDeserializer<Payload> {
            override fun deserialize(json: JsonElement, typeOfT: Type,
                                     context: JsonDeserializationContext): Payload {
                val obj = json.asJsonObject
                // The first recognised key in the JSON entry order picks the subclass.
                obj.entrySet().forEach {
                    val kc = classes[it.key]
                    if (kc != null && obj[it.key] != null) {
                        return context.deserialize(json, kc.java)
                    }
                }
                // With no recognised key the payload stays a plain Payload, which has no fields.
                return Payload()
            }

            companion object {
                // Key present in the payload JSON decides the concrete payload type
                val classes: Map<String, KClass<*>> = hashMapOf(
                        "productId" to ProductPayload::class,
                        "storeId" to StorePayload::class
                )
            }
        }
    }

    class ProductPayload : Payload() {
        var productId: Int? = null
    }

    class StorePayload : Payload() {
        var storeId: Int? = null
    }
}
